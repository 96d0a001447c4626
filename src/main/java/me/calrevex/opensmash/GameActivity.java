package me.calrevex.opensmash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * The game screen, in the ":game" process: the game's surface, with {@link TouchControls} over it
 * when asked for. The game runtime gets the surface, the game folder, the library folder and the
 * NAME=VALUE settings that {@link LauncherActivity} passes on.
 */
public class GameActivity extends Activity implements SurfaceHolder.Callback {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        System.loadLibrary("game");
        FrameLayout root = new FrameLayout(this);
        SurfaceView surface = new SurfaceView(this);
        surface.getHolder().addCallback(this);
        root.addView(surface);
        if (getIntent().getBooleanExtra("touch", false)) root.addView(new TouchControls(this));
        setContentView(root);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Intent i = getIntent();
        ArrayList<String> env = i.getStringArrayListExtra("env");
        nativeStart(holder.getSurface(), i.getStringExtra("game"), i.getStringExtra("libdir"),
                env == null ? new String[0] : env.toArray(new String[0]));
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}

    private static native void nativeStart(Surface surface, String game, String libDir, String[] env);

    static native void nativeTouchPad(int buttons, float lx, float ly, float rx, float ry);
}
