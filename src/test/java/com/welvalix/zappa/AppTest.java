/*
 * Starts MainActivity through Host and drives it as the web page would. data posts a call and
 * asserts success, error asserts failure and returns the message, and until reads a listener's
 * events until one passes a check. The tests check that the four plugins load, that sysTheme
 * follows night mode and setUiTheme sets the bar icons, that lastCrash hands out a trace once, and
 * that PiP is refused when disallowed and reports a pip event when entered.
 */
package com.welvalix.zappa;

import static org.junit.Assert.*;

import android.content.res.Configuration;

import androidx.core.view.WindowCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Waits up to 10 s for this call's reply; none arriving gives null, which fails the assertion.
     */
    static JSONObject data(Host h, String plugin, String method, JSONObject options) throws Exception {
        JSONObject r = h.await(h.post(plugin, method, options), 10000);
        assertTrue(String.valueOf(r), r != null && r.getBoolean("success"));
        return r.optJSONObject("data");
    }

    static String error(Host h, String plugin, String method, JSONObject options) throws Exception {
        JSONObject r = h.await(h.post(plugin, method, options), 20000);
        assertFalse(String.valueOf(r), r.getBoolean("success"));
        // The text the plugin rejected the call with.
        return r.getJSONObject("error").getString("message");
    }

    /** The next message for id (a listener's events) that passes the check, or fails. */
    static JSONObject until(Host h, String id, java.util.function.Predicate<JSONObject> check) throws Exception {
        // Each await waits up to 20 s; events that fail the check are consumed and dropped.
        for (JSONObject m; (m = h.await(id, 20000)) != null; )
            if (check.test(m.getJSONObject("data"))) return m.getJSONObject("data");
        throw new AssertionError("no llegó");
    }

    @Test public void startsWithThePluginsAndAnswersThePage() throws Exception {
        Host h = new Host();
        for (String p : new String[]{"ZappaPlayer", "ZappaCast", "ZappaDlna", "ZappaHttp"})
            assertNotNull(p, h.activity.getBridge().getPlugin(p));
        // The default configuration isn't night, so the page is told light.
        assertFalse(data(h, "ZappaPlayer", "sysTheme", null).getBoolean("dark"));
    }

    @Test @Config(qualifiers = "night")
    public void themesFollowTheSystemAndThePage() throws Exception {
        Host h = new Host();
        assertTrue(data(h, "ZappaPlayer", "sysTheme", null).getBoolean("dark"));
        String ev = h.listen("ZappaPlayer", "sysTheme");
        Configuration c = new Configuration(h.activity.getResources().getConfiguration());
        // Clears the night bits and sets NO, so the stored night value differs and a sysTheme
        // event fires.
        c.uiMode = (c.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_NO;
        h.controller.configurationChange(c);
        assertFalse(h.await(ev, 5000).getJSONObject("data").getBoolean("dark"));

        data(h, "ZappaPlayer", "setUiTheme", new JSONObject().put("light", true));
        // setUiTheme stores its flag in the static MainActivity.lightUi and reapplies the bar
        // colours.
        assertTrue(MainActivity.lightUi);
        assertTrue(WindowCompat.getInsetsController(h.activity.getWindow(),
                h.activity.getWindow().getDecorView()).isAppearanceLightStatusBars());
        data(h, "ZappaPlayer", "setUiTheme", new JSONObject().put("light", false));
        assertFalse(MainActivity.lightUi);
    }

    @Test public void crashIsReportedOnce() throws Exception {
        Host h = new Host();
        // Calls the handler MainActivity installed directly, so crash.txt is written while the
        // test keeps running.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("roto"));
        assertTrue(data(h, "ZappaPlayer", "lastCrash", null).getString("text")
                .contains("IllegalStateException: roto"));
        // The second call has no text: the first lastCrash consumed the saved trace.
        assertFalse(data(h, "ZappaPlayer", "lastCrash", null).has("text"));
    }

    @Test public void pictureInPicture() throws Exception {
        Host h = new Host();
        data(h, "ZappaPlayer", "setPip", new JSONObject().put("allowed", false));
        // With PiP disallowed, enterPip is rejected with a message.
        assertTrue(error(h, "ZappaPlayer", "enterPip", null).startsWith("Tu móvil no permite"));
        data(h, "ZappaPlayer", "setPip", new JSONObject().put("allowed", true));
        String ev = h.listen("ZappaPlayer", "pip");
        data(h, "ZappaPlayer", "enterPip", null);
        assertTrue(h.activity.isInPictureInPictureMode());
        // Called by hand so the pip event reaches the listener.
        h.activity.onPictureInPictureModeChanged(true, h.activity.getResources().getConfiguration());
        assertTrue(h.await(ev, 5000).getJSONObject("data").getBoolean("on"));
    }
}
