/*
 * Drives the ZappaCast and ZappaHttp plugins through a Host bridge. Cast is expected to report
 * unavailable on this device and to fail every cast with the same reason. The download tests run
 * against a local Web server, follow progress events with h.listen and until, and check what ends
 * up in the files and cache directories.
 */
package com.welvalix.zappa;

import static com.welvalix.zappa.AppTest.*;
import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class CastHttpTest {

    @Test public void castSaysItIsNotAvailableHere() throws Exception {
        Host h = new Host();
        JSONObject s = data(h, "ZappaCast", "status", null);
        assertFalse(s.getBoolean("available"));
        assertFalse(s.getBoolean("connected"));
        JSONObject media = new JSONObject().put("url", "http://127.0.0.1/a.m3u8").put("contentType", "application/x-mpegurl");
        String first = error(h, "ZappaCast", "cast", media);
        // The message names the missing Cast support and adds, in parentheses, a one-word tag and
        // a detail. A second attempt must give identical text.
        assertTrue(first, first.matches("Chromecast no disponible en este dispositivo \\(\\w+: .+\\)"));
        assertEquals(first, error(h, "ZappaCast", "cast", media));
        data(h, "ZappaCast", "manage", null);
        data(h, "ZappaCast", "stop", null);
        // manage and stop are called while Cast is unavailable, and status must still say
        // unavailable afterwards.
        assertFalse(data(h, "ZappaCast", "status", null).getBoolean("available"));
    }

    /**
     * Posts a download and waits up to 20 s for the reply, which must be a failure. Returns its
     * error object, which holds a message and a code.
     */
    static JSONObject err(Host h, JSONObject o) throws Exception {
        JSONObject r = h.await(h.post("ZappaHttp", "download", o), 20000);
        assertFalse(r.getBoolean("success"));
        return r.getJSONObject("error");
    }

    @Test public void downloadsKeepsAndStats() throws Exception {
        try (Web web = new Web()) {
            // The relative Location media/clip.mp4 resolves against /go to /media/clip.mp4, which
            // Web serves from the test resources as 15387 bytes.
            web.route("/go", ex -> { ex.getResponseHeaders().set("Location", "media/clip.mp4"); Web.send(ex, 302, ""); });
            web.route("/empty", ex -> Web.send(ex, 200, ""));
            Host h = new Host();
            String pr = h.listen("ZappaHttp", "progress");
            // keep saves the download under that name in the files directory. The slash and the
            // space in ../mi clip.mp4 become underscores, giving .._mi_clip.mp4, so the name
            // cannot leave that directory.
            JSONObject r = data(h, "ZappaHttp", "download", new JSONObject().put("url", web.url("/go")).put("id", "a").put("keep", "../mi clip.mp4"));
            assertEquals(15387, r.getLong("size"));
            File kept = new File(h.activity.getFilesDir(), ".._mi_clip.mp4");
            assertEquals(kept.getAbsolutePath(), r.getString("path"));
            JSONObject p = until(h, pr, o -> o.optLong("loaded") == 15387);
            assertEquals(15387, p.getLong("total"));
            // stat takes the same raw name and maps it in the same way.
            JSONObject st = data(h, "ZappaHttp", "stat", new JSONObject().put("name", "../mi clip.mp4"));
            assertTrue(st.getBoolean("exists"));
            assertEquals(15387, st.getLong("size"));
            assertEquals(kept.lastModified(), st.getLong("mtime"));

            // An empty body keeps no file.
            data(h, "ZappaHttp", "download", new JSONObject().put("url", web.url("/empty")).put("keep", "vacío"));
            assertFalse(data(h, "ZappaHttp", "stat", new JSONObject().put("name", "vacío")).getBoolean("exists"));

            JSONObject e = err(h, new JSONObject().put("url", web.url("/media/no.mp4")));
            assertEquals("HTTP 404", e.getString("message"));
            assertEquals("HTTP", e.getString("code"));
            e = err(h, new JSONObject().put("url", "ftp://127.0.0.1/x"));
            assertEquals("URL no válida", e.getString("message"));
            assertEquals("BAD_URL", e.getString("code"));
        }
    }

    @Test public void cancelsAndRemovesOnlyInTheCache() throws Exception {
        try (Web web = new Web()) {
            web.route("/slow", ex -> {
                // Declares 1 MiB but sends 1 KiB every 50 ms, so the download is still running
                // when the cancel arrives. Write errors after the client drops are swallowed.
                ex.sendResponseHeaders(200, 1 << 20);
                try (OutputStream out = ex.getResponseBody()) {
                    for (int i = 0; i < 200; i++) { out.write(new byte[1024]); out.flush(); Thread.sleep(50); }
                } catch (IOException | InterruptedException ignored) {}
            });
            Host h = new Host();
            String pr = h.listen("ZappaHttp", "progress");
            String id = h.post("ZappaHttp", "download", new JSONObject().put("url", web.url("/slow")).put("id", "lento"));
            until(h, pr, o -> o.optLong("loaded") > 0);
            data(h, "ZappaHttp", "cancel", new JSONObject().put("id", "lento"));
            JSONObject r = h.await(id, 20000);
            assertEquals("CANCEL", r.getJSONObject("error").getString("code"));
            File cache = h.activity.getCacheDir();
            // A cancelled download leaves no file starting with zappa in the cache.
            assertArrayEquals(new String[0], cache.list((d, n) -> n.startsWith("zappa")));

            File inCache = new File(cache, "x.dat"), outside = new File(h.activity.getFilesDir(), "x.dat");
            assertTrue(inCache.createNewFile() && outside.createNewFile());
            data(h, "ZappaHttp", "remove", new JSONObject().put("path", inCache.getPath()));
            // This path reaches files/x.dat through cache/.., so remove must refuse it and delete
            // only inside the cache directory.
            data(h, "ZappaHttp", "remove", new JSONObject().put("path", cache.getPath() + "/../files/x.dat"));
            assertFalse(inCache.exists());
            assertTrue(outside.exists());
        }
    }
}
