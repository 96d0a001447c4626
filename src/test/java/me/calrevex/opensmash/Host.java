/*
 * Sets up the host for the Robolectric tests: a fresh storage volume, the native-library folder,
 * the all-files grant and a documents provider. It also builds the launcher, answers file pickers,
 * runs the main looper, and finds and clicks views by their leading text. Screens and dialogs are
 * turned into text, and files, zips, game data and ELF headers are written. storage is static
 * state: each call of storage replaces it, and doc, tree, rel and Documents resolve paths against
 * the volume set last.
 */
package me.calrevex.opensmash;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The host's part under Robolectric: the storage volume, the native-library folder, the user's
 *  grant of the "all files" access and the system's file picker with its documents provider. */
final class Host {
    /**
     * The authority serves both for registering Documents and for building the document and tree
     * URIs.
     */
    static final String DOCS = "com.android.externalstorage.documents";
    /**
     * Null until storage() runs; doc, tree and Documents need it set first.
     */
    static File storage;

    private Host() {}

    /** A fresh storage volume under target/ and the built stand-ins as the native libraries. */
    static File storage(String name) {
        // The nanoTime suffix gives each call a new folder so no files carry over; the absolute
        // path lets rel relativize against absolute files.
        storage = new File("target/storage/" + name + "-" + System.nanoTime()).getAbsoluteFile();
        storage.mkdirs();
        // Resets sizes, since a test may turn them off and the flag is static.
        Documents.sizes = true;
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.addExternalDir(storage.getPath());
        Application app = RuntimeEnvironment.getApplication();
        // The system property opensmash.native sets the folder, with target/native as the default.
        app.getApplicationInfo().nativeLibraryDir = new File(System.getProperty("opensmash.native", "target/native")).getAbsolutePath();
        // Starts without the all-files grant; launcher() grants it, while a test can call storage
        // alone to stay ungranted.
        files(AppOpsManager.MODE_DEFAULT);
        Robolectric.setupContentProvider(Documents.class, DOCS);
        ResolveInfo ri = new ResolveInfo();
        ri.providerInfo = new ProviderInfo();
        ri.providerInfo.authority = DOCS;
        ri.providerInfo.packageName = "com.android.externalstorage";
        ri.providerInfo.name = "Documents";
        // Resolving the documents-provider interface to this authority lets code that looks up
        // storage providers find Documents.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), ri);
        return storage;
    }

    /** The user's switch for the app in the system's "all files" page. */
    static void grantFiles() { files(AppOpsManager.MODE_ALLOWED); }

    private static void files(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the all-files app-op for this app's uid and package to the given mode.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    /** The launcher as the user starts it, with the files access granted. */
    static LauncherActivity launcher() {
        storage("launcher");
        grantFiles();
        return launcherController().get();
    }

    static ActivityController<LauncherActivity> launcherController() {
        // setup runs the activity through create, start, resume and becoming visible.
        return Robolectric.buildActivity(LauncherActivity.class).setup();
    }

    static Uri doc(File f) {
        // The id is "primary:" plus the path inside storage, for example storage/Download/a.zip
        // becomes "primary:Download/a.zip".
        return DocumentsContract.buildDocumentUri(DOCS, "primary:" + rel(f));
    }

    static Uri tree(File dir) {
        return DocumentsContract.buildTreeDocumentUri(DOCS, "primary:" + rel(dir));
    }

    private static String rel(File f) {
        // Both paths are absolute, so the result is relative to the volume; a file outside it
        // would give a path with "..".
        return storage.toPath().relativize(f.getAbsoluteFile().toPath()).toString();
    }

    /** Answers the picker that the activity opened last with the given result. */
    static Intent pick(Activity a, Intent data) {
        // Takes the next activity started for a result and answers it with its own request code.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        // Null data stands for a cancelled picker, anything else is RESULT_OK; the returned intent
        // is what the app asked with, so tests can read its extras.
        shadowOf(a).callOnActivityResult(asked.requestCode, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        idle();
        return asked.intent;
    }

    static Intent pick(Activity a, Uri uri) { return pick(a, new Intent().setData(uri)); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the background job's result shows. */
    static void until(BooleanSupplier done) {
        // Up to 500 rounds of idling and sleeping 20 ms, about 10 seconds, so results that
        // background threads post to the main looper get delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        idle();
        // A last check after a final idle, so a result that came in during the last sleep still
        // counts.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Clicks the view whose text starts with the given words. */
    static void click(Activity a, String text) { click(a.getWindow(), text, 0); }

    static void click(android.app.Dialog d, String text) { click(d.getWindow(), text, 0); }

    static void click(Activity a, String text, int n) { click(a.getWindow(), text, n); }

    /** Clicks the n-th such view. */
    private static void click(android.view.Window w, String text, int n) {
        java.util.List<TextView> views = matching(w.getDecorView(), text);
        // Fails with the wanted text if fewer than n+1 views match.
        assertTrue("no view " + text, views.size() > n);
        views.get(n).performClick();
        idle();
    }

    /** The views below v whose text starts with the given words, in screen order. */
    private static java.util.List<TextView> matching(View v, String text) {
        java.util.List<TextView> views = new java.util.ArrayList<>();
        // The match is on the text's start, in the depth-first order that all gives.
        for (TextView t : all(v, TextView.class))
            if (t.getText().toString().startsWith(text)) views.add(t);
        return views;
    }

    static View find(View v, String text) {
        java.util.List<TextView> views = matching(v, text);
        return views.isEmpty() ? null : views.get(0);
    }

    static <T> java.util.List<T> all(View v, Class<T> type) {
        java.util.List<T> out = new java.util.ArrayList<>();
        // Depth first, with v itself before its children.
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    static String screen(Activity a) { return texts(a.getWindow().getDecorView()); }

    static String screen(android.app.Dialog d) { return texts(d.getWindow().getDecorView()); }

    /** All texts on the screen, one a line. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // A view that is not visible adds nothing, and neither do its children, so hidden parts
        // never show in the screen text.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Buttons and edit fields are TextViews too, so their texts appear, one a line.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    static String message() {
        // String.valueOf turns a missing title into "null" rather than failing.
        return String.valueOf(shadowOf(dialog()).getTitle()) + "\n" + shadowOf(dialog()).getMessage();
    }

    static void button(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    static File write(File f, byte[] bytes) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(bytes); }
        return f;
    }

    static File write(File f, String s) throws IOException { return write(f, s.getBytes("UTF-8")); }

    /** A zip of name, content, name, content… */
    static File zip(File f, Object... entries) throws IOException {
        f.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            // Entries come in pairs; byte arrays are written as they are and strings as UTF-8.
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) entries[i]));
                Object c = entries[i + 1];
                z.write(c instanceof byte[] ? (byte[]) c : ((String) c).getBytes("UTF-8"));
            }
        }
        return f;
    }

    /** The game data of a set-up folder: state.json, the game's code and the RomFS. */
    static File gameData(File game) throws IOException {
        // A folder counts as set up with state.json naming the version, the code under binaries/
        // for that version and the RomFS archive.
        write(new File(game, "state.json"), "{\"game_version\": \"13.0.5\"}");
        write(new File(game, "binaries/13.0.5/main.elf"), "elf");
        write(new File(game, "romfs/data.arc"), "arc");
        return game;
    }

    /** The header of a 64-bit ARM ELF library, as the game's libraries begin. */
    static byte[] arm64Elf(int size) {
        byte[] b = new byte[size];
        // The ELF magic, class 2 for 64-bit and 0xB7 in byte 18, the low byte of the AArch64
        // machine field; all other bytes are zero.
        b[0] = 0x7f; b[1] = 'E'; b[2] = 'L'; b[3] = 'F'; b[4] = 2; b[18] = (byte) 0xB7;
        return b;
    }

    /** The system's external-storage documents provider: document ids are primary:path. */
    public static final class Documents extends ContentProvider {
        /** Some providers give no size. */
        static boolean sizes = true;

        static File file(Uri uri) {
            // Takes everything after the first ':' of the id as a path in storage, for example
            // "primary:Download/a.zip" gives storage/Download/a.zip.
            String id = DocumentsContract.getDocumentId(uri);
            return new File(storage, id.substring(id.indexOf(':') + 1));
        }

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            File f = file(uri);
            MatrixCursor c = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                row[i] = columns[i].equals(DocumentsContract.Document.COLUMN_DISPLAY_NAME) ? f.getName() : sizes ? f.length() : null;
            c.addRow(row);
            return c;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Always opened read-only, whatever mode is asked.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
