/*
 * Robolectric tests that start LauncherActivity through the Host helpers and check what it shows,
 * which activities it starts, its dialogs, and the files and preferences it writes. Each test
 * first builds the state it needs on the test storage, such as a folder, a game tree or a log
 * file. It then acts by clicking labelled views or picking a document, and reads the result back
 * from the view tree. Work that finishes later is awaited with until() before the screen is read.
 */
package me.calrevex.opensmash;

import static me.calrevex.opensmash.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test public void opensWithFolderChecksSettingsDriverAndReport() {
        LauncherActivity a = launcher();
        // The driver check ends later, and the Robolectric runtime has no Vulkan device, so this
        // text marks the end of that check before the rest of the screen is read.
        until(() -> screen(a).contains("Vulkan: no Vulkan device"));
        String screen = screen(a);
        // The game folder shown is OpenSmash under the test storage volume.
        assertTrue(screen.contains(storage + "/OpenSmash"));
        assertTrue(screen.contains("Game data"));
        assertTrue(screen.contains("not set up yet"));
        assertTrue(screen.contains("Game libraries"));
        assertTrue(screen.contains("System fonts"));
        // In the state launcher() prepares, the file-access warning must be absent; the next test,
        // which starts after storage("access") alone, expects it.
        assertFalse(screen.contains("File access not allowed yet"));
        assertTrue(screen.contains("No add-on content unlocked"));
        assertTrue(screen.contains("From graphics.ini"));
        assertTrue(screen.contains("System driver"));
        assertTrue(screen.contains("(the system driver)"));
        assertTrue(screen.contains("Setup needed"));
    }

    @Test public void fileAccessRowAndButtonOpenTheAllFilesPage() {
        // There is no grantFiles() call here, so the launcher starts without all-files access.
        storage("access");
        LauncherActivity a = launcherController().get();
        assertTrue(screen(a).contains("File access not allowed yet"));
        click(a, "Allow access to files");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, i.getAction());
        // The settings page is opened for this app only, given as a package: URI.
        assertEquals("package:me.calrevex.opensmash", i.getDataString());
        ((android.view.View) find(a.getWindow().getDecorView(), "File access not allowed yet")
                .getParent().getParent()).performClick();
        // Clicking the warning row itself, which is the grandparent of its text view, opens the
        // same page.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(a).getNextStartedActivity().getAction());
        // Asking for a job that needs the files shows the dialog instead.
        click(a, "Set up from Switch files");
        assertEquals("Allow access to files", shadowOf(dialog()).getTitle().toString());
    }

    @Test public void changingTheFolderShowsSavesAndRechecksIt() throws Exception {
        LauncherActivity a = launcher();
        // The new folder lies outside the default OpenSmash folder; the checks below expect it to
        // hold version 13.0.5.
        File games = gameData(new File(storage, "Games/Smash"));
        click(a, "Change");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE,
                shadowOf(a).peekNextStartedActivityForResult().intent.getAction());
        // pick() hands the tree URI back as the result of the folder request, and the launcher
        // then rechecks the new folder.
        pick(a, tree(games));
        String screen = screen(a);
        assertTrue(screen.contains(games.getPath()));
        assertTrue(screen.contains("Game data 13.0.5"));
        assertTrue(screen.contains("romfs/, binaries/13.0.5/"));
        // The choice is kept under key "folder" in the "opensmash" preferences, as a plain path
        // rather than the tree URI.
        assertEquals(games.getPath(), a.getSharedPreferences("opensmash", 0).getString("folder", null));
    }

    @Test public void settingsAreSavedOnPauseAndRestoredAtTheNextStart() throws Exception {
        storage("settings");
        grantFiles();
        ActivityController<LauncherActivity> c = launcherController();
        LauncherActivity a = c.get();
        Spinner[] s = spinners(a);
        // Indexes other than 0 are used so that restored defaults could not pass by chance.
        s[0].setSelection(2); s[1].setSelection(3); s[2].setSelection(2);
        ((CheckBox) find(a.getWindow().getDecorView(), "Show the frame rate")).setChecked(true);
        all(a.getWindow().getDecorView(), EditText.class).get(0).setText("SSBU_VK_MISSING=warn");
        // Pausing is what saves the settings; stop and destroy then end this activity, so the next
        // controller starts a fresh one that must read them back.
        c.pause().stop().destroy();
        a = launcherController().get();
        s = spinners(a);
        assertEquals(2, s[0].getSelectedItemPosition());
        assertEquals(3, s[1].getSelectedItemPosition());
        assertEquals(2, s[2].getSelectedItemPosition());
        assertTrue(((CheckBox) find(a.getWindow().getDecorView(), "Show the frame rate")).isChecked());
        assertEquals("SSBU_VK_MISSING=warn", all(a.getWindow().getDecorView(), EditText.class).get(0).getText().toString());
    }

    @Test public void shaderHintFollowsGraphicsIniAndThePreparedFiles() throws Exception {
        LauncherActivity a = launcher();
        File game = a.game();
        Spinner[] s = spinners(a);
        // The hint is found by the start of its text.
        TextView hint = (TextView) find(a.getWindow().getDecorView(), "◐ The first start");
        // A prepared file for the _s2_ set plus a graphics.ini with scale 0.5; with the second
        // spinner at index 1 these match, and the hint hides.
        write(new File(game, "cache/vk/prepared_v3_s2_x.bin"), "x");
        write(new File(game, "config/graphics.ini"), "resolution_scale=0.5\n");
        s[1].setSelection(1);
        // Spinner selections are handled through the main looper, so it is run before the hint is
        // read.
        idle();
        assertEquals(android.view.View.GONE, hint.getVisibility());
        s[0].setSelection(4);   // native scale wants the _s0_ set
        idle();
        assertEquals(android.view.View.VISIBLE, hint.getVisibility());
        // This graphics.ini sets no scale; with both spinners back at index 0 the hint hides
        // again.
        write(new File(game, "config/graphics.ini"), "aspect=wide\n");
        s[0].setSelection(0); s[1].setSelection(0);
        idle();
        assertEquals(android.view.View.GONE, hint.getVisibility());
    }

    @Test public void showsTheLastGameLog() throws Exception {
        LauncherActivity a = launcher();
        click(a, "Show the last game log");
        assertTrue(screen(dialog()).contains("no log yet"));
        StringBuilder big = new StringBuilder();
        while (big.length() < 70000) big.append("line of the game\n");
        write(new File(a.game(), "work/ssbu_android_log.txt"), big + "the last line\n");
        click(a, "Show the last game log");
        String shown = screen(dialog());
        assertTrue(shown.contains("… (last 64 KB of 68 KB)"));
        assertTrue(shown.contains("the last line"));
    }

    @Test public void recheckRedoesTheChecks() throws Exception {
        LauncherActivity a = launcher();
        File game = a.game();
        // A state.json and a 13.0.4 binary, but no romfs/.
        write(new File(game, "state.json"), "{}");
        write(new File(game, "binaries/13.0.4/main.elf"), "elf");
        click(a, "Re-check");
        String screen = screen(a);
        assertTrue(screen.contains("Game data 13.0.4"));
        assertTrue(screen.contains("(the RomFS is missing)"));
        // A DLL in work/ whose bytes begin with MZ makes the next check report the Windows build.
        write(new File(game, "work/ssbu_game_eh_o1.dll"), "MZ windows");
        click(a, "Re-check");
        screen = screen(a);
        assertTrue(screen.contains("is the Windows build"));
        // Re-check also puts the open font into work/fonts_open, after which the System fonts row
        // is gone.
        assertTrue(new File(game, "work/fonts_open/DejaVuSans.ttf").length() > 0);
        assertFalse(screen.contains("System fonts"));
    }

    /**
     * Returns the spinners in the order all() finds them; the tests address them by index.
     */
    static Spinner[] spinners(LauncherActivity a) {
        return all(a.getWindow().getDecorView(), Spinner.class).toArray(new Spinner[0]);
    }
}
