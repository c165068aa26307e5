/*
 * Checks how the app's media library looks and plays from a car head unit, driven through a Media3
 * MediaBrowser that Host.car returns. Each test first writes the list JSON to auto.json in the
 * app's files directory, or sends it from the page through the ZappaPlayer plugin. It then
 * browses, searches or sets media items by id and compares the children, search results or queue
 * it gets back. Channel ids read c/<folder>/<channel index>, where the folder is fav, rec, g<group
 * index> or s:<search query>.
 */
package com.welvalix.zappa;

import static com.welvalix.zappa.AppTest.data;
import static org.junit.Assert.*;

import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaLibraryService.LibraryParams;

import com.google.common.collect.ImmutableList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CarTest {

    /**
     * Four channels in two groups. The fav array holds 9 and the Otros group holds -1; neither
     * matches a channel, so the browse assertions expect both to be left out of the listed
     * children. Names mix case and accents for the search test.
     */
    static final String LIST = "{\"ch\":["
            + "{\"n\":\"Radio Uno\",\"u\":\"http://127.0.0.1:1/uno.m3u8\",\"g\":\"Radios\"},"
            + "{\"n\":\"Canción Única\",\"u\":\"http://127.0.0.1:1/live/u/p/7\",\"g\":\"Radios\"},"
            + "{\"n\":\"La RADIO\",\"u\":\"http://127.0.0.1:1/la.mp3\",\"g\":\"Otros\"},"
            + "{\"n\":\"Radio Cine\",\"u\":\"http://127.0.0.1:1/cine.ts?x=1\",\"g\":\"Otros\"}],"
            + "\"fav\":[3,9,0],\"rec\":[2],\"groups\":[{\"n\":\"Radios\",\"c\":[0,1]},{\"n\":\"Otros\",\"c\":[2,3,-1]}]}";

    /**
     * Replaces auto.json wholesale with UTF-8 text. browsesTheList calls it after connecting, so
     * the library is expected to pick up the new file on the next request without reconnecting.
     */
    static void write(String json) throws Exception {
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "auto.json").toPath(), json.getBytes("UTF-8"));
    }

    /**
     * Flattens one page of children into "mediaId title" strings, so a whole listing is checked
     * with one assertEquals.
     */
    static List<String> ids(MediaBrowser car, String parent, int page, int size) throws Exception {
        List<String> out = new ArrayList<>();
        for (MediaItem m : Host.get(car.getChildren(parent, page, size, null)).value)
            out.add(m.mediaId + " " + m.mediaMetadata.title);
        return out;
    }

    @After public void stopCar() { Host.stopCar(); }

    /** The car's queue once it is the one wanted (or after 5 s). */
    static List<String> queue(MediaBrowser car, String... want) throws Exception {
        // Reads the queue, then waits 10 ms through Host.idle before the next read. On the 251st
        // read it returns whatever it saw, so the caller's assertEquals reports the mismatch
        // instead of hanging.
        for (int t = 0; ; t++) {
            List<String> q = new ArrayList<>();
            for (int i = 0; i < car.getMediaItemCount(); i++) q.add(car.getMediaItemAt(i).mediaId);
            if (q.equals(List.of(want)) || t == 250) return q;
            Host.idle(10);
        }
    }

    @Test public void browsesTheList() throws Exception {
        MediaBrowser car = Host.car(null);
        LibraryResult<MediaItem> root = Host.get(car.getLibraryRoot(null));
        assertTrue(root.params.extras.getBoolean("android.media.browse.SEARCH_SUPPORTED"));
        // With no auto.json, root holds one placeholder item with id empty asking to open the app
        // on the phone. A msg field in the file replaces that text.
        assertEquals(List.of("empty Abre Zappa en el móvil para cargar tu lista"), ids(car, "root", 0, 50));
        write("{\"msg\":\"Lista caducada\"}");
        assertEquals(List.of("empty Lista caducada"), ids(car, "root", 0, 50));

        write(LIST);
        assertEquals(List.of("fav Favoritos", "rec Recientes", "grp Canales"), ids(car, "root", 0, 50));
        // Group titles add a count after the middle dot. Group ids are g/<index>, while their
        // channels use c/g<index>/<channel>.
        assertEquals(List.of("g/0 Radios · 2", "g/1 Otros · 3"), ids(car, "grp", 0, 50));
        assertEquals(List.of("c/g1/2 La RADIO", "c/g1/3 Radio Cine"), ids(car, "g/1", 0, 50));
        // Favourites keep the order of the fav array, so 3 comes before 0, and the out-of-range 9
        // is dropped.
        assertEquals(List.of("c/fav/3 Radio Cine", "c/fav/0 Radio Uno"), ids(car, "fav", 0, 50));
        assertEquals(List.of("c/fav/0 Radio Uno"), ids(car, "fav", 1, 1));
        assertEquals(List.of("c/rec/2 La RADIO"), ids(car, "rec", 0, 50));
        assertEquals("Radio Uno", Host.get(car.getItem("c/fav/0")).value.mediaMetadata.title);
    }

    /**
     * Calls search before reading page 0 of up to 50 results for the same query.
     */
    static List<String> search(MediaBrowser car, String q) throws Exception {
        Host.get(car.search(q, null));
        List<String> out = new ArrayList<>();
        for (MediaItem m : Host.get(car.getSearchResult(q, 0, 50, null)).value) out.add(m.mediaId);
        return out;
    }

    @Test public void searchesByVoice() throws Exception {
        write(LIST);
        MediaBrowser car = Host.car(null);
        // A spoken request with words around the channel name still finds only Radio Uno, and the
        // query is kept verbatim inside the id.
        assertEquals(List.of("c/s:Pon RADIO uno en Zappa/0"), search(car, "Pon RADIO uno en Zappa"));
        assertEquals(List.of("c/s:cancion/1"), search(car, "cancion"));
        // The order 0, 3, 2 lists the two names that begin with radio before La RADIO, and the
        // upper-case RADIO still matches.
        assertEquals(List.of("c/s:radio/0", "c/s:radio/3", "c/s:radio/2"), search(car, "radio"));
        assertEquals(List.of(), search(car, " "));
    }

    @Test public void playsFoldersSearchesAndResumes() throws Exception {
        write(LIST);
        MediaBrowser car = Host.car(null);
        assertTrue(car.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO));
        // An item with neither id nor search query resolves to the recents folder, which here is
        // channel 2 alone.
        car.setMediaItem(new MediaItem.Builder().build());
        assertEquals(List.of("c/rec/2"), queue(car, "c/rec/2"));
        // A search query in the request metadata queues every match, in search order.
        car.setMediaItem(new MediaItem.Builder().setRequestMetadata(
                new MediaItem.RequestMetadata.Builder().setSearchQuery("escucha radio").build()).build());
        assertEquals(List.of("c/s:escucha radio/0", "c/s:escucha radio/3", "c/s:escucha radio/2"),
                queue(car, "c/s:escucha radio/0", "c/s:escucha radio/3", "c/s:escucha radio/2"));
        // Choosing one group channel queues the whole group and starts at the chosen entry.
        car.setMediaItem(new MediaItem.Builder().setMediaId("c/g1/3").build());
        assertEquals(List.of("c/g1/2", "c/g1/3"), queue(car, "c/g1/2", "c/g1/3"));
        assertEquals("c/g1/3", car.getCurrentMediaItem().mediaId);

        // A second browser that only calls play gets back the last queue and its current item.
        MediaBrowser again = Host.car(null);
        again.play();
        assertEquals(List.of("c/g1/2", "c/g1/3"), queue(again, "c/g1/2", "c/g1/3"));
        assertEquals("c/g1/3", again.getCurrentMediaItem().mediaId);
    }

    @Test public void retriesOnceWithVlcUserAgent() throws Exception {
        List<String> agents = new CopyOnWriteArrayList<>();
        byte[] ts = Web.class.getResourceAsStream("/media/s0.ts").readAllBytes();
        try (Web web = new Web()) {
            web.route("/ch/", ex -> {
                String ua = ex.getRequestHeaders().getFirst("User-Agent");
                agents.add(ex.getRequestURI().getPath() + " " + ua);
                // Paths containing vlc are refused with 403 unless the User-Agent starts with VLC;
                // any other path accepts any agent.
                if (!ua.startsWith("VLC") && ex.getRequestURI().getPath().contains("vlc")) { Web.send(ex, 403, "no"); return; }
                // Length 0 makes the response chunked. One TS segment is written, then the
                // connection is held for 3 s before closing, so playback can reach READY while the
                // request is still open.
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().write(ts);
                ex.getResponseBody().flush();
                try { Thread.sleep(3000); } catch (InterruptedException e) { }
                ex.close();
            });
            write("{\"ch\":[{\"n\":\"VLC\",\"u\":\"" + web.url("/ch/vlc.ts") + "\"},{\"n\":\"Libre\",\"u\":\""
                    + web.url("/ch/libre.ts") + "\"}],\"fav\":[0,1]}");
            MediaBrowser car = Host.car(null);
            car.setMediaItem(new MediaItem.Builder().setMediaId("c/fav/0").build());
            car.prepare();
            car.play();
            Host.runUntil(() -> car.getPlaybackState() == Player.STATE_READY, 10000);
            assertEquals(Player.STATE_READY, car.getPlaybackState());
            assertTrue(agents.toString(), agents.contains("/ch/vlc.ts VLC/3.0.20 LibVLC/3.0.20"));
            // The second channel's request must carry the app's own ExoPlayer agent, so the VLC
            // agent is not carried over to the next channel.
            car.setMediaItem(new MediaItem.Builder().setMediaId("c/fav/1").build());
            Host.runUntil(() -> agents.stream().anyMatch(a -> a.startsWith("/ch/libre")), 5000);
            assertTrue(agents.toString(), agents.contains("/ch/libre.ts Zappa/3.3 (Linux; Android) ExoPlayer"));
        }
    }

    @Test public void pageListRefreshesTheCar() throws Exception {
        List<String> changed = new CopyOnWriteArrayList<>();
        MediaBrowser car = Host.car(new MediaBrowser.Listener() {
            @Override public void onChildrenChanged(MediaBrowser b, String parent, int count, LibraryParams p) {
                changed.add(parent);
            }
        });
        assertEquals(LibraryResult.RESULT_SUCCESS, Host.get(car.subscribe("root", null)).resultCode);
        assertEquals(1, ids(car, "root", 0, 50).size());
        Host h = new Host();
        // Handing the list over through the ZappaPlayer autoData call must, on its own, notify the
        // subscribed car that root changed and fill root with the three folders.
        data(h, "ZappaPlayer", "autoData", new JSONObject().put("json", LIST));
        Host.runUntil(() -> !changed.isEmpty(), 3000);
        assertEquals(List.of("root"), changed);
        assertEquals(3, ids(car, "root", 0, 50).size());
    }
}
