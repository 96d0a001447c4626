/*
 * Unit tests of SwitchFiles and GameSetup.run that need no Android runtime. Small builders write
 * the fewest bytes of a PFS0 package, a RAR 4 and a RAR 5 archive that namesInside reads, using
 * little-endian fixed fields (le) and 7-bit variable integers (vint); real zips come from
 * Host.zip. The command-line test runs SwitchFiles in a separate JVM from target/classes. The tool
 * test runs shell scripts as the tool to check how their output, progress lines and exit codes
 * become results and errors.
 */
package me.calrevex.opensmash;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

/** The names and archives that the add-on content rests on, the dlc.txt list, the import tool's
 *  output, and the command line. */
public class SwitchFilesTest {
    /**
     * Its id ends in F00A, which is add-on index 10, printed as 0x00a.
     */
    static final String KEN = "Ken [01006A800016F00A][v0].nsp";

    /**
     * Writes the low `bytes` bytes of v, least significant first: le(o, 0x1234, 2) writes 0x34,
     * then 0x12.
     */
    private static void le(ByteArrayOutputStream o, long v, int bytes) {
        for (int i = 0; i < bytes; i++) o.write((int) (v >> (8 * i)));
    }

    /**
     * Writes v in 7-bit groups, lowest first, with the top bit set on every group but the last, so
     * 300 becomes 0xAC 0x02. The do-loop writes a single 0 for v = 0.
     */
    private static void vint(ByteArrayOutputStream o, long v) {
        do { o.write((int) (v & 0x7F) | (v >= 0x80 ? 0x80 : 0)); v >>>= 7; } while (v > 0);
    }

    /**
     * Writes the magic, the entry count, the name table's size and a zero word. Then comes one
     * 24-byte entry per name whose only non-zero field is the name's offset in the table, and
     * finally the zero-terminated names, with no file data. For example, pfs0("a.nca", "x.tik")
     * gets offsets 0 and 6 and a table of 12 bytes.
     */
    static byte[] pfs0(String... names) {
        ByteArrayOutputStream o = new ByteArrayOutputStream(), table = new ByteArrayOutputStream();
        o.writeBytes("PFS0".getBytes(StandardCharsets.US_ASCII));
        le(o, names.length, 4);
        int size = 0;
        for (String n : names) size += n.length() + 1;
        le(o, size, 4); le(o, 0, 4);
        int at = 0;
        for (String n : names) {
            le(o, 0, 16); le(o, at, 4); le(o, 0, 4);
            table.writeBytes(n.getBytes(StandardCharsets.UTF_8)); table.write(0);
            at += n.length() + 1;
        }
        o.writeBytes(table.toByteArray());
        return o.toByteArray();
    }

    /** RAR 4: the main header (flag 0x0080: names encrypted), file blocks with 3 data bytes, the end. */
    static byte[] rar4(boolean encrypted, String... names) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[] { 'R', 'a', 'r', '!', 0x1A, 0x07, 0 });
        // The main header's size field, 13, equals the 2 + 1 + 2 + 2 + 6 bytes written for it.
        le(o, 0, 2); o.write(0x73); le(o, encrypted ? 0x0080 : 0, 2); le(o, 13, 2); le(o, 0, 6);
        for (String n : names) {
            // A file block's size of 7 + 25 + name length covers the 7 bytes of common fields, the
            // 25 bytes written up to the name, and the name itself; the 3 data bytes after the
            // name lie outside it.
            le(o, 0, 2); o.write(0x74); le(o, 0x8000, 2); le(o, 7 + 25 + n.length(), 2);
            le(o, 3, 4); le(o, 3, 4); o.write(2); le(o, 0, 8); o.write(29); o.write(0x30);
            le(o, n.length(), 2); le(o, 0, 4);
            o.writeBytes(n.getBytes(StandardCharsets.ISO_8859_1));
            o.writeBytes(new byte[3]);
        }
        // An end block of 7 bytes, with no data after it.
        le(o, 0, 2); o.write(0x7B); le(o, 0, 2); le(o, 7, 2);
        return o.toByteArray();
    }

    /**
     * A block is four zero bytes, the header length as a vint, the header, then `data` zero bytes.
     */
    private static void rar5Block(ByteArrayOutputStream o, byte[] header, int data) {
        le(o, 0, 4);
        vint(o, header.length);
        o.writeBytes(header);
        o.writeBytes(new byte[data]);
    }

    /** RAR 5: the main header, an encryption header when asked, file blocks with 2 data bytes, the end. */
    static byte[] rar5(boolean encrypted, String... names) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[] { 'R', 'a', 'r', '!', 0x1A, 0x07, 1, 0 });
        rar5Block(o, new byte[] { 1, 0, 0 }, 0);
        // This extra block is written only for an encrypted archive; namesInside must refuse such
        // an archive.
        if (encrypted) rar5Block(o, new byte[] { 4, 0, 0, 0 }, 0);
        for (String n : names) {
            ByteArrayOutputStream h = new ByteArrayOutputStream();
            // The file header's fields are written as vints, ending with the name's length and the
            // UTF-8 name, and the block then carries 2 data bytes.
            vint(h, 2); vint(h, 0x0002); vint(h, 2);
            vint(h, 0x0004); vint(h, 2); vint(h, 0x20); le(h, 0, 4); vint(h, 0); vint(h, 1);
            vint(h, n.length()); h.writeBytes(n.getBytes(StandardCharsets.UTF_8));
            rar5Block(o, h.toByteArray(), 2);
        }
        rar5Block(o, new byte[] { 5, 0, 0 }, 0);
        return o.toByteArray();
    }

    /**
     * namesInside picks its reader by the file name, so the name passed decides how the same bytes
     * are read.
     */
    private static List<String> names(String file, byte[] bytes) throws IOException {
        return SwitchFiles.namesInside(file, new ByteArrayInputStream(bytes));
    }

    /**
     * This runs SwitchFiles' main in a new JVM from target/classes, so the classes must already be
     * compiled. It prints one line per argument with its name count and first name, then each
     * add-on as a three-digit hex index and its label, then the total. The .tik inside bundle.nsp
     * has a lower-case id and still yields 0x014.
     */
    @Test public void theCommandLineListsTheNamesAndAddOnsInsideArchives() throws Exception {
        File dir = Files.createTempDirectory(new File("target").toPath(), "cli").toFile();
        File zip = Host.zip(new File(dir, "pack.zip"), "dlc/" + KEN, "x", "readme.txt", "x");
        File rar = Host.write(new File(dir, "Hero [01006A800016F00C].rar"), rar5(false, "Hero.nsp"));
        File nsp = Host.write(new File(dir, "bundle.nsp"), pfs0("a.nca", "01006a800016f0140000000000000000.tik"));
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
                "me.calrevex.opensmash.SwitchFiles", zip.getPath(), rar.getPath(), nsp.getPath()).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        assertEquals(zip + ": 2 names, first dlc/" + KEN + "\n" + rar + ": 1 names, first Hero.nsp\n"
                + nsp + ": 2 names, first a.nca\n0x00a Ken\n0x00c Hero\n0x014 add-on content 01006A800016F014\n"
                + "3 add-on contents\n", out);
    }

    @Test public void titleIdsAndAddOnIndexes() {
        // Ids are taken from brackets or from the start of a 32-digit .tik name, in either case.
        assertEquals(Arrays.asList(0x01006A800016E000L, 0x01006A800016F0FFL),
                SwitchFiles.titleIds("a [01006a800016e000] b 01006A800016F0FF0000000000000000.tik"));
        // Ids glued to other hex digits or letters, and ids of another title, are not taken.
        assertTrue(SwitchFiles.titleIds("a01006A800016F001 01006A800016F0010 0100ABCD12340000").isEmpty());
        assertTrue(SwitchFiles.titleIds("01006A8000170000").isEmpty());
        // The index is the id's low 12 bits: F000 gives 0, F001 gives 1 and FFFF gives 0xFFF; the
        // update's id also gives 0.
        assertEquals(0, SwitchFiles.dlcIndex(0x01006A800016F000L));
        assertEquals(1, SwitchFiles.dlcIndex(0x01006A800016F001L));
        assertEquals(0xFFF, SwitchFiles.dlcIndex(0x01006A800016FFFFL));
        assertEquals(0, SwitchFiles.dlcIndex(SwitchFiles.UPDATE));
        // Extensions match in any case.
        assertTrue(SwitchFiles.isPackage("A.NSZ") && SwitchFiles.isArchive("b.Rar") && !SwitchFiles.isPackage("c.zip"));
    }

    @Test public void addOnLabelsDropTheTagsAndARealNameReplacesAnId() {
        TreeMap<Integer, String> dlc = new TreeMap<>();
        // The path, the game's own title, the bracketed tags and the extension are dropped,
        // leaving Ken at index 0x00A = 10.
        SwitchFiles.addDlc("C:\\dumps\\Super Smash Bros. Ultimate Ken [01006A800016F00A][v0][DLC].nsp", dlc);
        // Without a name in the file name, the label is the id.
        SwitchFiles.addDlc("01006a800016f0050000000000000000.tik", dlc);
        SwitchFiles.addDlc("[01006A800016F006].nsp", dlc);
        assertEquals("{5=add-on content 01006A800016F005, 6=add-on content 01006A800016F006, 10=Ken}", dlc.toString());
        // A real name replaces an id label, but a second name does not replace the first one, and
        // another title's id is ignored.
        SwitchFiles.addDlc("Terry [01006A800016F005].nsp", dlc);
        SwitchFiles.addDlc("Other [01006A800016F005].nsp", dlc);
        SwitchFiles.addDlc("Not this game [0100ABCD1234F005].nsp", dlc);
        assertEquals("Terry", dlc.get(5));
        assertEquals(3, dlc.size());
    }

    @Test public void namesInsideZipRarAndPackages() throws Exception {
        // The zip's directory entry a/ is left out.
        assertEquals(Arrays.asList("a/" + KEN), names("x.ZIP", Files.readAllBytes(Host.zip(
                File.createTempFile("zip", ".zip", new File("target")), "a/", "", "a/" + KEN, "x").toPath())));
        assertEquals(Arrays.asList(KEN, "Hero.nsp"), names("x.rar", rar4(false, KEN, "Hero.nsp")));
        assertEquals(Arrays.asList(KEN, "Hero.nsp"), names("x.rar", rar5(false, KEN, "Hero.nsp")));
        assertEquals(Arrays.asList("a.nca", KEN), names("x.nsp", pfs0("a.nca", KEN)));
        // Bytes that are not a PFS0 give no names rather than an error.
        assertTrue(names("x.nsp", "NCA3 not a pfs0 header".getBytes()).isEmpty());
        // An .xci is not read as a PFS0 from its first byte, so these bytes give nothing.
        assertTrue(names("x.xci", pfs0(KEN)).isEmpty());
        // Both RAR versions fail with the same message when encrypted.
        for (byte[] locked : new byte[][] { rar4(true, KEN), rar5(true, KEN) }) {
            try {
                names("x.rar", locked);
                fail();
            } catch (IOException e) {
                assertEquals("the archive's names are encrypted (a password)", e.getMessage());
            }
        }
        try {
            names("x.rar", "PK not a rar".getBytes());
            fail();
        } catch (IOException e) {
            assertEquals("not a RAR archive", e.getMessage());
        }
    }

    @Test public void theDlcListRoundTrip() throws Exception {
        File f = new File(Files.createTempDirectory(new File("target").toPath(), "dlc").toFile(), "config/dlc.txt");
        TreeMap<Integer, String> list = new TreeMap<>();
        list.put(0x10C, "Hero");
        list.put(0x00A, "Ken");
        // The list is written sorted by index: 0x plus three hex digits, three spaces, then # and
        // the name.
        SwitchFiles.writeDlcList(f, list);
        assertEquals(list, SwitchFiles.readDlcList(f));
        assertTrue(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).endsWith("0x00a   # Ken\n0x10c   # Hero\n"));
        // When this is read, '# owned' is skipped, 12 is taken as decimal, 0x0 and 0x1000 are
        // dropped, ' 0x2 # Two ' is trimmed to 2 and Two, and the line without a number is
        // dropped; 12 gets an empty name.
        Host.write(f, "# owned\n12\n0x0\n0x1000\n 0x2 # Two \nnot a line\n");
        assertEquals("{2=Two, 12=}", SwitchFiles.readDlcList(f).toString());
        // A missing file reads as an empty list.
        assertTrue(SwitchFiles.readDlcList(new File(f.getParent(), "none.txt")).isEmpty());
    }

    /**
     * Writes body as an executable /bin/sh script under target/, to be run as the tool.
     */
    private static File script(String body) throws IOException {
        File s = File.createTempFile("tool", ".sh", new File("target"));
        Host.write(s, "#!/bin/sh\n" + body + "\n");
        s.setExecutable(true);
        return s;
    }

    @Test public void theToolsProgressAndErrorTail() throws Exception {
        List<long[]> progress = new ArrayList<>();
        GameSetup.Progress pr = new GameSetup.Progress() {
            public void status(String s) {}
            public void progress(long done, long total) { progress.add(new long[] { done, total }); }
        };
        // run returns the stdout lines; a 'progress done total' line on stderr is reported only
        // when both values are numbers.
        File ok = script("echo 'progress 5 10' >&2; echo one; echo 'progress x 10' >&2; echo two");
        assertEquals(Arrays.asList("one", "two"), GameSetup.run(ok, new ArrayList<>(), pr));
        assertEquals(1, progress.size());
        assertArrayEquals(new long[] { 5, 10 }, progress.get(0));
        // Exit 2 gives an IOException whose message is the last three stderr lines without their
        // 'romfs_extract: ' prefix, then the last two stdout lines. e1, o1, o2 and the progress
        // line are left out.
        File bad = script("for i in 1 2 3 4; do echo \"romfs_extract: e$i\" >&2; echo \"o$i\"; done; echo 'progress 1 2' >&2; exit 2");
        try {
            GameSetup.run(bad, new ArrayList<>(), pr);
            fail();
        } catch (GameSetup.UnknownBuild e) {
            fail();
        } catch (IOException e) {
            assertEquals("e2\ne3\ne4\no3\no4", e.getMessage());
        }
        try {
            // Exit 3 is reported as UnknownBuild, with the exit code in the message; run is also
            // given a null Progress here.
            GameSetup.run(script("exit 3"), new ArrayList<>(), null);
            fail();
        } catch (GameSetup.UnknownBuild e) {
            assertEquals("the tool failed (3)", e.getMessage());
        }
    }
}
