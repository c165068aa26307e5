/*
 * Tests the ZappaDlna plugin against FakeTv, which answers SSDP on loopback and records the SOAP
 * actions and media bytes it receives, with a Web server as the media source. The tests cover
 * discovery, direct playback, relaying live HLS as a single TS stream, stopping, and the error
 * texts the plugin returns.
 */
package com.welvalix.zappa;

import static com.welvalix.zappa.AppTest.*;
import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import tv.FakeTv;

@RunWith(RobolectricTestRunner.class)
public class DlnaTest {

    /**
     * Reads a test media file from the classpath, the same files Web serves under /media/.
     */
    static byte[] media(String name) throws Exception {
        return Web.class.getResourceAsStream("/media/" + name).readAllBytes();
    }

    @Test public void discoversTheTvOnceAndPlaysDirect() throws Exception {
        try (FakeTv tv = new FakeTv("Salón", 0); Web web = new Web()) {
            Host h = new Host();
            JSONArray devices = data(h, "ZappaDlna", "discover", new JSONObject().put("timeout", 1500)).getJSONArray("devices");
            // FakeTv answers AVTransport and MediaRenderer searches with two LOCATION URLs for one
            // description, yet exactly one device is expected.
            assertEquals(1, devices.length());
            JSONObject d = devices.getJSONObject(0);
            assertEquals("Salón", d.getString("name"));
            assertEquals("Fake & Co", d.getString("maker"));
            assertEquals("TV-1", d.getString("model"));
            // The control URL is avt/ctl resolved against the description URL.
            assertEquals(tv.location().replace("desc.xml", "avt/ctl"), d.getString("control"));

            // With direct true, the TV gets the source URL itself and no relay is used.
            JSONObject r = data(h, "ZappaDlna", "play", new JSONObject().put("control", d.getString("control"))
                    .put("url", web.url("/media/clip.mp4")).put("direct", true));
            assertEquals("PLAYING", r.getString("state"));
            assertFalse(r.getBoolean("relay"));
            assertEquals(web.url("/media/clip.mp4"), tv.uri());
        }
    }

    @Test public void relaysLiveHlsAsOneStreamAndStops() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        try (FakeTv tv = new FakeTv("Salón", 0); Web web = new Web()) {
            web.route("/hls/master.m3u8", ex -> Web.send(ex, 200, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nv.m3u8\n"));
            // The first read of the variant is a live window of s0 and s1. Later reads slide to s1
            // and s2 and end the list, so s1 appears in both.
            web.route("/hls/v.m3u8", ex -> Web.send(ex, 200, reads.incrementAndGet() == 1
                    ? "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:1,\n/media/s0.ts\n#EXTINF:1,\n/media/s1.ts\n"
                    : "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:1\n#EXTINF:1,\n/media/s1.ts\n#EXTINF:1,\n/media/s2.ts\n#EXT-X-ENDLIST\n"));
            Host h = new Host();
            String ctl = tv.location().replace("desc.xml", "avt/ctl");
            JSONObject r = data(h, "ZappaDlna", "play", new JSONObject().put("control", ctl)
                    .put("url", web.url("/hls/master.m3u8")).put("live", true));
            assertTrue(r.getBoolean("relay"));
            assertTrue(r.getBoolean("asked"));
            // The TV is handed a loopback URL under /z/ ending in .ts instead of the playlist.
            assertTrue(tv.uri().matches("http://127\\.0\\.0\\.1:\\d+/z/\\w+\\.ts"));
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (String s : new String[]{"s0.ts", "s1.ts", "s2.ts"}) all.write(media(s));
            // Waits up to about 3 s for the bytes, then requires s0, s1 and s2 exactly once each
            // and in order, so the overlapping s1 must not repeat.
            for (int i = 0; i < 300 && tv.received().length < all.size(); i++) Thread.sleep(10);
            assertArrayEquals(all.toByteArray(), tv.received());

            data(h, "ZappaDlna", "stop", new JSONObject().put("control", ctl));
            assertEquals("Stop", tv.actions.get(tv.actions.size() - 1));
            // After stop, the relay URL answers 404.
            assertEquals(404, ((HttpURLConnection) new URL(tv.uri()).openConnection()).getResponseCode());
        }
    }

    @Test public void saysWhyItFails() throws Exception {
        try (FakeTv tv = new FakeTv("Salón", 0); Web web = new Web()) {
            Host h = new Host();
            String ctl = tv.location().replace("desc.xml", "avt/ctl");
            assertEquals("Faltan datos", error(h, "ZappaDlna", "play", new JSONObject().put("url", "http://127.0.0.1/x")));
            // Without direct, a 404 from the source is reported as the channel not responding.
            assertEquals("El canal no responde: HTTP 404", error(h, "ZappaDlna", "play",
                    new JSONObject().put("control", ctl).put("url", web.url("/media/no.mp4"))));
            // FakeTv answers SetAVTransportURI with a 500 UPnP fault carrying this description,
            // and the message must quote it after the status.
            tv.failAction = "SetAVTransportURI";
            tv.failDescription = "Transition not available";
            assertEquals("La TV respondió 500 · Transition not available", error(h, "ZappaDlna", "play",
                    new JSONObject().put("control", ctl).put("url", web.url("/media/clip.mp4")).put("direct", true)));
        }
    }
}
