/*
 * Tests the launcher's imports and what they leave on disk and screen. These cover game libraries
 * from a zip into work/ and the app's gamelib folder, recopying changed libraries, add-on files
 * found by their names or the names inside a zip, showing and removing the add-on list, and save
 * data from a folder or a zip with the old save kept. Each picker is answered through Host.pick,
 * and background work is awaited with until, which reads the screen again on each round.
 */
package me.calrevex.opensmash;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static me.calrevex.opensmash.Host.*;
import static org.junit.Assert.*;

import android.content.ClipData;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /** Every text that the status line shows. */
    private static List<String> statusLines(LauncherActivity a) {
        ViewGroup hero = (ViewGroup) find(a.getWindow().getDecorView(), "▶  Play").getParent();
        // The status line is the last child of the Play button's parent.
        TextView status = (TextView) hero.getChildAt(hero.getChildCount() - 1);
        List<String> seen = new ArrayList<>();
        // The watcher records every text set after this call, so the test sees lines that are
        // replaced before the import ends.
        status.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int n) {}
            public void onTextChanged(CharSequence s, int i, int b, int c) {}
            public void afterTextChanged(Editable s) { seen.add(s.toString()); }
        });
        return seen;
    }

    @Test public void importsTheLibrariesAndCopiesThemIntoTheApp() throws Exception {
        LauncherActivity a = launcher();
        // The provider now reports no sizes, so the import does not know the total size in
        // advance.
        Documents.sizes = false;
        List<String> status = statusLines(a);
        click(a, "Import libraries (.zip)");
        // The 3 MiB library lies under build/work/, and one library, a font and a readme lie under
        // work/.
        pick(a, doc(zip(new File(storage, "Download/libs.zip"), "build/work/ssbu_game_eh_o1.dll", arm64Elf(3 << 20),
                "work/ssbu_other.dll", arm64Elf(64), "work/fonts_open/Extra.ttf", "font", "work/readme.txt", "x")));
        until(() -> screen(a).contains("2 game libraries ready"));
        File work = new File(a.game(), "work");
        // The part before work/ is dropped, so the library lands at work/ssbu_game_eh_o1.dll.
        assertEquals(3 << 20, new File(work, "ssbu_game_eh_o1.dll").length());
        assertTrue(new File(work, "fonts_open/Extra.ttf").isFile());
        // Only libraries and fonts are taken; the readme stays out.
        assertFalse(new File(work, "readme.txt").exists());
        assertEquals(64, new File(a.getFilesDir(), "gamelib/ssbu_other.dll").length());
        assertTrue(screen(a).contains("Game libraries\nbuilt for Android and copied into the app"));
        assertTrue(status.contains("2 game libraries imported"));
        // Without known sizes, each status line must still show at most one " GB" and no negative
        // zero.
        for (String s : status)
            assertTrue(s, s.indexOf(" GB") == s.lastIndexOf(" GB") && !s.contains("-0.0"));
        click(a, "Import libraries (.zip)");
        pick(a, doc(zip(new File(storage, "Download/none.zip"), "fonts_open/A.ttf", "font")));
        until(() -> screen(a).contains("Import failed"));
        // A zip with only a font fails, because it holds no .dll file.
        assertTrue(screen(a).contains("Import failed: the .zip holds no game libraries (.dll files)"));
    }

    @Test public void copiesChangedLibrariesIntoTheApp() throws Exception {
        LauncherActivity a = GameTest.readyLauncher();
        File lib = new File(a.game(), "work/sub/ssbu_extra.dll");
        write(lib, arm64Elf(100));
        click(a, "Re-check");
        // A new library in work/ is found on Re-check but not copied yet.
        assertTrue(screen(a).contains("found in work/, not copied into the app yet"));
        click(a, "Copy the game libraries into the app");
        // The two libraries total 4196 bytes, which shows as 0 MB.
        until(() -> screen(a).contains("2 game libraries ready (0 MB)"));
        assertTrue(screen(a).contains("built for Android and copied into the app"));
        assertFalse(screen(a).contains("Copy the game libraries"));
        // Growing the file to 200 bytes makes it count as changed, and the copy keeps its sub/
        // folder in gamelib.
        write(lib, arm64Elf(200));
        click(a, "Re-check");
        click(a, "Copy the game libraries into the app");
        until(() -> new File(a.getFilesDir(), "gamelib/sub/ssbu_extra.dll").length() == 200);
        until(() -> screen(a).contains("ready (0 MB)"));
    }

    @Test public void importsAddOnFilesByTheirNamesOrTheNamesInside() throws Exception {
        LauncherActivity a = launcher();
        // Ken comes from file names, once as the base and once as an update, Hero from the name
        // inside the zip, and notes.txt holds neither.
        File[] files = {
            write(new File(storage, "Download/Ken [01006A800016F00A][v0].nsp"), "x"),
            write(new File(storage, "Download/Ken [01006A800016F00A][v65536].nsp"), "an update of Ken"),
            zip(new File(storage, "Download/pack.zip"), "Hero [01006A800016F00C].nsp", "x"),
            write(new File(storage, "Download/notes.txt"), "x"),
        };
        click(a, "Import files");
        // Several picked files arrive as ClipData items rather than in the intent's data.
        ClipData clip = ClipData.newRawUri("files", doc(files[0]));
        for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(doc(files[i])));
        Intent picked = new Intent();
        picked.setClipData(clip);
        Intent asked = pick(a, picked);
        // The picker was asked to allow picking several files.
        assertTrue(asked.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        until(() -> dialog() != null);
        // Ken appears once though two files name it, and notes.txt is reported as holding no
        // add-on content.
        assertEquals("2 add-on contents found\n◐ notes.txt: no add-on content of this game found\n"
                + "• Ken\n• Hero\n\n2 of them are new.", message());
        button(BUTTON_POSITIVE);
        // readDlcList gives the stored list in key order.
        assertEquals("{10=Ken, 12=Hero}", SwitchFiles.readDlcList(GameSetup.dlcFile(a.game())).toString());
        assertTrue(screen(a).contains("2 add-on contents added (2 in all). They take effect at the next start of the game."));
        assertTrue(screen(a).contains("2 add-on contents unlocked"));
    }

    @Test public void showsAndRemovesTheAddOnList() throws Exception {
        LauncherActivity a = launcher();
        click(a, "Remove all");
        // With no list written, Remove all opens no dialog.
        assertNull(dialog());
        TreeMap<Integer, String> list = new TreeMap<>();
        list.put(0x00A, "Ken");
        list.put(0x10C, "Hero");
        SwitchFiles.writeDlcList(GameSetup.dlcFile(a.game()), list);
        click(a, "Show the list");
        // Keys show as three hex digits, 0x00A as 00A and 0x10C as 10C.
        assertTrue(screen(dialog()).contains("2 add-on contents\n00A  Ken\n10C  Hero"));
        click(a, "Remove all");
        button(BUTTON_POSITIVE);
        assertFalse(GameSetup.dlcFile(a.game()).exists());
        assertTrue(screen(a).contains("No add-on content unlocked"));
        click(a, "Show the list");
        assertTrue(screen(dialog()).contains("0 add-on contents\nnone"));
    }

    private static String importSave(LauncherActivity a, String button, android.net.Uri picked) {
        // Two views start with "Import a folder", and the save data's is the second, so index 1 is
        // clicked for it.
        click(a, button, button.startsWith("Import a folder") ? 1 : 0);
        pick(a, picked);
        button(BUTTON_POSITIVE);
        until(() -> !screen(a).contains("importing the save data…"));
        String s = screen(a);
        // Skips the 15 characters of "Import a .zip…\n" to return the text under the save
        // section's buttons.
        return s.substring(s.indexOf("Import a .zip…\n") + 15);
    }

    @Test public void importsSaveDataFromAFolderAndAZipKeepingTheOldSave() throws Exception {
        LauncherActivity a = launcher();
        File saves = new File(a.game(), "saves");
        File jksv = new File(storage, "JKSV/Smash");
        write(new File(jksv, "2023/save_data/system_data.bin"), "old");
        // This copy has the later modification time, so its save_data is the one imported.
        write(new File(jksv, "2024/save_data/system_data.bin"), "new").setLastModified(System.currentTimeMillis() + 5000);
        write(new File(jksv, "2024/save_data/extra.bin"), "e");
        write(new File(saves, "save.commit"), "leftover");
        String msg = importSave(a, "Import a folder", tree(jksv));
        assertTrue(msg, msg.startsWith("save data imported from " + jksv + "/2024/save_data\n"));
        assertEquals("new", LauncherActivity.readText(new File(saves, "save/save_data/system_data.bin"), 99));
        // The leftover save.commit is removed by the import.
        assertFalse(new File(saves, "save.commit").exists());
        zip(new File(storage, "Download/save.zip"), "backup/save_data/system_data.bin", "zip");
        msg = importSave(a, "Import a .zip", doc(new File(storage, "Download/save.zip")));
        // A second import moves the current save into a save_backup_ folder.
        assertTrue(msg, msg.startsWith("save data imported from the .zip/backup/save_data\nthe old save: " + saves + "/save_backup_"));
        assertEquals("zip", LauncherActivity.readText(new File(saves, "save/save_data/system_data.bin"), 99));
        File[] backups = saves.listFiles((d, n) -> n.startsWith("save_backup_"));
        // The backup holds the save from the folder import.
        assertEquals("new", LauncherActivity.readText(new File(backups[0], "save_data/system_data.bin"), 99));
        File empty = new File(storage, "Empty");
        write(new File(empty, "readme.txt"), "x");
        msg = importSave(a, "Import a folder", tree(empty));
        assertTrue(msg, msg.startsWith("import failed: no save_data (a folder holding system_data.bin) in " + empty));
        // A folder without system_data.bin fails and leaves the current save as it was.
        assertEquals("zip", LauncherActivity.readText(new File(saves, "save/save_data/system_data.bin"), 99));
    }
}
