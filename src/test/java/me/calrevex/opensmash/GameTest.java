/*
 * Tests the way from the launcher's Play button to the game screen and the native runtime. Play
 * lists what is missing, stops when the library copy fails, and otherwise starts GameActivity with
 * the game folder, the library folder, the touch flag and the NAME=VALUE settings. startGame acts
 * as the window system by calling the surface callbacks with a proxy holder, so GameActivity
 * starts the runtime. The runtime's start and touch lines are read back from its log, through the
 * launcher's log dialog or from the log file.
 */
package me.calrevex.opensmash;

import static me.calrevex.opensmash.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /** A game folder that is set up, with the Android build of the game's libraries. */
    static LauncherActivity readyLauncher() throws Exception {
        LauncherActivity a = launcher();
        // gameData writes the set-up files; the 4096-byte ARM library in work/ is what Play copies
        // into the app.
        write(new File(gameData(a.game()), "work/ssbu_game_eh_o1.dll"), arm64Elf(4096));
        return a;
    }

    @Test public void playListsWhatIsMissing() {
        LauncherActivity a = launcher();
        click(a, "▶  Play");
        String msg = message();
        assertTrue(msg.startsWith("Not ready yet"));
        assertTrue(msg.contains("• Game data : not set up yet"));
        assertTrue(msg.contains("• Game libraries: not imported yet"));
        // Nothing was started, because Play only shows the message while parts are missing.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void playCopiesChangedLibrariesThenStartsTheGameWithTheSettings() throws Exception {
        LauncherActivity a = readyLauncher();
        ((CheckBox) find(a.getWindow().getDecorView(), "Show the frame rate")).setChecked(true);
        // Selection 2 of the first spinner and selection 3 of the second turn into
        // SSBU_VK_SCALE=0.6667 and SSBU_ASPECT=wide below.
        LauncherTest.spinners(a)[0].setSelection(2);
        LauncherTest.spinners(a)[1].setSelection(3);
        // The comment line and the line without '=' are dropped; only SSBU_VK_MISSING=warn reaches
        // the settings.
        all(a.getWindow().getDecorView(), EditText.class).get(0).setText("# a note\nSSBU_VK_MISSING=warn\nno value");
        // A file inside gamelib/ssbu_game_eh_o1.dll makes that name a non-empty folder, so the
        // copy's rename onto it fails and Play stops.
        File blocker = write(new File(a.getFilesDir(), "gamelib/ssbu_game_eh_o1.dll/x"), "x");
        click(a, "▶  Play");
        until(() -> screen(a).contains("copy failed: cannot rename"));
        assertNull(shadowOf(a).getNextStartedActivity());
        // Removing the file and then its folder clears the way for the second Play.
        blocker.delete();
        blocker.getParentFile().delete();
        click(a, "▶  Play");
        // The start comes after the background copy, so the test waits for it.
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(new ComponentName(a, GameActivity.class), i.getComponent());
        assertEquals(a.game().getAbsolutePath(), i.getStringExtra("game"));
        // The library folder passed on holds the copied 4096-byte library.
        assertEquals(4096, new File(i.getStringExtra("libdir"), "ssbu_game_eh_o1.dll").length());
        assertTrue(i.getBooleanExtra("touch", false));
        // touch_mode defaults to 0 when no mode was chosen.
        assertEquals(0, i.getIntExtra("touch_mode", -1));
        ArrayList<String> env = i.getStringArrayListExtra("env");
        assertEquals("SSBU_VK_SCALE=0.6667", env.get(0));
        assertEquals("SSBU_ASPECT=wide", env.get(1));
        assertEquals("SSBU_FPS=1", env.get(2));
        assertEquals("SSBU_VK_MISSING=warn", env.get(3));
        assertTrue(env.get(4).startsWith("SSBU_LOCALE="));
        // Seven entries: the four checked above, the locale and two more that are not checked
        // here.
        assertEquals(7, env.size());
    }

    /**
     * Builds a Play intent by hand, with touch_mode 1 and two settings, to start the game screen
     * without the launcher.
     */
    static Intent play(File game, File libs, boolean touch) {
        ArrayList<String> env = new ArrayList<>();
        env.add("SSBU_FPS=1");
        env.add("SSBU_ASPECT=wide");
        return new Intent().putExtra("game", game.getPath()).putExtra("libdir", libs.getPath())
                .putExtra("touch", touch).putExtra("touch_mode", 1).putStringArrayListExtra("env", env);
    }

    static GameActivity startGame(Intent i) {
        GameActivity g = Robolectric.buildActivity(GameActivity.class, i).setup().get();
        // The first SurfaceView is the game's surface, under which the shadow keeps the callbacks
        // onCreate added.
        SurfaceView surface = all(g.getWindow().getDecorView(), SurfaceView.class).get(0);
        // The window system's part: the holder of the surface it made for the view.
        Surface made = new Surface(new SurfaceTexture(1));
        // The proxy answers getSurface with the made surface and null for every other method;
        // surfaceCreated calls only getSurface.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] { SurfaceHolder.class }, (p, m, args) -> m.getName().equals("getSurface") ? made : null);
        // Calling each callback runs GameActivity.surfaceCreated, which passes the surface and the
        // extras to nativeStart.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(holder);
        return g;
    }

    @Test public void theGameScreenHandsTheRuntimeTheSurfaceFoldersAndSettings() throws Exception {
        LauncherActivity a = readyLauncher();
        File libs = new File(a.getFilesDir(), "gamelib");
        // One 64-byte library in gamelib gives "dlls=1" in the runtime's start line.
        write(new File(libs, "ssbu_game_eh_o1.dll"), arm64Elf(64));
        GameActivity g = startGame(play(a.game(), libs, false));
        // With touch false, onCreate adds no TouchControls.
        assertTrue(all(g.getWindow().getDecorView(), TouchControls.class).isEmpty());
        assertEquals("me.calrevex.opensmash:game",
                a.getPackageManager().getActivityInfo(new ComponentName(a, GameActivity.class), 0).processName);
        click(a, "Show the last game log");
        String log = screen(dialog());
        assertTrue(log, log.contains("start game=" + a.game() + " libdir=" + libs + " dlls=1 surface=yes"));
        // The settings appear in the log in the order of the env list.
        assertTrue(log, log.contains(" SSBU_FPS=1 SSBU_ASPECT=wide"));
    }

    private static boolean touch(TouchControls t, int action, float x, float y) {
        // A one-pointer event at time now with the touchscreen source; the result tells whether
        // the controls took it.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        return t.dispatchTouchEvent(e);
    }

    @Test public void touchControlsReachTheRuntimeAndTheToggleHidesThem() throws Exception {
        File game = new File(storage("touch"), "OpenSmash");
        File log = new File(game, "work/ssbu_android_log.txt");
        // Creates work/ so the runtime can write its log there.
        log.getParentFile().mkdirs();
        GameActivity g = startGame(play(game, new File(game, "libs"), true));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                g.getPackageManager().getActivityInfo(new ComponentName(g, GameActivity.class), 0).screenOrientation);
        TouchControls t = all(g.getWindow().getDecorView(), TouchControls.class).get(0);
        // Button and stick positions are in dp, so they are scaled by density and measured from
        // the right and bottom edges.
        float d = g.getResources().getDisplayMetrics().density;
        int w = t.getWidth(), h = t.getHeight();
        assertTrue(touch(t, MotionEvent.ACTION_DOWN, w - 58 * d, h - 120 * d));     // A
        assertTrue(touch(t, MotionEvent.ACTION_UP, w - 58 * d, h - 120 * d));
        assertTrue(touch(t, MotionEvent.ACTION_DOWN, 40 * d, h * 0.6f));           // left stick
        assertTrue(touch(t, MotionEvent.ACTION_MOVE, 70 * d, h * 0.6f));
        assertTrue(touch(t, MotionEvent.ACTION_UP, 70 * d, h * 0.6f));
        String lines = LauncherActivity.readText(log, 1 << 16);
        // Pressing A gives buttons 0x000002 and releasing it gives 0x000000, one line each.
        assertTrue(lines, lines.contains("touch buttons=0x000002 left=0.00,0.00 right=0.00,0.00\n"
                + "touch buttons=0x000000 left=0.00,0.00"));
        // A move 30 dp to the right of where the left stick went down reads 0.50 on its x axis.
        assertTrue(lines, lines.contains("touch buttons=0x000000 left=0.50,0.00 right=0.00,0.00\n"));
        // A tap 34 dp below the top centre hits the toggle and hides the controls.
        assertTrue(touch(t, MotionEvent.ACTION_DOWN, w / 2f, 34 * d));             // the toggle
        assertFalse(touch(t, MotionEvent.ACTION_DOWN, w - 58 * d, h - 120 * d));
        // Once hidden, the controls take no touch and send nothing, so the log stays the same.
        assertEquals(lines, LauncherActivity.readText(log, 1 << 16));
    }
}
