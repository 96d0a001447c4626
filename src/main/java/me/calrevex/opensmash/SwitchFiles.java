package me.calrevex.opensmash;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Makes sense of ROM and archive file names: which title IDs they carry, whether they are packages
 * or archives, and which of Ultimate's add-on contents (DLC) each one provides.
 * Names also come from the archive's own listing, so archives whose own file name carries no title id
 * are still identified.
 */
final class SwitchFiles {

    private SwitchFiles() {
    }

    /** Super Smash Bros. Ultimate's application title id. */
    static final long APP = 0x01006A800016E000L;
    /** The game's update title id. */
    static final long UPDATE = APP | 0x800L;
    /** Add-on content (DLC) title ids are this plus their index. */
    private static final long DLC_FIRST = APP + 0x1000;

    /** Switch package formats: nsp/xci and their compressed forms nsz/xcz. */
    static boolean isPackage(String name) {
        // Compared in Locale.ROOT lower case, so ".NSP" and ".Nsp" match too, whatever the default
        // locale.
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".nsp") || n.endsWith(".xci") || n.endsWith(".nsz") || n.endsWith(".xcz");
    }

    /** Archive formats this launcher can read names out of, without unpacking. */
    static boolean isArchive(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".zip") || n.endsWith(".rar");
    }

    /** The file names listed inside a zip, rar or nsp stream. Unknown formats give an empty list. */
    static List<String> namesInside(String name, java.io.InputStream in) throws java.io.IOException {
        String n = name.toLowerCase(Locale.ROOT);
        // The RAR readers fetch vints one byte at a time, so the raw stream is buffered (64 KiB)
        // to keep those single-byte reads cheap.
        java.io.InputStream buffered = new java.io.BufferedInputStream(in, 65536);
        if (n.endsWith(".zip")) return zipNames(buffered);
        if (n.endsWith(".rar")) return rarNames(buffered);
        if (n.endsWith(".nsp")) return pfs0Names(buffered);
        return new ArrayList<>();
    }

    /** The file names (directories left out) listed in a zip stream. */
    static List<String> zipNames(java.io.InputStream in) throws java.io.IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null)
                if (!entry.isDirectory()) names.add(entry.getName());
        }
        return names;
    }

    /** The file names listed in a PFS0 package (.nsp) — names only, the contents never load. */
    static List<String> pfs0Names(java.io.InputStream in) throws java.io.IOException {
        byte[] header = readN(in, 16);
        List<String> names = new ArrayList<>();
        // Header layout: magic "PFS0", entry count at byte 4, string-table size at byte 8. A
        // stream without the magic gives an empty list.
        if (header[0] != 'P' || header[1] != 'F' || header[2] != 'S' || header[3] != '0') return names;
        int count = le32(header, 4);
        int stringTable = le32(header, 8);
        // The caps (4096 entries, 1 MiB of names) keep count * 24 + stringTable within an int and
        // bound the single allocation below: at most 98304 + 1048576 bytes.
        if (count < 0 || count > 4096 || stringTable < 0 || stringTable > 1 << 20) return names;
        int entrySize = 24, tableSize = count * entrySize;
        byte[] table = readN(in, tableSize + stringTable);
        for (int i = 0; i < count; i++) {
            int nameOffset = le32(table, i * entrySize + 16);
            if (nameOffset < 0 || nameOffset > stringTable) throw new java.io.IOException("bad package header");
            // Name offsets count from the start of the string table, which follows the 24-byte
            // entries directly.
            int start = tableSize + nameOffset;
            int end = start;
            while (end < table.length && table[end] != 0) end++;
            names.add(new String(table, start, end - start, java.nio.charset.StandardCharsets.UTF_8));
        }
        return names;
    }

    /** The file names listed in a RAR (v4 or v5) archive, without decompressing anything. */
    static List<String> rarNames(java.io.InputStream in) throws java.io.IOException {
        byte[] sig = readN(in, 7);
        if (sig[0] != 'R' || sig[1] != 'a' || sig[2] != 'r' || sig[3] != '!'
                || sig[4] != 0x1A || sig[5] != 0x07) {
            throw new java.io.IOException("not a RAR archive");
        }
        // The RAR5 signature is eight bytes, so the one left over is consumed before the first
        // block.
        if (sig[6] == 1) { readN(in, 1); return rar5Names(in); }   // v5: one more signature byte
        if (sig[6] == 0) return rar4Names(in);
        throw new java.io.IOException("unknown RAR version");
    }

    /** RAR5 listing: vint-framed blocks; each file block carries a vint name length and the
     *  UTF-8 name itself, and data areas are skippable wholesale. */
    private static List<String> rar5Names(java.io.InputStream in) throws java.io.IOException {
        List<String> names = new ArrayList<>();
        // An end of stream exactly at a block boundary ends the listing. One that falls inside a
        // block throws.
        while (readOrEnd(in, new byte[4])) {                       // CRC32 of the remaining header bytes
            long size = vint(in);                                  // header bytes after this field
            // Bounding the size to 2 MiB makes the int cast safe and caps the allocation.
            if (size <= 0 || size > 1 << 21) throw new java.io.IOException("bad RAR header");
            byte[] h = readN(in, (int) size);
            int[] p = {0};
            long type = vint(h, p);
            long flags = vint(h, p);
            if ((flags & 0x0001) != 0) vint(h, p);                 // extra area present
            // Every block type's data size is read here, so the skip at the bottom works for all
            // of them.
            long data = (flags & 0x0002) != 0 ? vint(h, p) : 0;    // data area to skip
            // Type 4 is the archive encryption header. Every header after it is encrypted, so no
            // more names can be read.
            if (type == 4) throw new java.io.IOException("the archive's names are encrypted (a password)");
            if (type == 5) break;                                  // end of the archive
            if (type == 2) {                                       // file header
                long fFlags = vint(h, p);
                vint(h, p);                                        // unpacked size
                vint(h, p);                                        // file attributes
                if ((fFlags & 0x0002) != 0) p[0] += 4;             // mtime present
                if ((fFlags & 0x0004) != 0) p[0] += 4;             // crc32 present
                vint(h, p);                                        // compression information
                vint(h, p);                                        // host OS
                int nameLength = (int) vint(h, p);
                // File flag 0x0001 marks a directory, so directories are left out, as in zipNames.
                // A name that would run past the header is dropped.
                if ((fFlags & 0x0001) == 0 && p[0] + nameLength <= h.length)
                    names.add(new String(h, p[0], nameLength, java.nio.charset.StandardCharsets.UTF_8));
            }
            skip(in, data);
        }
        return names;
    }

    /** RAR4 listing: blocks framed by a 7-byte header; file blocks (0x74) yield PACK_SIZE, the high
     *  size word and the name, read up to its first NUL byte. */
    private static List<String> rar4Names(java.io.InputStream in) throws java.io.IOException {
        List<String> names = new ArrayList<>();
        while (true) {
            byte[] h = new byte[7];
            if (!readOrEnd(in, h)) break;                          // no end-of-archive block: just stop
            int type = h[2] & 0xFF;
            int flags = (h[3] & 0xFF) | (h[4] & 0xFF) << 8;
            int headerSize = (h[5] & 0xFF) | (h[6] & 0xFF) << 8;
            // A size below 7 would ask readN for a negative length.
            if (headerSize < 7) throw new java.io.IOException("bad RAR header");
            byte[] b = readN(in, headerSize - 7);
            long dataSize = 0;
            // Offsets in b count from the end of the 7-byte base header. Bytes 0 to 24 are the
            // fixed file fields, so the name starts at 25.
            if (type == 0x74 && b.length >= 25) {                  // file block
                dataSize = le32(b, 0) & 0xFFFFFFFFL;
                int nameSize = (b[19] & 0xFF) | (b[20] & 0xFF) << 8;
                int offset = 25;
                if ((flags & 0x0100) != 0) {                       // LHD_LARGE: high 32 bits of the size
                    dataSize |= (le32(b, 25) & 0xFFFFFFFFL) << 32;
                    offset = 33;
                }
                if (offset + nameSize <= b.length) {
                    byte[] raw = java.util.Arrays.copyOfRange(b, offset, offset + nameSize);
                    int nul = 0;
                    while (nul < raw.length && raw[nul] != 0) nul++;
                    // ISO-8859-1 maps every byte to one char, so any stored name decodes without
                    // error.
                    names.add(new String(raw, 0, nul, java.nio.charset.StandardCharsets.ISO_8859_1));
                }
            } else if ((flags & 0x8000) != 0 && b.length >= 4) {
                dataSize = le32(b, 0) & 0xFFFFFFFFL;               // ADD_SIZE follows HEAD_SIZE
            }
            if (type == 0x7B) break;                               // end of the archive
            // 0x73 is the main archive header, which precedes the file blocks, so an encrypted
            // archive fails before any name is read.
            if (type == 0x73 && (flags & 0x0080) != 0)             // password-encrypted headers
                throw new java.io.IOException("the archive's names are encrypted (a password)");
            skip(in, dataSize);
        }
        return names;
    }

    /** Adds the add-on contents carried by {@code name} (index → a display label) to {@code out}. */
    static void addDlc(String name, Map<Integer, String> out) {
        for (long titleId : titleIds(name)) {
            int index = dlcIndex(titleId);
            if (index == 0) continue;
            // Backslashes become slashes so that Windows-style paths listed inside archives reduce
            // to their last part on every platform.
            String file = new File(name.replace('\\', '/')).getName();
            int dot = file.lastIndexOf('.');
            // dot > 0 keeps a name that only starts with a dot whole.
            if (dot > 0) file = file.substring(0, dot);                       // drop the extension
            // Example: "Super Smash Bros. Ultimate [01006A800016F005][v0]" strips down to "", so
            // the label becomes "add-on content 01006A800016F005".
            String label = file.replaceAll("(?i)\\[(?:[0-9a-f]{16}|v\\d+|UPD|DLC|US|EU|JP)\\]", " ")
                    .replaceAll("[\\[\\]]", " ")
                    .replaceAll("(?i)super smash bros\\.? ultimate", " ")
                    .replaceAll("\\s+", " ").trim();                          // scene tag noise
            if (label.isEmpty() || label.matches("(?i)[0-9a-f]{16}(?:[0-9a-f]{16})?")) label = String.format(Locale.ROOT, "add-on content %016X", titleId);
            // A real name replaces a placeholder, but never another real name.
            if (!out.containsKey(index) || out.get(index).startsWith("add-on content"))
                out.put(index, label);                                        // first real name seen wins
        }
    }

    /** The configured add-on-content list: index → label, sorted by index ({@code '#'} lines are labels). */
    static TreeMap<Integer, String> readDlcList(File file) {
        TreeMap<Integer, String> list = new TreeMap<>();
        if (!file.isFile()) return list;
        try {
            for (String line : new String(java.nio.file.Files.readAllBytes(file.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
                java.util.regex.Matcher m = Pattern
                        .compile("^\\s*(0x[0-9a-fA-F]+|\\d+)\\s*(?:#\\s*(.*))?$").matcher(line.trim());
                if (!m.matches()) continue;
                String number = m.group(1);
                int index = number.startsWith("0x") || number.startsWith("0X")
                        ? Integer.parseInt(number.substring(2), 16) : Integer.parseInt(number);
                // Only 0x001-0xFFF is kept, the same range dlcIndex yields. A repeated index keeps
                // its last line. A number too big for an int stops the whole read and keeps what
                // came before it.
                if (index > 0 && index < 4096) list.put(index, m.group(2) == null ? "" : m.group(2).trim());
            }
        } catch (java.io.IOException | NumberFormatException ignored) {}
        return list;
    }

    /** Rewrites the list, keeping the add-on contents' names as comments for the user's reference. */
    static void writeDlcList(File file, Map<Integer, String> list) throws java.io.IOException {
        file.getParentFile().mkdirs();
        // The list goes to a sibling ".new" file first and is renamed over the target only after a
        // complete write.
        File tmp = new File(file.getPath() + ".new");
        try (java.io.Writer w = new java.io.OutputStreamWriter(
                new java.io.FileOutputStream(tmp), java.nio.charset.StandardCharsets.UTF_8)) {
            w.write("# add-on contents owned (index = add-on content id - application id - 0x1000); written by the OpenSmash launcher\n");
            // Copying into a TreeMap sorts the lines by index. Each "0x005   # label" line parses
            // back through readDlcList.
            for (Map.Entry<Integer, String> e : new TreeMap<>(list).entrySet())
                w.write(String.format(Locale.ROOT, "0x%03x   # %s\n", e.getKey(), e.getValue()));
        }
        if (!tmp.renameTo(file)) throw new java.io.IOException("cannot write " + file);
    }

    /**
     * Little-endian and signed. Callers mask with 0xFFFFFFFFL when they need the unsigned value.
     */
    static int le32(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
    }

    static byte[] readN(java.io.InputStream in, int n) throws java.io.IOException {
        byte[] b = new byte[n];
        if (!readOrEnd(in, b)) throw new java.io.EOFException();
        return b;
    }

    /** Fills {@code b} completely, or returns false when the stream ends before the first byte. */
    private static boolean readOrEnd(java.io.InputStream in, byte[] b) throws java.io.IOException {
        int n = 0;
        while (n < b.length) {
            int r = in.read(b, n, b.length - n);
            if (r < 0) {
                if (n == 0) return false;
                throw new java.io.EOFException();
            }
            n += r;
        }
        return true;
    }

    private static void skip(java.io.InputStream in, long n) throws java.io.IOException {
        while (n > 0) {
            long s = in.skip(n);
            // skip may return 0 before the end. Reading one byte tells a stalled skip apart from
            // the end of the stream.
            if (s <= 0) {
                if (in.read() < 0) throw new java.io.EOFException();
                s = 1;
            }
            n -= s;
        }
    }

    private static long vint(java.io.InputStream in) throws java.io.IOException {
        long value = 0;
        // A vint holds at most 10 bytes (70 bits). A longer run of continuation bits is rejected.
        for (int shift = 0; shift < 70; shift += 7) {
            int b = in.read();
            if (b < 0) throw new java.io.EOFException();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new java.io.IOException("bad RAR number");
    }

    private static long vint(byte[] b, int[] p) throws java.io.IOException {
        long value = 0;
        // Running out of header bytes mid-number also throws.
        for (int shift = 0; shift < 70 && p[0] < b.length; shift += 7) {
            int v = b[p[0]++];
            value |= (long) (v & 0x7F) << shift;
            if ((v & 0x80) == 0) return value;
        }
        throw new java.io.IOException("bad RAR number");
    }

    static String readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    public static void main(String[] args) throws java.io.IOException {
        TreeMap<Integer, String> dlc = new TreeMap<>();
        for (String path : args) {
            addDlc(path, dlc);                                  // loose archives identify by file name
            try (java.io.InputStream in = new java.io.FileInputStream(path)) {
                List<String> names = namesInside(path, in);
                System.out.println(path + ": " + names.size() + " names"
                        + (names.isEmpty() ? "" : ", first " + names.get(0)));
                for (String name : names) addDlc(name, dlc);
            }
        }
        for (Map.Entry<Integer, String> e : dlc.entrySet())
            System.out.printf(Locale.ROOT, "0x%03x %s%n", e.getKey(), e.getValue());
        System.out.println(dlc.size() + " add-on contents");
    }

    /** The game's title ids in a name, e.g. {@code 01006A800016E000}, with or without a 16-digit
     *  suffix, in either letter case, and not part of a longer hex run. */
    static List<Long> titleIds(String name) {
        List<Long> ids = new ArrayList<>();
        java.util.regex.Matcher m = TID.matcher(name);
        while (m.find()) {
            long id = Long.parseUnsignedLong(m.group(1), 16);
            // The mask keeps ids from APP to APP + 0x1FFF: the application, the update (…E800) and
            // all add-on contents (…F001 to …FFFF). This works because APP's low 13 bits are zero.
            if ((id & ~0x1FFFL) == APP) ids.add(id);
        }
        return ids;
    }

    /** The add-on content's index (0x001-0xFFF) or 0 when the title isn't add-on content. */
    static int dlcIndex(long titleId) {
        long diff = titleId - DLC_FIRST;
        // Example: 01006A800016F0A3 gives diff 0xA3, so index 163. DLC_FIRST itself and anything
        // outside the range give 0.
        return diff > 0 && diff < 0x1000 ? (int) diff : 0;
    }

    /**
     * The lookarounds reject ids inside longer hex runs. The optional 16-digit tail lets a
     * 32-digit run that starts with an id still match.
     */
    private static final Pattern TID = Pattern.compile("(?i)(?<![0-9a-f])(0100[0-9a-f]{12})(?:[0-9a-f]{16})?(?![0-9a-f])");
}
