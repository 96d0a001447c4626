package me.calrevex.opensmash;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/** Imports the game from files on the device: finds keys and packages, reads the game's code
 *  out of an update and unpacks the RomFS with the bundled tool. */
final class GameSetup {

    // Title id of the base game and of its update.
    static final long TITLE_ID         = SwitchFiles.APP;
    static final long UPDATE_ID        = SwitchFiles.UPDATE;
    /**
     * Depth 5 lists the root and folders down to five levels below it. Folders at the last level
     * have their files read, but their subfolders are not entered.
     */
    private static final int SCAN_DEPTH = 5;

    private GameSetup() {}

    /** The import tool this package ships with; it is installed as a native library, so it
     *  lies in the app's native-code folder. */
    static File tool(Context c) {
        return new File(c.getApplicationInfo().nativeLibraryDir, "libswitchimport.so");
    }

    /** What a scan of the storage found. */
    static final class Found {
        File prodKeys, titleKeys;
        final List<File> bases = new ArrayList<>();       // package files holding the base game
        final List<File> updates = new ArrayList<>();     // package files holding the update
        final TreeMap<Integer, String> dlc = new TreeMap<>(); // 1.. -> package path, across packages
        int dlcPackages;
        /** Notes on found packages that can't be used as they are. */
        final List<String> notes = new ArrayList<>();

        String summary() {
            StringBuilder s = new StringBuilder();
            s.append(prodKeys != null ? "● Keys: " + prodKeys.getName() + (titleKeys != null ? " + " + titleKeys.getName() : "") : "○ Keys: no prod.keys found").append('\n');
            s.append(!bases.isEmpty() ? "● Base game: " + bases.get(0).getName() : "○ Base game (0100…6E000): not found").append('\n');
            s.append(!updates.isEmpty() ? "● Update: " + updates.get(0).getName() + (updates.size() > 1 ? " (+" + (updates.size() - 1) + " more)" : "") : "○ Update 13.0.4 / 13.0.5 (0100…6E800): not found").append('\n');
            s.append(dlc.isEmpty() ? "○ Add-on content: none found" : "● Add-on content: " + dlc.size() + " found").append('\n');
            for (String note : notes) s.append("  ").append(note).append('\n');
            return s.toString().trim();
        }
    }

    /** Scans the folder for keys, game packages and archives holding packages. */
    static Found scan(File root, File tool, File out, Progress pr) {
        Found f = new Found();
        List<File> packages = new ArrayList<>();
        // Archives only get their list of contents looked at.
        List<File> archives = new ArrayList<>();
        // The game tree itself is never scanned.
        String skip;
        // Canonical form so a symlinked or differently written path to the game tree still
        // matches; if it can't be resolved, the absolute path is used.
        try { skip = out.getCanonicalPath(); } catch (IOException e) { skip = out.getAbsolutePath(); }
        walk(root, SCAN_DEPTH, skip, f, packages, archives);
        // Usual places for the keys outside the scanned folder.
        if (f.prodKeys == null) {
            File ext = Environment.getExternalStorageDirectory();
            for (String rel : new String[]{"switch/prod.keys", "switch/keys/prod.keys",
                    "Download/prod.keys", "Documents/prod.keys",
                    "yuzu/keys/prod.keys", "eden/keys/prod.keys"}) {
                File k = new File(ext, rel);
                // The first hit in this list wins. title.keys is only taken from the same folder
                // as that prod.keys.
                if (k.isFile()) { f.prodKeys = k; File t = new File(k.getParentFile(), "title.keys");
                    if (f.titleKeys == null && t.isFile()) f.titleKeys = t; break; }
            }
        }
        // nsz/xcz are compressed and can't be read; they only get a note.
        for (File pkg : packages) {
            String nm = pkg.getName();
            if (nm.toLowerCase(Locale.ROOT).endsWith(".nsz") || nm.toLowerCase(Locale.ROOT).endsWith(".xcz")) {
                // A compressed package with no title id in its name is dropped without a note.
                if (!SwitchFiles.titleIds(nm).isEmpty())
                    f.notes.add("◐ " + nm + ": compressed (.nsz / .xcz) packages cannot be read; decompress it first");
                continue;
            }
            // A package whose NAME holds the title ids needs no open at all.
            pr.status("Reading " + nm);
            List<Long> ids = SwitchFiles.titleIds(nm);
            // Ids in the name take precedence, so the package is only opened when the name gives
            // none.
            if (ids.isEmpty()) ids = idsInside(pkg, tool, f);   // else: read the ticket / NCA inside
            for (long id : ids) {
                // The contains checks keep a package listed once, even if several of its ids
                // match.
                if (id == TITLE_ID)         { if (!f.bases.contains(pkg)) f.bases.add(pkg); }
                else if (id == UPDATE_ID)   { if (!f.updates.contains(pkg)) f.updates.add(pkg); }
                else if (SwitchFiles.dlcIndex(id) > 0) {
                    int before = f.dlc.size();
                    // Without ids in the name, the entry is labelled with the id as 16 zero-padded
                    // upper-case hex digits in brackets. dlcPackages only grows when the map
                    // gained an index, so duplicates are not counted.
                    SwitchFiles.addDlc(SwitchFiles.titleIds(nm).isEmpty() ?
                        String.format(Locale.ROOT, "[%016X]", id) : nm, f.dlc); // without ids in the name, list it by its id
                    if (f.dlc.size() > before) f.dlcPackages++;
                }
            }
        }
        // Packages inside archives count as add-on content; a base game or update inside one
        // gets a note to unpack it.
        for (File zip : archives) {
            pr.status("Reading " + zip.getName());
            try {
                for (String inner : namesOf(zip)) {
                    if (SwitchFiles.isPackage(inner)) {
                        int before = f.dlc.size();
                        SwitchFiles.addDlc(inner, f.dlc);
                        f.dlcPackages += f.dlc.size() - before;
                        // A base game or update inside an archive only gets a note. It is never
                        // added to bases or updates, so setup can't use it.
                        for (long id : SwitchFiles.titleIds(inner))
                            if (id == TITLE_ID || id == UPDATE_ID)
                                f.notes.add("◐ " + new File(inner).getName() + " is inside " + zip.getName() + ": unpack it to use it");
                    }
                }
            } catch (IOException e) {
                f.notes.add("◐ " + zip.getName() + ": " + e.getMessage());
            }
        }
        // Several packages can hold the base game; the biggest one comes first.
        f.bases.sort((x, y) -> Long.compare(y.length(), x.length()));
        return f;
    }

    private static void walk(File dir, int depth, String skip, Found f, List<File> packages,
                             List<File> archives) {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            String nm = k.getName();
            String low = nm.toLowerCase(Locale.ROOT);
            // Hidden entries are skipped, both files and folders.
            if (nm.startsWith(".")) continue;
            if (k.isDirectory()) {
                // Android/ holds other apps' files, not the game's.
                if (depth > 0 && !nm.equals("Android") && !k.getAbsolutePath().equals(skip)) {
                    String canon;
                    try { canon = k.getCanonicalPath(); } catch (IOException e) { canon = null; }
                    // Both the absolute and the canonical path are compared, so a link pointing
                    // into the game tree is skipped as well.
                    if (!k.getAbsolutePath().equals(skip) && !skip.equals(canon)) // our own folder is skipped
                        walk(k, depth - 1, skip, f, packages, archives);
                }
            } else if (low.equals("prod.keys") && f.prodKeys == null) {
                f.prodKeys = k;
            } else if (low.equals("title.keys") && f.titleKeys == null) {
                f.titleKeys = k;
            } else if (SwitchFiles.isPackage(nm)) {
                packages.add(k);
            } else if (SwitchFiles.isArchive(nm) && k.length() < (8L << 30)) {
                archives.add(k);   // archives of 8 GiB or more are left out
            }
        }
    }

    /** The names inside an archive, without extracting anything: the central directory for a
     *  .zip, {@link SwitchFiles#namesInside} for anything else. */
    static List<String> namesOf(File f) throws IOException {
        if (f.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) {
            List<String> names = new ArrayList<>();
            try (ZipFile z = new ZipFile(f)) {
                Enumeration<? extends ZipEntry> en = z.entries();
                while (en.hasMoreElements()) names.add(en.nextElement().getName());
            }
            return names;
        }
        try (InputStream in = new FileInputStream(f)) {
            return SwitchFiles.namesInside(f.getName(), in);
        }
    }

    /** The title ids behind a package whose NAME doesn't carry them. For an nsp that is its
     *  tickets, read from the package's own header. Otherwise the tool's --info is asked,
     *  which needs the keys; without them nothing is returned. */
    static List<Long> idsInside(File pkg, File tool, Found f) {
        List<Long> ids = new ArrayList<>();
        if (pkg.getName().toLowerCase(Locale.ROOT).endsWith(".nsp")) {
            try (InputStream in = new FileInputStream(pkg)) {
                for (String nm : SwitchFiles.pfs0Names(in))
                    if (nm.endsWith(".tik")) ids.addAll(SwitchFiles.titleIds(nm));
            } catch (IOException ignored) { /* no tickets: nothing to claim */ }
        }
        // The tool is only asked when the tickets gave nothing, the keys are known and the tool
        // can run.
        if (!ids.isEmpty() || f.prodKeys == null || !tool.canExecute()) return ids;
        try {
            List<String> args = new ArrayList<>();
            args.add("--info"); args.add(pkg.getAbsolutePath()); args.add(f.prodKeys.getAbsolutePath());
            if (f.titleKeys != null) args.add(f.titleKeys.getAbsolutePath());
            for (String line : run(tool, args, null)) {
                // "nca" lines of type 1 name a title id
                String[] p = line.split(" ");
                // Only lines with at least five space-separated fields, "nca" first and "1" in the
                // third field, are used. The second field is parsed for ids.
                if (p.length >= 5 && p[0].equals("nca") && p[2].equals("1"))
                    ids.addAll(SwitchFiles.titleIds(p[1]));
            }
        } catch (IOException ignored) { /* unreadable here: not our content either */ }
        return ids;
    }

    interface Progress { void status(String s); void progress(long done, long total); }

    /** Thrown by {@link #run} when the tool exits with 3: an update whose build it doesn't
     *  know, so {@link #setup} goes on with the next update. */
    static final class UnknownBuild extends IOException {
        UnknownBuild(String m) { super(m); }
    }

    /** Reads a tool's stdout while draining its stderr, which carries the progress lines;
     *  only the tail is kept for the error message. */
    static List<String> run(File tool, List<String> args, Progress pr) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(tool.getAbsolutePath());
        cmd.addAll(args);
        Process p = new ProcessBuilder(cmd).start();
        List<String> err = new ArrayList<>();
        Thread drain = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8))) {
                String l;
                while ((l = r.readLine()) != null) {
                    // Progress lines are not part of the error tail.
                    if (l.startsWith("progress ")) {
                        String[] pp = l.split(" ");
                        if (pr != null && pp.length == 3) try {
                            pr.progress(Long.parseLong(pp[1]), Long.parseLong(pp[2]));
                        } catch (NumberFormatException ignored) {}
                        continue;
                    }
                    synchronized (err) { err.add(l); }
                }
            } catch (IOException ignored) {}
        });
        drain.start();
        List<String> outLines = new ArrayList<>();
        // stdout is read here while stderr is drained on its own thread. This keeps the tool from
        // blocking on a full pipe.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String l;
            while ((l = r.readLine()) != null) outLines.add(l);
        }
        int code;
        // Joining the drain thread after waitFor means err is complete before the tail is built.
        // An interrupt kills the tool and is reported as an ordinary IOException.
        try { code = p.waitFor(); drain.join(); } catch (InterruptedException e) {
            p.destroy(); throw new IOException("interrupted");
        }
        if (code != 0) {
            StringBuilder msg = new StringBuilder();
            synchronized (err) {
                // The tail is the last 3 stderr lines, then the last 2 stdout lines. For example,
                // 10 stderr lines give subList(7, 10).
                for (String l : err.subList(Math.max(0, err.size() - 3), err.size()))
                    msg.append(l.replace("romfs_extract: ", "")).append('\n');
            }
            for (String l : outLines.subList(Math.max(0, outLines.size() - 2), outLines.size()))
                msg.append(l).append('\n');
            // When both tails are empty, the message carries only the exit code.
            IOException e = new IOException(msg.toString().trim().isEmpty() ?
                "the tool failed (" + code + ")" : msg.toString().trim());
            // Exit 3: the tool doesn't know this build.
            if (code == 3) throw new UnknownBuild(e.getMessage());
            throw e;
        }
        return outLines;
    }

    /** Reads the game's code out of the first update the tool knows, unpacks the RomFS of the
     *  biggest base game with it, and adds the add-on content and the fonts. Returns the game
     *  version. */
    static String setup(Context c, Found f, File gameDir, Progress pr) throws IOException {
        File tool = tool(c);
        if (!tool.canExecute()) throw new IOException("the import tool is missing from the app (" + tool + ")");
        if (f.prodKeys == null) throw new IOException("no prod.keys: put your keys file into the folder");
        if (f.bases.isEmpty() || f.updates.isEmpty())
            throw new IOException("the base game and its update 13.0.4 / 13.0.5 are both needed");
        gameDir.mkdirs();
        File tmp = new File(gameDir, "binaries/.import");
        StringBuilder rejected = new StringBuilder();
        File update = null;
        String version = null;
        for (File u : f.updates) {
            pr.status("Reading the game's code from " + u.getName());
            // The staging folder is cleared before each try, so output of a rejected update never
            // mixes into the next one.
            deleteTree(tmp);
            List<String> args = keyArgs(f, "--exefs", u.getAbsolutePath(), tmp.getAbsolutePath());
            try {
                // Only UnknownBuild moves on to the next update. Any other failure ends setup
                // here.
                for (String line : run(tool, args, pr))
                    if (line.startsWith("game_version ")) version = line.substring("game_version ".length()).trim();
            } catch (UnknownBuild e) {
                rejected.append(u.getName()).append(": ").append(e.getMessage()).append('\n');
                continue;
            }
            // A run that succeeds without a game_version line also moves on to the next update.
            if (version == null) continue;
            update = u;
            break;
        }
        if (version == null) {
            deleteTree(tmp);
            throw new IOException("no update of a version this port runs (13.0.4 or 13.0.5)\n" + rejected.toString().trim());
        }
        File bin = new File(gameDir, "binaries/" + version);
        // An earlier import of the same version is removed first, so the renamed folder replaces
        // it whole.
        deleteTree(bin);
        if (!tmp.renameTo(bin)) throw new IOException("cannot rename " + tmp);
        // Record the version in state.json, keeping the rest of an existing file.
        File state = new File(gameDir, "state.json");
        // At most 1 << 20 bytes (1 MiB) of the existing file are read.
        String json = state.isFile() ? LauncherActivity.readText(state, 1 << 20) : "";
        // The other fields are kept only when the key already exists, and only its first
        // occurrence is replaced. Otherwise the file is rewritten with just these two fields.
        writeText(state, json.contains("\"game_version\"")
            ? json.replaceFirst("\"game_version\"\\s*:\\s*\"[^\"]*\"", "\"game_version\": \"" + version + "\"")
            : "{\n \"game_version\": \"" + version + "\",\n \"made_by\": \"the OpenSmash launcher (on the device)\"\n}\n");
        pr.status("Unpacking the game data (RomFS, about 15 GB)… this takes a while");
        // The biggest base game goes first, then the update that yielded the version.
        run(tool, keyArgs(f, f.bases.get(0).getAbsolutePath(), update.getAbsolutePath(),
            new File(gameDir, "romfs").getAbsolutePath()), pr);
        if (!f.dlc.isEmpty()) addDlc(gameDir, f.dlc);
        installFonts(c, gameDir);
        return version;
    }

    private static List<String> keyArgs(Found found, String... paths) {
        List<String> args = new ArrayList<>(Arrays.asList(paths));
        args.add(found.prodKeys.getAbsolutePath());
        if (found.titleKeys != null) args.add(found.titleKeys.getAbsolutePath());
        return args;
    }

    /** The on-device DLC list: which add-on index maps to which package path. */
    static File dlcFile(File gameDir) { return new File(gameDir, "config/dlc.txt"); }

    /** Merges the found packages into the DLC list on the device and writes it back; returns
     *  how many indices were new. */
    static int addDlc(File gameDir, TreeMap<Integer, String> found) throws IOException {
        TreeMap<Integer, String> dlc = SwitchFiles.readDlcList(dlcFile(gameDir));
        int added = 0;
        for (Map.Entry<Integer, String> e : found.entrySet()) {
            // put returns null only for a new index. An existing index is overwritten with the
            // found path but not counted.
            if (dlc.put(e.getKey(), e.getValue()) == null) added++;
        }
        SwitchFiles.writeDlcList(dlcFile(gameDir), dlc);
        return added;
    }

    /** Copies the bundled open fonts to work/fonts_open; a copy already there with content is
     *  kept, a missing or empty one is copied out. */
    static void installFonts(Context c, File gameDir) throws IOException {
        AssetManager am = c.getAssets();
        String[] names = am.list("fonts_open");
        // A null listing means nothing is copied.
        if (names == null) return;
        File dst = new File(gameDir, "work/fonts_open");
        dst.mkdirs();
        byte[] buf = new byte[1 << 16];
        for (String n : names) {
            File out = new File(dst, n);
            // A non-empty existing copy is kept; an empty one is written again.
            if (out.isFile() && out.length() > 0) continue;
            try (InputStream in = am.open("fonts_open/" + n); OutputStream o = new FileOutputStream(out)) {
                int r;
                while ((r = in.read(buf)) > 0) o.write(buf, 0, r);
            }
        }
    }

    /** Copies the .dll files and fonts_open/ files from a zip into work/ and returns the
     *  number of .dll files. */
    static int importLibraries(InputStream in, File gameDir, Progress pr, long total) throws IOException {
        File work = new File(gameDir, "work");
        String root = work.getCanonicalPath() + File.separator;
        byte[] buf = new byte[1 << 20];
        int n = 0;
        long done = 0;
        try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(in, 1 << 20))) {
            ZipEntry e;
            while ((e = z.getNextEntry()) != null) {
                // Backslashes are normalised so zips made on Windows match the "work/" and
                // "fonts_open/" checks.
                String nm = e.getName().replace('\\', '/');
                if (e.isDirectory()) continue;
                // accept the game's dlls and its font files, from anywhere in the zip;
                // keep only the part after work/ when the path has one, else take it as-is
                int at = nm.indexOf("work/"); if (at >= 0) nm = nm.substring(at + 5);
                boolean lib = nm.toLowerCase(Locale.ROOT).endsWith(".dll");
                boolean font = nm.startsWith("fonts_open/");
                if (!lib && !font) continue;
                File dst = new File(work, nm);
                if (!dst.getCanonicalPath().startsWith(root)) continue;   // path traversal guard
                dst.getParentFile().mkdirs();
                // Bytes go to a .part file and are renamed at the end, so an interrupted copy
                // never sits under the final name.
                File part = new File(dst.getPath() + ".part");
                pr.status("Importing " + nm);
                try (OutputStream o = new FileOutputStream(part)) {
                    int r;
                    // done counts bytes written out across all entries and is reported against the
                    // caller's total.
                    while ((r = z.read(buf)) > 0) { o.write(buf, 0, r); done += r; pr.progress(done, total); }
                }
                if (dst.exists() && !dst.delete()) throw new IOException("cannot replace " + dst);
                if (!part.renameTo(dst)) throw new IOException("cannot rename " + part);
                if (lib) n++;
            }
        }
        // Font files copied from a zip without any .dll stay on disk even though this throws.
        if (n == 0) throw new IOException("the .zip holds no game libraries (.dll files)");
        return n;
    }

    static void writeText(File f, String s) throws IOException {
        f.getParentFile().mkdirs();
        // The whole file is replaced.
        try (OutputStream o = new FileOutputStream(f)) { o.write(s.getBytes(StandardCharsets.UTF_8)); }
    }

    /**
     * A missing path gives a null listing, so nothing happens. Failed deletes are not reported.
     */
    static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
