/*
 * Tests of setting up the game from Switch files in three ways: the three-step assistant dialog in
 * the launcher, the folder scan for add-on content, and GameSetup.setup called directly. The
 * dialog tests press dialog buttons by their DialogInterface constant and answer each document
 * request with pick(). They read the dialog message after every step. The test files are small
 * fakes whose names carry title ids in brackets and whose contents are short text; the update
 * version expected appears in that text.
 */
package me.calrevex.opensmash;

import static android.content.DialogInterface.*;
import static me.calrevex.opensmash.Host.*;
import static org.junit.Assert.*;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    /**
     * Name of a base-game package; the refusal for UPDATE in the next test calls this id
     * 0100…6E000.
     */
    static final String BASE = "Super Smash Bros Ultimate [01006A800016E000][v0].nsp";
    /**
     * Name of an update package, with a title id other than BASE's.
     */
    static final String UPDATE = "Super Smash Bros Ultimate [01006A800016E800][v1310720].nsp";

    /**
     * Writes a file into Download/ on the test storage and returns it.
     */
    static File download(String name, String bytes) throws IOException {
        return write(new File(storage, "Download/" + name), bytes);
    }

    @Test public void theAssistantSetsUpTheGameFolder() throws Exception {
        LauncherActivity a = launcher();
        File base = download(BASE, "the RomFS of the base game");
        File update = download(UPDATE, "exefs of build 13.0.5 main");
        File dlc = download("Piranha Plant [01006A800016F001][v0].nsp", "dlc");
        File keys = download("prod.keys", "header_key = 00");
        download("title.keys", "01 = 02");
        // Step 1 asks in turn for the base game, the update and add-on content; each POSITIVE
        // press opens a document request that pick() answers.
        click(a, "Set up from Switch files");
        assertTrue(message().startsWith("1 of 3"));
        button(BUTTON_POSITIVE);
        pick(a, doc(base));
        assertTrue(message(), message().contains("● Base game: " + BASE));
        button(BUTTON_POSITIVE);
        pick(a, doc(update));
        button(BUTTON_POSITIVE);
        pick(a, doc(dlc));
        assertTrue(message(), message().startsWith("2 of 3") && message().contains("● Add-on content: 1 found"));
        // NEUTRAL leaves step 2 without picking more add-ons.
        button(BUTTON_NEUTRAL);
        assertTrue(message().startsWith("3 of 3"));
        button(BUTTON_POSITIVE);
        pick(a, doc(keys));
        // Only prod.keys is picked, yet title.keys lying beside it in Download/ is listed too; the
        // target is the launcher's game folder.
        assertTrue(message(), message().startsWith("Ready to set up")
                && message().contains("● Keys: prod.keys + title.keys") && message().contains("Into: " + a.game()));
        button(BUTTON_POSITIVE);
        // The setup runs in the background, and the screen shows Working… until it ends.
        until(() -> !screen(a).contains("Working…"));
        File game = a.game();
        assertTrue(screen(a), screen(a).contains(
                "Game data 13.0.5 set up, 1 add-on contents unlocked. Now import the game libraries (.zip)."));
        assertTrue(new File(game, "binaries/13.0.5/main.elf").isFile());
        assertTrue(LauncherActivity.readText(new File(game, "state.json"), 4096).contains("\"game_version\": \"13.0.5\""));
        // The base game's contents are placed unchanged as romfs/data.arc.
        assertEquals("the RomFS of the base game", LauncherActivity.readText(new File(game, "romfs/data.arc"), 4096));
        // Piranha Plant's id ends in F001, so it is entry 1 of the dlc list, named by the file
        // name before its first bracket.
        assertEquals("Piranha Plant", SwitchFiles.readDlcList(GameSetup.dlcFile(game)).get(1));
        assertTrue(new File(game, "work/fonts_open/DejaVuSans.ttf").length() > 0);
        assertTrue(screen(a).contains("romfs/, binaries/13.0.5/"));
    }

    @Test public void aWrongFileIsRefusedWithItsReasonAndTheStepRepeats() throws Exception {
        LauncherActivity a = launcher();
        File update = download(UPDATE, "13.0.5");
        click(a, "Set up from Switch files");
        // Each wrong pick names the file's problem, and the POSITIVE press returns to step 1. The
        // files hold "no id", so only their names decide: UPDATE is another title, .nsz is
        // compressed, .txt is no package, and unknown.nsp carries no id.
        String[][] cases = {
            { UPDATE, "is not the base game (title 0100…6E000)." },
            { "game.nsz", "is compressed (.nsz / .xcz)" },
            { "notes.txt", "is not a .nsp or .xci package." },
            { "unknown.nsp", "the game cannot tell which title it is" },
        };
        for (String[] c : cases) {
            button(BUTTON_POSITIVE);
            pick(a, doc(download(c[0], "no id")));
            assertTrue(message(), message().startsWith("Not this file") && message().contains(c[1]));
            button(BUTTON_POSITIVE);
            assertTrue(message().startsWith("1 of 3"));
        }
        button(BUTTON_POSITIVE);
        // A media content URI rather than a document on shared storage, which is refused.
        pick(a, Uri.parse("content://media/external/file/7"));
        assertTrue(message().contains("is not on the shared storage"));
        button(BUTTON_POSITIVE);
        button(BUTTON_NEUTRAL);            // skip the base game
        button(BUTTON_POSITIVE);
        pick(a, doc(update));
        button(BUTTON_NEUTRAL);
        button(BUTTON_POSITIVE);
        // The update offered as the keys file is refused, and the step is shown again.
        pick(a, doc(update));
        assertTrue(message().contains("is not a keys file (.keys)."));
        button(BUTTON_POSITIVE);
        assertTrue(message().startsWith("3 of 3"));
        button(BUTTON_POSITIVE);
        pick(a, (android.content.Intent) null);   // a cancelled pick shows the step again
        assertTrue(message().startsWith("3 of 3"));
        button(BUTTON_NEUTRAL);
        // NEUTRAL on the keys step ends the assistant; with the base and keys missing, it lists
        // what was not found instead of starting the setup.
        assertTrue(message(), message().startsWith("Not everything was chosen")
                && message().contains("○ Base game (0100…6E000): not found")
                && message().contains("○ Keys: no prod.keys found"));
    }

    @Test public void theFolderScanFindsAddOnsInPackagesArchivesAndByTheTool() throws Exception {
        LauncherActivity a = launcher();
        File dir = new File(storage, "Switch");
        write(new File(dir, "prod.keys"), "keys");
        write(new File(dir, "Ken [01006A800016F00A].nsp"), "x");
        write(new File(dir, "nested/mystery.xci"), "header 01006A800016F014 more");
        zip(new File(dir, "pack.zip"), "Hero [01006A800016F00C].nsp", "x", "readme.txt", "x",
                "Super Smash Bros Ultimate [01006A800016E000].xci", "x");
        write(new File(dir, "Steve [01006A800016F010].nsz"), "x");
        click(a, "Import a folder");
        // The scan covers the folder, its subfolder and the zip inside it.
        pick(a, tree(dir));
        // The scan runs in the background, so the test waits for its dialog.
        until(() -> dialog() != null && message().contains("add-on contents found"));
        String msg = message();
        assertTrue(msg, msg.startsWith("3 add-on contents found"));
        // Ken is found by its file name and Hero inside pack.zip. mystery.xci, whose name has no
        // id, is found by the id in its contents and labelled with that id alone.
        assertTrue(msg, msg.contains("• Ken\n• Hero\n• add-on content 01006A800016F014\n"));
        // Unusable files are listed with a reason but not counted: the .nsz and, on the next line,
        // the base game packed in the zip.
        assertTrue(msg, msg.contains("◐ Steve [01006A800016F010].nsz: compressed"));
        assertTrue(msg, msg.contains("◐ Super Smash Bros Ultimate [01006A800016E000].xci is inside pack.zip: unpack it to use it"));
        assertTrue(msg, msg.contains("3 of them are new."));
        button(BUTTON_POSITIVE);
        // The keys are the indexes 0x00A = 10 for Ken, 0x00C = 12 for Hero and 0x014 = 20 for
        // mystery.xci.
        assertEquals("[10, 12, 20]", SwitchFiles.readDlcList(GameSetup.dlcFile(a.game())).keySet().toString());
        assertTrue(screen(a).contains("3 add-on contents added (3 in all)."));
    }

    /**
     * Builds a Found in dir with a keys file, BASE as its only base, and one file per update name.
     * Each update file's contents are its name up to the first '[', so "good 13.0.4
     * [01006A800016E800].nsp" holds "good 13.0.4 ".
     */
    private static GameSetup.Found found(File dir, String... updates) throws IOException {
        GameSetup.Found f = new GameSetup.Found();
        f.prodKeys = write(new File(dir, "prod.keys"), "k");
        f.bases.add(write(new File(dir, BASE), "base"));
        for (String u : updates) f.updates.add(write(new File(dir, u), u.substring(0, u.indexOf('['))));
        return f;
    }

    /**
     * A Progress that drops every report.
     */
    private static final GameSetup.Progress QUIET = new GameSetup.Progress() {
        public void status(String s) {}
        public void progress(long done, long total) {}
    };

    @Test public void setupSkipsUnknownUpdatesAndStopsWithoutKeysBaseOrUpdate() throws Exception {
        File dir = storage("rules");
        File game = new File(dir, "game");
        GameSetup.Found f = found(dir, "old 13.0.1 [01006A800016E800].nsp", "good 13.0.4 [01006A800016E800].nsp");
        // Of the two updates, the unknown 13.0.1 is skipped, and setup returns the 13.0.4 it used.
        assertEquals("13.0.4", GameSetup.setup(RuntimeEnvironment.getApplication(), f, game, QUIET));
        f = found(dir, "old 13.0.1 [01006A800016E800].nsp");
        try {
            GameSetup.setup(RuntimeEnvironment.getApplication(), f, game, QUIET);
            fail();
        } catch (IOException e) {
            assertEquals("no update of a version this port runs (13.0.4 or 13.0.5)\n"
                    + "old 13.0.1 [01006A800016E800].nsp: a build this tool does not know", e.getMessage());
        }
        // After the refused setup there is no binaries/.import in the game folder.
        assertFalse(new File(game, "binaries/.import").exists());
        // The keys check comes first: this Found still has a base but only the unknown update, and
        // the keys message wins.
        f.prodKeys = null;
        assertStops(f, game, "no prod.keys: put your keys file into the folder");
        // Keys and base are present, but there are no updates at all.
        f = found(dir);
        assertStops(f, game, "the base game and its update 13.0.4 / 13.0.5 are both needed");
        f = found(dir, "good 13.0.4 [01006A800016E800].nsp");
        // An update without a base gives the same message.
        f.bases.clear();
        assertStops(f, game, "the base game and its update 13.0.4 / 13.0.5 are both needed");
        f = found(dir, "good 13.0.4 [01006A800016E800].nsp");
        // The keys file is still named but is gone, so the message carries its path.
        Files.delete(f.prodKeys.toPath());
        assertStops(f, game, "cannot read the keys file " + f.prodKeys);
    }

    /**
     * Expects setup to throw an IOException with exactly this message.
     */
    private static void assertStops(GameSetup.Found f, File game, String why) {
        try {
            GameSetup.setup(RuntimeEnvironment.getApplication(), f, game, QUIET);
            fail();
        } catch (IOException e) {
            assertEquals(why, e.getMessage());
        }
    }
}
