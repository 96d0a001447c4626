package me.calrevex.opensmash;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the launcher as the user would (`mvn -B test -Dtest=LauncherStart`): prints the texts
 *  on its screen and writes a picture of it to target/launcher.png. Only the host's part is done
 *  here: a storage volume under target/ and the built stand-ins as the native libraries. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2400dp-xhdpi")
public class LauncherStart {
    @Test public void start() throws Exception {
        Host.storage("start");
        LauncherActivity a = Host.launcherController().get();
        View screen = a.getWindow().getDecorView();
        Host.until(() -> !Host.texts(screen).contains("checking the Vulkan driver"));
        System.out.println(Host.texts(screen));
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/launcher.png");
    }
}
