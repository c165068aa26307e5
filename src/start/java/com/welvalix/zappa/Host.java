package com.welvalix.zappa;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.Surface;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.SessionToken;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the parts of the Android host that Robolectric lacks, and for the app's web page
 * (not part of this project): a WebView package, a ServiceWorkerController, the phone's Wi-Fi
 * address (127.0.0.1, so the DLNA relay is on loopback), the device's AAC decoder (Robolectric
 * lists no codecs; this one gives silence of the right length), and a page that posts plugin calls to
 * the bridge's "androidBridge" MessageHandler as Capacitor's page script does and reads every
 * reply and event the bridge sends back (window.Capacitor.fromNative(...)).
 */
public final class Host {

    /**
     * Gives a controller whose settings are null and which ignores any client.
     */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** The page's WebView: keeps every script the bridge evaluates, in order. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Static and shared by all instances. Host's constructor clears it, and every access locks
         * it because the bridge may evaluate from other threads.
         */
        static final List<String> scripts = new ArrayList<>();
        @Implementation @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (scripts) { scripts.add(script); }
            // The script still reaches Robolectric's WebView.
            super.evaluateJavascript(script, callback);
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final MessageHandler bridge;
    private final List<JSONObject> got = new ArrayList<>();
    /**
     * read counts scripts already parsed. ids is the last callback id handed out, so ids run "1",
     * "2" and so on per Host.
     */
    private int read = 0, ids = 0;

    /** Starts MainActivity as the launcher does, with the host parts set. */
    public Host() throws Exception {
        PackageInfo web = new PackageInfo();
        web.packageName = "com.google.android.webview";
        web.versionName = "130.0.6723.0";
        // Set before the activity is built, because building the activity creates the WebView.
        ShadowWebView.setCurrentWebViewPackage(web);
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        decoders();
        // Otherwise scripts left by an earlier Host would be read as messages for this one.
        synchronized (PageWebView.scripts) { PageWebView.scripts.clear(); }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    }

    /** Posts a plugin call as the page does; returns its callback id. */
    public String post(String plugin, String method, JSONObject options) throws Exception {
        String id = String.valueOf(++ids);
        bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", plugin).put("methodName", method)
                .put("options", options != null ? options : new JSONObject()).toString());
        return id;
    }

    /** addListener, as the page does before it can receive an event; returns its callback id. */
    public String listen(String plugin, String event) throws Exception {
        return post(plugin, "addListener", new JSONObject().put("eventName", event));
    }

    /** The next message the bridge sent to the page, or null when none came within ms. */
    public JSONObject next(long ms) throws Exception { return await(null, ms); }

    /** The next message for this callback id (a reply, or an event of that listener), or null. */
    public JSONObject await(String id, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            synchronized (PageWebView.scripts) {
                // Each new script is parsed once. Only fromNative calls become messages, and their
                // JSON is the text between the first '(' and the last ')'.
                for (String s; read < PageWebView.scripts.size(); )
                    if ((s = PageWebView.scripts.get(read++)).startsWith("window.Capacitor.fromNative("))
                        got.add(new JSONObject(s.substring(s.indexOf('(') + 1, s.lastIndexOf(')'))));
            }
            // Messages stay in arrival order. Those for other ids wait in got for a later call.
            // The method returns right after the remove, so iteration never continues past it.
            for (JSONObject m : got)
                if (id == null || id.equals(m.optString("callbackId"))) { got.remove(m); return m; }
            // Checked after a full pass, so ms 0 still returns a message that has already arrived.
            if (System.currentTimeMillis() > end) return null;
            // Running the main looper lets the bridge deliver what it posted there.
            idle(10);
        }
    }

    /**
     * The application the decoder was added for. A new application, as in the next test, gets it
     * again, while a second Host in the same application does not.
     */
    private static Object decodersFor;

    /** The device's AAC decoder, once for each run of the app. */
    private static void decoders() {
        if (decodersFor == RuntimeEnvironment.getApplication()) return;
        decodersFor = RuntimeEnvironment.getApplication();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2)).build()).build());
        // Input and output buffers are 65536 bytes each.
        ShadowMediaCodec.addDecoder("host.aac.decoder", new ShadowMediaCodec.CodecConfig(65536, 65536,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    int frame = 2;
                    @Override public void onConfigured(MediaFormat f, Surface s, MediaCrypto c, int flags) {
                        // Bytes per sample frame, at 2 bytes a sample: stereo gives 4, so each AAC
                        // frame yields 1024 × 4 = 4096 bytes.
                        frame = 2 * f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }
                    // An AAC frame decodes to 1024 samples: here, silence.
                    @Override public void process(ByteBuffer in, ByteBuffer out) { out.put(new byte[1024 * frame]); }
                }));
    }

    private static ServiceController<ZappaAutoService> service;

    /** The car: ZappaAutoService started and a media3 MediaBrowser bound to it, as Android Auto does. */
    public static MediaBrowser car(MediaBrowser.Listener listener) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The previous service is destroyed first, so only one runs.
        stopCar();
        decoders();
        service = Robolectric.buildService(ZappaAutoService.class).create();
        ComponentName name = new ComponentName(app, ZappaAutoService.class);
        // Binding to this component hands back the service's own binder directly.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                name, service.get().onBind(new Intent(MediaLibraryService.SERVICE_INTERFACE)));
        MediaBrowser.Builder b = new MediaBrowser.Builder(app, new SessionToken(app, name));
        if (listener != null) b.setListener(listener);
        return get(b.buildAsync());
    }

    /** Destroys the car's service, as the system does when the car lets it go (one at a time). */
    public static void stopCar() {
        if (service != null) service.destroy();
        service = null;
    }

    /** Waits (running the main looper) for a future that the main looper completes. */
    public static <T> T get(Future<T> f) throws Exception {
        // f.get() runs even if 10 s pass before the future is done.
        runUntil(f::isDone, 10000);
        return f.get();
    }

    /** Runs the main looper, 10 ms at a time, until done holds or ms have passed. */
    public static void runUntil(BooleanSupplier done, long ms) throws InterruptedException {
        // ms/10 rounds down, so 25 ms gives 2 steps. done is checked before each step, so if it
        // already holds, no step runs.
        for (long i = 0; i < ms / 10 && !done.getAsBoolean(); i++) idle(10);
    }

    /** Runs the main looper for ms of real time, its clock kept in step 10 ms at a time. */
    public static void idle(long ms) throws InterruptedException {
        for (long step; ms > 0; ms -= step) {
            // The looper clock advances by the same step that real time sleeps, so posted delays
            // and background threads keep pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step = Math.min(10, ms)));
            Thread.sleep(step);
        }
    }
}
