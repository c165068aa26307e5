/*
 * Hosts the Capacitor bridge, with the app's four plugins registered before super.onCreate so the
 * bridge it builds includes them. Keeps the system-bar icon colour in step with lightUi, writes
 * uncaught-exception traces to crash.txt, and builds picture-in-picture params from
 * ZappaPlayerPlugin.pipAllowed. PiP and night-mode changes are passed to
 * ZappaPlayerPlugin.instance when it is set.
 */
package com.welvalix.zappa;

import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/** Actividad principal: la web de Zappa en el puente de Capacitor y sus plugins nativos. */
public class MainActivity extends BridgeActivity {

    // La web indica si su interfaz es clara (iconos oscuros en las barras del sistema).
    static boolean lightUi = false;
    /**
     * Night-mode bits last seen, so only real night/day switches are reported.
     */
    private int night;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ZappaPlayerPlugin.class);
        registerPlugin(ZappaCastPlugin.class);
        registerPlugin(ZappaDlnaPlugin.class);
        registerPlugin(ZappaHttpPlugin.class);
        super.onCreate(savedInstanceState);
        // Taken after super.onCreate as the baseline that onConfigurationChanged compares against.
        night = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        installCrashHandler(new File(getFilesDir(), "crash.txt"));
        // Applies the current lightUi to this new window.
        applyBarsSafe();
    }

    // Guarda la traza del cierre inesperado en crash.txt (lo lee lastCrash) y sigue con el
    // manejador anterior.
    private static volatile File crashFile;
    private static void installCrashHandler(File file) {
        // Only the first call installs the handler; later calls, e.g. after the activity is
        // recreated, just point it at the new file, so handlers never chain onto each other.
        boolean installed = crashFile != null;
        crashFile = file;
        if (installed) return;
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // Overwrites any earlier trace. Write errors are swallowed so the previous handler
            // still runs.
            try (FileOutputStream f = new FileOutputStream(crashFile)) {
                StringWriter w = new StringWriter();
                e.printStackTrace(new PrintWriter(w));
                f.write(w.toString().getBytes("UTF-8"));
            } catch (Throwable ignored) {}
            if (prev != null) prev.uncaughtException(t, e);
        });
    }

    static boolean systemDark(Context c) {
        // Only NIGHT_YES counts as dark; NO or undefined is light.
        return (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    // Iconos de las barras oscuros sobre interfaz clara y claros sobre oscura.
    void applyBarsSafe() {
        // Any error is swallowed, so bar updates never throw to callers.
        try {
            WindowInsetsControllerCompat c =
                    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            c.setAppearanceLightStatusBars(lightUi);
            c.setAppearanceLightNavigationBars(lightUi);
        } catch (Throwable ignored) {}
    }

    private PictureInPictureParams pipParams() {
        PictureInPictureParams.Builder b = new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(16, 9));
        // Auto-enter exists only from Android 12 (S); earlier versions just get the aspect ratio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            b.setAutoEnterEnabled(ZappaPlayerPlugin.pipAllowed);
        return b.build();
    }

    void updatePip() {
        // PiP params exist from Android 8 (O); below that this does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try { setPictureInPictureParams(pipParams()); } catch (Throwable ignored) {}
    }

    boolean enterPip() {
        // False when PiP is disallowed, below O, or when the system refuses or throws.
        if (!ZappaPlayerPlugin.pipAllowed || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        try { return enterPictureInPictureMode(pipParams()); } catch (Throwable t) { return false; }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean on, Configuration newConfig) {
        super.onPictureInPictureModeChanged(on, newConfig);
        if (ZappaPlayerPlugin.instance != null) ZappaPlayerPlugin.instance.pipChanged(on);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int n = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // A change that keeps the same night bits, such as a rotation, is ignored.
        if (n == night) return;
        night = n;
        if (ZappaPlayerPlugin.instance != null) ZappaPlayerPlugin.instance.sysThemeChanged(systemDark(this));
    }
}
