package com.welvalix.zappa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;

import com.google.common.collect.ImmutableList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: runs the app in Robolectric and plays the page's and the car's part from a calls
 * file (-Dcalls=FILE, one JSON object a line), printing every reply and event the bridge sends to
 * the page, one a line, and what the app asked of the host. Not a test: run it as the README says.
 * Lines: {"pluginId":..,"methodName":..,"options":{..}} (a call; addListener listens),
 * {"waitFor":"Plugin.event","ms":N}, {"sleep":N}, and for the car {"car":"root"},
 * {"car":"children","id":..}, {"car":"search","query":..}, {"car":"play","id":..|"query":..},
 * {"car":"resume"} (these two print the car's state once it plays or fails, or after "ms").
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private Host h;
    private MediaBrowser car;
    private final Map<String, String> names = new HashMap<>();
    /**
     * Last host state printed. It starts empty so that the first state always prints.
     */
    private String host = "";

    @Test public void run() throws Exception {
        h = new Host();
        // The file comes from the calls system property, one JSON object a line, with blank lines
        // skipped.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            JSONObject l = new JSONObject(line);
            System.out.println("> " + line.trim());
            // Each line is one kind, checked in this order: car, sleep, waitFor, then a plugin
            // call.
            if (l.has("car")) car(l);
            else if (l.has("sleep")) print(null, l.getLong("sleep"));
            else if (l.has("waitFor")) print(l.getString("waitFor"), l.optLong("ms", 30000));
            else {
                String plugin = l.getString("pluginId"), method = l.getString("methodName");
                // An addListener line must carry options with eventName.
                JSONObject o = l.optJSONObject("options");
                String id = h.post(plugin, method, o);
                // These names let print() label each message by plugin and method or event.
                names.put(id, plugin + "." + ("addListener".equals(method) ? o.getString("eventName") : method));
                // An addListener is not awaited. Its events are read later by waitFor, sleep or
                // another call.
                if (!"addListener".equals(method)) print(id, l.optLong("ms", 30000));
            }
            printHost();
        }
        // A final second prints events that arrive after the last line.
        print(null, 1000);
    }

    /** Prints what arrives until the reply with that id (or an event of that name) or ms pass. */
    private void print(String until, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The remaining time is recomputed on every wait and clamped at 0, so messages already
        // waiting still print.
        for (JSONObject m; (m = h.next(Math.max(0, end - System.currentTimeMillis()))) != null; ) {
            String id = m.optString("callbackId"), name = names.get(id);
            // A message with save true is treated as an event and labelled by its listener's name.
            boolean event = m.optBoolean("save");
            System.out.println((event ? "event " : "reply ") + name + " "
                    + (m.optBoolean("success") ? m.optJSONObject("data") : "error " + m.opt("error")));
            if (id.equals(until) || (event && name.equals(until))) return;
        }
    }

    private void printHost() {
        Intent started = shadowOf(h.activity).getNextStartedActivity();
        if (started != null) {
            // A chooser wraps the real intent in EXTRA_INTENT. Otherwise the started intent itself
            // is printed.
            Intent in = started.getParcelableExtra(Intent.EXTRA_INTENT);
            if (in == null) in = started;
            System.out.println("host started " + started.getAction() + " " + in.getAction()
                    + " " + in.getData() + " " + in.getType());
        }
        String now = "orientation " + h.activity.getRequestedOrientation()
                + " brightness " + h.activity.getWindow().getAttributes().screenBrightness;
        if (!now.equals(host)) System.out.println("host " + (host = now));
    }

    private void car(JSONObject l) throws Exception {
        // The first car line binds a browser, and later lines reuse it.
        if (car == null) car = Host.car(null);
        switch (l.getString("car")) {
            case "root": {
                LibraryResult<MediaItem> r = Host.get(car.getLibraryRoot(null));
                System.out.println("car root " + r.value.mediaId + " " + r.params.extras);
                break;
            }
            case "children":
                // Only the first page, of up to 100 items.
                items(Host.get(car.getChildren(l.getString("id"), 0, 100, null)));
                break;
            case "search":
                // The search must finish before its results are fetched.
                Host.get(car.search(l.getString("query"), null));
                items(Host.get(car.getSearchResult(l.getString("query"), 0, 100, null)));
                break;
            case "play": {
                // The id is empty when the line gives only a query.
                MediaItem.Builder b = new MediaItem.Builder().setMediaId(l.optString("id"));
                if (l.has("query")) b.setRequestMetadata(new MediaItem.RequestMetadata.Builder()
                        .setSearchQuery(l.getString("query")).build());
                car.setMediaItem(b.build());
                car.prepare();
                car.play();
                carState(l.optLong("ms", 3000));
                break;
            }
            case "resume": // the car comes back to a new service and asks to play
                // Host.car destroys the previous service first, so play goes to a new one.
                car = Host.car(null);
                car.play();
                carState(l.optLong("ms", 3000));
                break;
        }
    }

    private void items(LibraryResult<ImmutableList<MediaItem>> r) {
        if (r.value == null) { System.out.println("car error " + r.resultCode); return; }
        for (MediaItem m : r.value) System.out.println("car item " + m.mediaId + " " + m.mediaMetadata.title);
    }

    /** Waits until the car's player plays or fails, or ms pass, and prints its queue and state. */
    private void carState(long ms) throws Exception {
        Host.runUntil(() -> car.isPlaying() || car.getPlayerError() != null, ms);
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < car.getMediaItemCount(); i++) q.append(' ').append(car.getMediaItemAt(i).mediaId);
        int s = car.getPlaybackState();
        MediaItem now = car.getCurrentMediaItem();
        System.out.println("car queue" + q + " current " + (now != null ? now.mediaId : "-") + " state "
                + (s == Player.STATE_READY ? "ready" : s == Player.STATE_BUFFERING ? "buffering"
                : s == Player.STATE_ENDED ? "ended" : "idle") + " playing " + car.isPlaying()
                + (car.getPlayerError() != null ? " error " + car.getPlayerError().getErrorCodeName() : ""));
    }
}
