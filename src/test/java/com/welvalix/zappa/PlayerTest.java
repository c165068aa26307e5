/*
 * Tests the ZappaPlayer plugin, which plays media in a Media3 PlayerView at index 0 of the
 * WebView's parent and reports status, tracks and error events to the page. Each test calls plugin
 * methods through data or error, subscribes with h.listen and waits on events with until. A Web
 * server supplies HLS playlists and clip.mp4. Other tests cover layout, device settings, outgoing
 * intents, the device fingerprint and how auto.json is written.
 */
package com.welvalix.zappa;

import static com.welvalix.zappa.AppTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    static JSONObject url(String u) throws Exception { return new JSONObject().put("url", u); }

    static PlayerView view(Host h) {
        // Looks the view up on every call, because a play with different settings can put a new
        // view at that index.
        return (PlayerView) ((ViewGroup) h.activity.getBridge().getWebView().getParent()).getChildAt(0);
    }

    @Test public void playsLiveHlsAndAFileWithPauseSeekAndBufferModes() throws Exception {
        try (Web web = new Web()) {
            // The variant has no EXT-X-ENDLIST, so the stream counts as live and reports duration
            // -1.
            web.route("/hls/master.m3u8", ex -> Web.send(ex, 200,
                    "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=20000,CODECS=\"mp4a.40.2\"\nv.m3u8\n"));
            web.route("/hls/v.m3u8", ex -> Web.send(ex, 200, "#EXTM3U\n#EXT-X-TARGETDURATION:2\n"
                    + "#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2.048,\n/media/s0.ts\n#EXTINF:1.984,\n/media/s1.ts\n"));
            Host h = new Host();
            String st = h.listen("ZappaPlayer", "status"), tr = h.listen("ZappaPlayer", "tracks");
            data(h, "ZappaPlayer", "play", url(web.url("/hls/master.m3u8")));
            // The first status after play says buffering. Only a later status comes with playing
            // true and state ready.
            assertEquals("buffering", h.await(st, 5000).getJSONObject("data").getString("state"));
            JSONObject s = until(h, st, o -> o.optBoolean("playing"));
            assertEquals("ready", s.getString("state"));
            assertEquals(-1, s.getLong("duration"));
            assertTrue(s.getBoolean("live"));
            assertEquals(View.VISIBLE, view(h).getVisibility());

            PlayerView first = view(h);
            // Playing with buffer fast builds a new PlayerView and detaches the old one.
            data(h, "ZappaPlayer", "play", url(web.url("/media/clip.mp4")).put("buffer", "fast"));
            assertNotSame(first, view(h));
            assertNull(first.getParent());
            s = until(h, st, o -> o.optBoolean("playing") && !o.optBoolean("live"));
            // clip.mp4 lasts 3000 ms and carries two audio tracks.
            assertEquals(3000, s.getLong("duration"));
            until(h, tr, o -> o.optJSONArray("audio").length() == 2);
            data(h, "ZappaPlayer", "pause", null);
            until(h, st, o -> !o.optBoolean("playing"));
            data(h, "ZappaPlayer", "seek", new JSONObject().put("ms", 2000));
            data(h, "ZappaPlayer", "resume", null);
            until(h, st, o -> o.optBoolean("playing") && o.optLong("position") >= 2000);
            data(h, "ZappaPlayer", "stop", null);
            // stop hides the view rather than removing it.
            assertEquals(View.GONE, view(h).getVisibility());
        }
    }

    /**
     * Starts clip.mp4 with picture-in-picture allowed or not, enters PiP when allowed, then pauses
     * through h.controller. until returns at the first status where playback has stopped or the
     * position has passed 1000 ms. Its playing flag must equal pip: paused on leaving without PiP,
     * still playing in PiP.
     */
    static void leave(boolean pip) throws Exception {
        try (Web web = new Web()) {
            Host h = new Host();
            String st = h.listen("ZappaPlayer", "status");
            data(h, "ZappaPlayer", "setPip", new JSONObject().put("allowed", pip));
            data(h, "ZappaPlayer", "play", url(web.url("/media/clip.mp4")));
            until(h, st, o -> o.optBoolean("playing"));
            if (pip) data(h, "ZappaPlayer", "enterPip", null);
            h.controller.pause();
            assertEquals(pip, until(h, st, o -> !o.optBoolean("playing") || o.optLong("position") > 1000).getBoolean("playing"));
        }
    }

    @Test public void pausesOnLeaving() throws Exception { leave(false); }

    @Test public void keepsPlayingInPip() throws Exception { leave(true); }

    @Test public void errorsSayWhatTheServerAnswered() throws Exception {
        try (Web web = new Web()) {
            web.route("/403/", ex -> Web.send(ex, 403, "no"));
            Host h = new Host();
            String er = h.listen("ZappaPlayer", "error");
            // A missing url fails at once. The later cases arrive as error events, each giving the
            // HTTP status or a connection failure with a short reason.
            assertEquals("URL no válida", error(h, "ZappaPlayer", "play", null));
            data(h, "ZappaPlayer", "play", url(web.url("/media/no.mp4")));
            assertEquals("HTTP 404 · no existe", h.await(er, 20000).getJSONObject("data").getString("message"));
            data(h, "ZappaPlayer", "play", url(web.url("/403/a.m3u8")));
            assertEquals("HTTP 403 · acceso denegado", h.await(er, 20000).getJSONObject("data").getString("message"));
            // No server is expected on this loopback port.
            data(h, "ZappaPlayer", "play", url("http://127.0.0.1:9/a.ts"));
            assertEquals("sin conexión con el servidor", h.await(er, 20000).getJSONObject("data").getString("message"));
        }
    }

    @Test public void placesAndShapesTheVideo() throws Exception {
        Host h = new Host();
        // A rect with full false sets the view's width and its y offset from the given numbers.
        data(h, "ZappaPlayer", "setRect", new JSONObject().put("full", false).put("x", 10).put("y", 20).put("w", 160).put("h", 90));
        PlayerView v = view(h);
        assertEquals(160, v.getLayoutParams().width);
        assertEquals(20f, v.getY(), 0);
        // A zero width makes the view fill the parent's width.
        data(h, "ZappaPlayer", "setRect", new JSONObject().put("full", false).put("w", 0).put("h", 90));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, v.getLayoutParams().width);

        data(h, "ZappaPlayer", "setAspect", new JSONObject().put("mode", "16:9"));
        View p = (View) v.getParent();
        // For 16:9 the height is the parent width divided by 16/9, rounded, and the view is
        // centred vertically. For example, a parent 320 wide and 480 high gives height 180 and y
        // 150.
        int w = p.getWidth(), ht = (int) Math.round(w / (16 / 9.0));
        assertEquals(ht, v.getLayoutParams().height);
        assertEquals((p.getHeight() - ht) / 2f, v.getY(), 0);
        // z150 zooms to 150% by scaling the view. Switching to the zoom resize mode resets the
        // scale to 1.
        data(h, "ZappaPlayer", "setAspect", new JSONObject().put("mode", "z150"));
        assertEquals(1.5f, v.getScaleX(), 0);
        data(h, "ZappaPlayer", "setAspect", new JSONObject().put("mode", "zoom"));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, v.getResizeMode());
        assertEquals(1f, v.getScaleX(), 0);
        data(h, "ZappaPlayer", "setAspect", new JSONObject().put("mode", "fill"));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, v.getResizeMode());
        data(h, "ZappaPlayer", "setAspect", new JSONObject().put("mode", "fit"));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, v.getResizeMode());
    }

    @Test public void picksAudioAndSubtitleTracks() throws Exception {
        try (Web web = new Web()) {
            Host h = new Host();
            String tr = h.listen("ZappaPlayer", "tracks");
            data(h, "ZappaPlayer", "play", url(web.url("/media/clip.mp4")));
            until(h, tr, o -> o.optJSONArray("audio").length() == 2);
            // The tracks call returns audio and text arrays whose entries have id, lang and
            // selected, plus a textOn flag.
            JSONObject t = data(h, "ZappaPlayer", "tracks", null);
            JSONArray a = t.getJSONArray("audio");
            assertEquals("es", a.getJSONObject(0).getString("lang"));
            assertTrue(a.getJSONObject(0).getBoolean("selected"));
            String en = a.getJSONObject(1).getString("id"), sub = t.getJSONArray("text").getJSONObject(0).getString("id");
            // Track ids are two integers joined by a colon.
            assertTrue(en.matches("\\d+:\\d+"));
            data(h, "ZappaPlayer", "setTrack", new JSONObject().put("type", "audio").put("id", en));
            until(h, tr, o -> o.optJSONArray("audio").optJSONObject(1).optBoolean("selected"));
            data(h, "ZappaPlayer", "setTrack", new JSONObject().put("type", "text").put("id", sub));
            until(h, tr, o -> o.optBoolean("textOn"));
            data(h, "ZappaPlayer", "setTrack", new JSONObject().put("type", "text").put("id", "off"));
            until(h, tr, o -> !o.optBoolean("textOn"));
            // A call with no type and an unknown id fails with Pista no disponible.
            assertEquals("Pista no disponible", error(h, "ZappaPlayer", "setTrack", new JSONObject().put("id", "9:0")));
        }
    }

    @Test public void deviceControls() throws Exception {
        Host h = new Host();
        // Volume is clamped to 0..1, so 3 gives 1.0 and -1 gives 0.0.
        assertEquals(1.0, data(h, "ZappaPlayer", "volume", new JSONObject().put("value", 3)).getDouble("value"), 0);
        assertEquals(0.0, data(h, "ZappaPlayer", "volume", new JSONObject().put("value", -1)).getDouble("value"), 0);
        Settings.System.putInt(h.activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        // Without a value, brightness reads the system setting on its 0..255 scale: 51 / 255 =
        // 0.2.
        assertEquals(0.2, data(h, "ZappaPlayer", "brightness", null).getDouble("value"), 0.001);
        // A value of 0 is raised to 0.02 and written to the window's screenBrightness.
        assertEquals(0.02, data(h, "ZappaPlayer", "brightness", new JSONObject().put("value", 0)).getDouble("value"), 0.001);
        assertEquals(0.02f, h.activity.getWindow().getAttributes().screenBrightness, 0.001);
        data(h, "ZappaPlayer", "orientation", new JSONObject().put("landscape", true));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, h.activity.getRequestedOrientation());
        data(h, "ZappaPlayer", "orientation", new JSONObject().put("landscape", false));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, h.activity.getRequestedOrientation());
    }

    @Test public void handsOffAndFingerprints() throws Exception {
        Host h = new Host();
        data(h, "ZappaPlayer", "external", url("http://127.0.0.1/a.m3u8").put("title", "Uno"));
        Intent c = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        Intent in = c.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", in.getType());
        assertEquals("Uno", in.getStringExtra("title"));
        // openUrl refuses an ftp URL and starts an activity whose data is an https URL.
        assertEquals("URL no válida", error(h, "ZappaPlayer", "openUrl", url("ftp://x")));
        data(h, "ZappaPlayer", "openUrl", url("https://example.org/"));
        assertEquals("https://example.org/", shadowOf(h.activity).getNextStartedActivity().getDataString());

        String fp = data(h, "ZappaPlayer", "deviceFp", null).getString("fp");
        // The fingerprint is 32 lowercase hex digits. It stays the same across calls and changes
        // when ANDROID_ID changes.
        assertTrue(fp.matches("[0-9a-f]{32}"));
        assertEquals(fp, data(h, "ZappaPlayer", "deviceFp", null).getString("fp"));
        Settings.Secure.putString(h.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "otro");
        assertNotEquals(fp, data(h, "ZappaPlayer", "deviceFp", null).getString("fp"));
    }

    @Test public void autoDataIsWrittenWhole() throws Exception {
        Host h = new Host();
        // autoData writes the json text verbatim to auto.json and leaves no auto.json.tmp behind.
        data(h, "ZappaPlayer", "autoData", new JSONObject().put("json", "{\"ch\":[]}"));
        File dir = h.activity.getFilesDir();
        assertEquals("{\"ch\":[]}", new String(java.nio.file.Files.readAllBytes(new File(dir, "auto.json").toPath()), "UTF-8"));
        assertFalse(new File(dir, "auto.json.tmp").exists());
    }
}
