/*
 * Drives a native media player that sits behind the app's transparent WebView and exposes it to
 * the page as a Capacitor plugin, along with a set of device helpers. Player work is posted to the
 * main looper, where ensure() lazily builds the player and its view. Player events and a
 * half-second ticker push "status", "tracks" and "error" events back to the page. The player and
 * view are built and removed together, and changing the buffer mode in play() rebuilds both
 * because the load control is fixed at build time. setRect, setAspect and applyAspect share the
 * layout state: the full-screen flag and the aspect mode.
 */
package com.welvalix.zappa;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.decoder.ffmpeg.FfmpegLibrary;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "ZappaPlayer")
public class ZappaPlayerPlugin extends Plugin {

    /**
     * Null until ensure() runs, and null again after a buffer-mode change or destroy; every shown
     * access runs on the main looper.
     */
    private ExoPlayer player;
    private PlayerView view;
    private DefaultHttpDataSource.Factory http;
    /**
     * Mode string read by applyAspect: "fit", "fill", "zoom", "zNNN" or "a:b"; any other value
     * behaves as fit.
     */
    private String aspect = "fit";

    /**
     * True when the view fills its parent; zoom and ratio modes apply only then, otherwise
     * applyAspect forces fit.
     */
    private boolean full = true;

    /**
     * Buffer profile the current player was built with; play() compares the requested profile
     * against it to decide whether to rebuild.
     */
    private String bufMode = "normal";
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 500 ms while the player holds at least one media item, so position
     * updates reach the page; once items are cleared it sends one last status and stops.
     */
    private final Runnable ticker = new Runnable() { @Override public void run() {
        emitStatus();
        if (player != null && player.getMediaItemCount() > 0) main.postDelayed(this, 500);
    }};

    /**
     * Default User-Agent for HTTP requests; play() may replace it per call.
     */
    static final String UA =
        "Zappa/3.3 (Linux; Android) ExoPlayer";

    /**
     * Returns at once when a player exists, so every entry point can call it first. It builds the
     * view, the HTTP factory, the load control, the renderers, the track selector and the
     * extractors, then the player that ties them together with an event-forwarding listener.
     */
    private void ensure() {
        if (player != null) return;

        WebView web = getBridge().getWebView();
        ViewGroup parent = (ViewGroup) web.getParent();
        view = new PlayerView(getContext());
        view.setUseController(false);
        view.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        view.setShutterBackgroundColor(Color.BLACK);
        view.setBackgroundColor(Color.BLACK);
        view.setKeepContentOnPlayerReset(false);
        view.setFocusable(false);
        view.setVisibility(View.GONE);
        // Index 0 puts the video underneath the WebView in the same parent, and the WebView is
        // made transparent so video shows wherever the page paints nothing; the view stays GONE
        // until play() shows it.
        parent.addView(view, 0, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        web.setBackgroundColor(Color.TRANSPARENT);

        // Redirects between http and https are followed; connects time out after 15 s and reads
        // after 20 s.
        http = new DefaultHttpDataSource.Factory()
            .setUserAgent(UA)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(20000);

        // Duraciones de buffer según el modo elegido: "fast", "large" o "normal".
        int[] b = "fast".equals(bufMode)  ? new int[]{8000, 30000, 700, 1500}
                : "large".equals(bufMode) ? new int[]{30000, 120000, 3000, 6000}
                                          : new int[]{15000, 50000, 1200, 2500};
        // The four values are minimum buffer, maximum buffer, buffer needed to start, and buffer
        // needed to resume after a stall, all in ms; e.g. "fast" starts once 700 ms is buffered,
        // while "large" waits for 3000 ms.
        DefaultLoadControl load = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(b[0], b[1], b[2], b[3])
            .build();

        // Decoder fallback lets playback try another decoder when the first one fails to
        // initialise.
        DefaultRenderersFactory rf = new DefaultRenderersFactory(getContext())
            .setEnableDecoderFallback(true);
        // Any throwable from probing the FFmpeg extension, such as the library not being packaged,
        // is swallowed and the default renderers stay in use.
        try {
            if (FfmpegLibrary.isAvailable())
                rf.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        } catch (Throwable t) { /* sin extensión: queda lo nativo */ }

        // Allowing the selector to exceed audio constraints and renderer capabilities lets it
        // still pick a track when none fits perfectly.
        DefaultTrackSelector tracks = new DefaultTrackSelector(getContext());
        tracks.setParameters(tracks.buildUponParameters()
            .setPreferredAudioLanguages("es", "spa", "esp")   // audios pedidos en español
            .setExceedAudioConstraintsIfNecessary(true)
            .setExceedRendererCapabilitiesIfNecessary(true)
            .setTunnelingEnabled(false));

        // These transport-stream flags make the extractor accept non-IDR keyframes, detect access
        // units itself and expose HDMV DTS audio streams.
        DefaultExtractorsFactory ext = new DefaultExtractorsFactory()
            .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS
                | DefaultTsPayloadReaderFactory.FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS);

        // The true flag on the audio attributes makes the player handle audio focus itself.
        player = new ExoPlayer.Builder(getContext(), rf)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(http, ext))
            .setTrackSelector(tracks)
            .setLoadControl(load)
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true)
            .build();
        player.setVolume(1f);
        view.setPlayer(player);
        // Callbacks arrive on the main looper because the player is built there, so they can read
        // player state directly.
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int s) { emitStatus(); }
            @Override public void onIsPlayingChanged(boolean p) { emitStatus(); }
            @Override public void onTracksChanged(Tracks t) {
                notifyListeners("tracks", trackInfo());
            }
            // Turns the error into a short Spanish message. HTTP status codes from the data source
            // take priority, then connection, timeout and format errors; anything else keeps the
            // library's code name. E.g. a 403 gives "HTTP 403 · acceso denegado", and a 500 gives
            // just "HTTP 500".
            @Override public void onPlayerError(PlaybackException e) {
                String msg = e.getErrorCodeName();
                Throwable c = e.getCause();
                if (c instanceof HttpDataSource.InvalidResponseCodeException) {
                    int code = ((HttpDataSource.InvalidResponseCodeException) c).responseCode;
                    msg = "HTTP " + code + ((code==401||code==403)?" · acceso denegado"
                        : code==404?" · no existe" : (code==509||code==429)?" · demasiadas conexiones" : "");
                } else if (e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
                    msg = "sin conexión con el servidor";
                else if (e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT)
                    msg = "el servidor no responde";
                else if (e.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
                      || e.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
                      || e.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                      || e.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED)
                    msg = "formato no compatible";
                // The numeric code travels with the message so the page can branch on it.
                JSObject er = new JSObject();
                er.put("message", msg);
                er.put("code", e.errorCode);
                notifyListeners("error", er);
            }
        });
    }

    /**
     * Builds one "status" event from the player; does nothing before ensure() has run.
     */
    private void emitStatus() {
        if (player == null) return;
        JSObject o = new JSObject();
        int s = player.getPlaybackState();
        o.put("state", s == Player.STATE_BUFFERING ? "buffering"
            : s == Player.STATE_READY ? "ready"
            : s == Player.STATE_ENDED ? "ended" : "idle");
        o.put("playing", player.isPlaying());
        o.put("position", player.getCurrentPosition());
        // Duration is reported as -1 both for live items and when unknown (C.TIME_UNSET), so the
        // page can treat either case as having no end.
        long d = player.getDuration();
        o.put("duration", d == C.TIME_UNSET || player.isCurrentMediaItemLive() ? -1 : d);
        o.put("live", player.isCurrentMediaItemLive());
        notifyListeners("status", o);
    }

    /**
     * Checks the URL on the caller's thread, then does all player work on the main looper; the
     * call resolves once the item is prepared and playback is requested.
     */
    @PluginMethod
    public void play(PluginCall call) {
        String url = call.getString("url");
        double pos = call.getDouble("position", 0.0);
        String ua = call.getString("ua", UA);
        String buf = call.getString("buffer", "normal");
        if (url == null) { call.reject("URL no válida"); return; }
        main.post(() -> {
            try {
                // A new buffer mode can only take effect in a new player, so the old player is
                // released and its view removed; ensure() then rebuilds both.
                if (player != null && !buf.equals(bufMode)) {
                    player.release(); player = null;
                    if (view != null && view.getParent() != null)
                        ((ViewGroup) view.getParent()).removeView(view);
                    view = null;
                }
                bufMode = buf;
                ensure();
                // The new agent applies to data sources the factory creates afterwards, which
                // includes those for this item.
                http.setUserAgent(ua);
                // Stopping and clearing first drops the previous channel, so its buffered data and
                // errors don't carry over.
                player.stop();
                player.clearMediaItems();
                // Limpia las selecciones de pista del canal anterior.
                player.setTrackSelectionParameters(
                    player.getTrackSelectionParameters().buildUpon()
                        .clearOverrides().build());
                player.setVolume(1f);

                MediaItem.Builder mb = new MediaItem.Builder().setUri(url);
                String u = url.toLowerCase();
                if (u.contains(".m3u8")) mb.setMimeType(MimeTypes.APPLICATION_M3U8);
                else if (u.matches(".*/live/[^?]*/\\d+(\\?.*)?$") || u.matches(".*\\.ts(\\?.*)?$"))
                    mb.setMimeType(MimeTypes.VIDEO_MP2T);

                // Negative positions are clamped to 0 and fractional milliseconds are truncated.
                player.setMediaItem(mb.build(), (long) Math.max(0.0, pos));
                player.prepare();
                player.setPlayWhenReady(true);
                view.setVisibility(View.VISIBLE);
                getBridge().getWebView().setBackgroundColor(Color.TRANSPARENT);
                // Removing before posting keeps a single ticker chain even when play() is called
                // repeatedly.
                main.removeCallbacks(ticker); main.post(ticker);
                call.resolve();
            } catch (Throwable t) { call.reject(t.getMessage() != null ? t.getMessage() : "error"); }
        });
    }

    /**
     * Positions the video view over part of the screen or all of it, then reapplies the aspect
     * mode, which depends on the full flag.
     */
    @PluginMethod
    public void setRect(PluginCall call) {
        boolean fullScr = call.getBoolean("full", true);
        double x = call.getDouble("x", 0.0), y = call.getDouble("y", 0.0);
        double w = call.getDouble("w", 0.0), h = call.getDouble("h", 0.0);
        main.post(() -> {
            ensure();
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            // A non-positive width or height also means full screen; e.g. w=300, h=0 with
            // full=false still fills the parent.
            boolean isFull = fullScr || w <= 0 || h <= 0;
            if (isFull) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                view.setX(0f); view.setY(0f);
            } else {
                // Sizes are rounded to whole pixels, so w=640.6 gives 641.
                lp.width = (int) Math.round(w);
                lp.height = (int) Math.round(h);
                view.setX((float) x); view.setY((float) y);
            }
            view.setLayoutParams(lp);
            full = isFull;
            applyAspect();
            call.resolve();
        });
    }

    // ── Ventana flotante (PiP) ──────
    static volatile boolean pipAllowed = false;
    /**
     * Static reference to the last loaded plugin instance, reachable without a bridge.
     */
    static ZappaPlayerPlugin instance;
    @Override public void load() { instance = this; }
    /**
     * Forwards a PiP state change to the page as a "pip" event carrying an "on" flag.
     */
    void pipChanged(boolean on) {
        JSObject o = new JSObject(); o.put("on", on); notifyListeners("pip", o);
    }
    @PluginMethod
    public void setPip(PluginCall call) {
        // Written on the calling thread; volatile makes the new value visible to the UI thread
        // that runs updatePip.
        pipAllowed = call.getBoolean("allowed", false);
        getActivity().runOnUiThread(() -> {
            // Only a MainActivity is updated, but the call resolves with any activity.
            if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).updatePip();
            call.resolve();
        });
    }

    @PluginMethod
    public void enterPip(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Rejects when the activity is not a MainActivity or when enterPip returns false.
            boolean ok = getActivity() instanceof MainActivity &&
                ((MainActivity) getActivity()).enterPip();
            if (ok) call.resolve();
            else call.reject("Tu móvil no permite la ventana flotante (actívala en Ajustes > Aplicaciones > Zappa)");
        });
    }

    /**
     * Sets and reports the media stream volume as a 0–1 fraction; it runs on the caller's thread
     * because it uses only AudioManager.
     */
    @PluginMethod
    public void volume(PluginCall call) {
        android.media.AudioManager am =
            (android.media.AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
        if (call.hasOption("value")) {
            // The fraction is clamped and mapped to whole steps; e.g. 0.5 with 15 steps rounds 7.5
            // to 8, so the reply is 8/15 ≈ 0.53. Flag 0 shows no system volume UI.
            double v = Math.max(0, Math.min(1, call.getDouble("value", 0.5)));
            am.setStreamVolume(android.media.AudioManager.STREAM_MUSIC,
                (int) Math.round(v * max), 0);
        }
        JSObject o = new JSObject();
        // Answers 0 when the maximum is zero, avoiding a division by zero.
        o.put("value", max > 0 ? (double) am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) / max : 0);
        call.resolve(o);
    }

    /**
     * Changes only this window's brightness, not the system setting.
     */
    @PluginMethod
    public void brightness(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            android.view.WindowManager.LayoutParams lp =
                getActivity().getWindow().getAttributes();
            if (call.hasOption("value")) {
                lp.screenBrightness = (float) Math.max(0.02,
                    Math.min(1, call.getDouble("value", 0.5))); // mínimo 0.02
                getActivity().getWindow().setAttributes(lp);
            }
            // The window value is negative while it follows the system brightness.
            float b = lp.screenBrightness;
            if (b < 0) { // seguía al sistema: leemos la actual
                b = 0.5f;
                try {
                    // The system setting uses a 0–255 scale, so 128 becomes about 0.5; if it can't
                    // be read, 0.5 is kept.
                    b = android.provider.Settings.System.getInt(
                        getContext().getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS) / 255f;
                } catch (Exception ignored) {}
            }
            JSObject o = new JSObject();
            o.put("value", b);
            call.resolve(o);
        });
    }

    // Pistas de audio y subtítulos disponibles + la activa de texto
    private JSObject trackInfo() {
        // Lists supported audio and text tracks with ids of the form "group:track"; the group
        // index counts every group, video included, so setTrack finds the same group by that
        // index.
        JSObject o = new JSObject();
        JSArray audio = new JSArray(), text = new JSArray();
        boolean textOn = false;
        if (player != null) {
            int gi = 0;
            for (Tracks.Group g : player.getCurrentTracks().getGroups()) {
                int type = g.getType();
                if (type == C.TRACK_TYPE_AUDIO || type == C.TRACK_TYPE_TEXT) {
                    for (int t = 0; t < g.length; t++) {
                        // Tracks the device cannot play are skipped, so track indices in the list
                        // can have gaps.
                        if (!g.isTrackSupported(t, true)) continue;
                        Format f = g.getTrackFormat(t);
                        JSObject it = new JSObject();
                        it.put("id", gi + ":" + t);
                        it.put("lang", f.language != null ? f.language : "");
                        it.put("label", f.label != null ? f.label : "");
                        // Only the MIME prefix is stripped, e.g. "audio/mp4a-latm" becomes
                        // "mp4a-latm".
                        it.put("codec", f.sampleMimeType != null ? f.sampleMimeType
                            .replace("audio/", "").replace("text/", "")
                            .replace("application/", "") : "");
                        it.put("channels",
                            f.channelCount > 0 ? f.channelCount : 0);
                        it.put("selected", g.isTrackSelected(t));
                        if (type == C.TRACK_TYPE_AUDIO) audio.put(it);
                        else { text.put(it); if (g.isTrackSelected(t)) textOn = true; }
                    }
                }
                // Incremented for every group, listed or not, which keeps ids aligned with
                // getGroups().
                gi++;
            }
        }
        o.put("audio", audio);
        o.put("text", text);
        o.put("textOn", textOn);
        return o;
    }

    /**
     * Posted so the track list is read on the player's thread.
     */
    @PluginMethod
    public void tracks(PluginCall call) {
        main.post(() -> call.resolve(trackInfo()));
    }

    /**
     * Accepts "off" to disable a whole track type, or an id from trackInfo to force that track.
     */
    @PluginMethod
    public void setTrack(PluginCall call) {
        String type = call.getString("type", "audio");
        String id = call.getString("id", ""); // "off" o "gi:tr"
        main.post(() -> {
            if (player == null) { call.resolve(); return; }
            int tt = "text".equals(type) ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_AUDIO;
            TrackSelectionParameters.Builder b =
                player.getTrackSelectionParameters().buildUpon();
            if ("off".equals(id)) {
                b.setTrackTypeDisabled(tt, true);
                player.setTrackSelectionParameters(b.build());
                call.resolve(); return;
            }
            try {
                // A malformed id or an out-of-range index throws here, and the call is rejected.
                String[] p = id.split(":");
                int gi = Integer.parseInt(p[0]), tr = Integer.parseInt(p[1]);
                Tracks.Group g = player.getCurrentTracks().getGroups().get(gi);
                // Re-enabling the type and clearing its earlier overrides leaves the new override
                // as the only one for that type.
                b.setTrackTypeDisabled(tt, false)
                 .clearOverridesOfType(tt)
                 .setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(), tr));
                player.setTrackSelectionParameters(b.build());
                call.resolve();
            } catch (Throwable t) { call.reject("Pista no disponible"); }
        });
    }

    @PluginMethod
    public void setAspect(PluginCall call) {
        String a = call.getString("mode", "fit");
        // ensure() runs first so that a view exists to apply the mode to.
        main.post(() -> { aspect = a; ensure(); applyAspect(); call.resolve(); });
    }

    // En pantalla completa: "zNNN" escala el vídeo al NNN %, "a:b" fija esa
    // proporción centrada en el contenedor, y zoom/fill son modos explícitos;
    // el resto se ajusta sin recortar.
    private void applyAspect() {
        // E.g. "z150" scales the view by 1.5; in every other mode, and whenever the view is not
        // full screen, sx and sy stay at 1.
        if (view == null) return;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        float sx = 1f, sy = 1f;
        if (full && aspect.startsWith("z")) {
            // "zoom" also starts with "z", but "oom" fails to parse, so the scale stays 1 and zoom
            // is handled by its own branch below.
            try { float z = Integer.parseInt(aspect.substring(1)) / 100f; sx = sy = z; }
            catch (Exception ignored) {}
        }
        view.setScaleX(sx); view.setScaleY(sy);
        if (!full) { view.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT); return; }
        // A parent with zero size, as before its first layout, makes a ratio mode fall back to the
        // full-size branch.
        View parent = (View) view.getParent();
        int width = parent != null ? parent.getWidth() : 0;
        int height = parent != null ? parent.getHeight() : 0;
        double ratio = 0;
        if (aspect.contains(":")) {
            try {
                String[] value = aspect.split(":");
                ratio = Double.parseDouble(value[0]) / Double.parseDouble(value[1]);
            } catch (Exception ignored) {}
        }
        // Fits the ratio inside the parent. "16:9" in a 1080×2000 parent gives 1080×608 at y=696.
        // In a 2400×1080 parent the height of 1350 is too tall, so the box becomes 1920×1080 at
        // x=240.
        if (ratio > 0 && width > 0 && height > 0) {
            int targetWidth = width;
            int targetHeight = (int) Math.round(targetWidth / ratio);
            if (targetHeight > height) {
                targetHeight = height;
                targetWidth = (int) Math.round(targetHeight * ratio);
            }
            lp.width = targetWidth;
            lp.height = targetHeight;
            view.setX((width - targetWidth) / 2f);
            view.setY((height - targetHeight) / 2f);
            view.setLayoutParams(lp);
            // FILL stretches the picture to a box that already has the requested ratio.
            view.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
            return;
        }
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        view.setX(0f);
        view.setY(0f);
        view.setLayoutParams(lp);
        // "zoom" crops to fill, "fill" stretches, and everything else, the z modes included, fits
        // without cropping.
        view.setResizeMode("zoom".equals(aspect)
            ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            : "fill".equals(aspect) ? AspectRatioFrameLayout.RESIZE_MODE_FILL
            : AspectRatioFrameLayout.RESIZE_MODE_FIT);
    }

    // Abre el canal en otro reproductor mediante el selector del sistema.
    @PluginMethod
    public void external(PluginCall call) {
        // A missing url is rejected before any intent is built.
        String url = call.getString("url");
        if (url == null) { call.reject("URL no válida"); return; }
        try {
            Intent it = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*");
            it.putExtra("title", call.getString("title", ""));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The chooser intent gets NEW_TASK too; if starting it throws, the call is rejected.
            getActivity().startActivity(
                Intent.createChooser(it, "Abrir con…").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            call.resolve();
        } catch (Exception e) {
            call.reject("No hay ningún reproductor de vídeo instalado");
        }
    }

    @PluginMethod
    public void orientation(PluginCall call) {
        // Without "landscape", rotation is freed again.
        boolean landscape = call.getBoolean("landscape", false);
        getActivity().runOnUiThread(() -> {
            // Horizontal por sensor; si no, libre según el ajuste de rotación del usuario
            getActivity().setRequestedOrientation(landscape
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            call.resolve();
        });
    }

    // ── Huella estable del dispositivo ──
    // Android ID hasheado (SHA-256) con prefijo fijo; se devuelven los
    // primeros 16 bytes en hexadecimal.
    @PluginMethod
    public void deviceFp(PluginCall call) {
        // On any failure "fp" is an empty string rather than a rejection.
        JSObject o = new JSObject();
        try {
            String aid = android.provider.Settings.Secure.getString(
                getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            // The fixed prefix makes this hash differ from a plain SHA-256 of the same ID; 16
            // bytes give 32 hex characters.
            byte[] d = md.digest(("zappa|" + aid).getBytes("UTF-8"));
            StringBuilder fp = new StringBuilder();
            for (int i = 0; i < 16; i++) fp.append(String.format("%02x", d[i]));
            o.put("fp", fp.toString());
        } catch (Exception e) { o.put("fp", ""); }
        call.resolve(o);
    }

    // Abre una URL http(s) en el navegador del sistema. Otros esquemas se
    // rechazan.
    @PluginMethod
    public void openUrl(PluginCall call) {
        String url = call.getString("url", "");
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            call.reject("URL no válida"); return;
        }
        try {
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(it);
            call.resolve();
        } catch (Exception e) { call.reject("No hay ningún navegador instalado"); }
    }

    // Guarda el JSON para Android Auto en auto.json (a través de un archivo
    // temporal) y avisa al servicio de que los datos han cambiado.
    @PluginMethod
    public void autoData(PluginCall call) {
        // A missing json value is written as an empty file.
        String json = call.getString("json", "");
        try {
            File tmp = new File(getContext().getFilesDir(), "auto.json.tmp");
            try (java.io.FileOutputStream f = new java.io.FileOutputStream(tmp)) {
                f.write(json.getBytes("UTF-8"));
            }
            // The temp file is written completely before the rename, so auto.json is replaced
            // whole rather than written in place.
            tmp.renameTo(new File(getContext().getFilesDir(), "auto.json"));
            // The service is notified only after the rename.
            ZappaAutoService.dataChanged();
            call.resolve();
        } catch (Exception e) { call.reject(e.getMessage()); }
    }

    // Tema del sistema (oscuro/claro del móvil)
    @PluginMethod
    public void sysTheme(PluginCall call) {
        JSObject o = new JSObject();
        o.put("dark", MainActivity.systemDark(getContext()));
        call.resolve(o);
    }
    // Avisa a la página cuando cambia el tema del sistema
    void sysThemeChanged(boolean dark) {
        JSObject o = new JSObject(); o.put("dark", dark);
        notifyListeners("sysTheme", o);
    }
    // La web indica si la interfaz es clara (true) para ajustar las barras
    // del sistema.
    @PluginMethod
    public void setUiTheme(PluginCall call) {
        // Stored before the UI-thread update is scheduled, so applyBarsSafe runs after the new
        // value is set.
        MainActivity.lightUi = call.getBoolean("light", false);
        getActivity().runOnUiThread(() -> {
            if (getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).applyBarsSafe();
            call.resolve();
        });
    }

    // El volcado del último cierre inesperado, si lo hubo. Se lee (hasta 6000
    // bytes) y se borra.
    @PluginMethod
    public void lastCrash(PluginCall call) {
        // Without a crash file the reply is an empty object with no "text" key.
        JSObject o = new JSObject();
        try {
            File f = new File(getContext().getFilesDir(), "crash.txt");
            if (f.exists()) {
                // A single read of up to 6000 bytes; a result of -1 becomes an empty string.
                byte[] b = new byte[(int) Math.min(f.length(), 6000)];
                try (java.io.FileInputStream fi = new java.io.FileInputStream(f)) {
                    int n = fi.read(b); o.put("text", new String(b, 0, Math.max(0, n), "UTF-8"));
                }
                // Deleted after reading, so each crash is reported once.
                f.delete();
            }
        } catch (Throwable ignored) {}
        // Errors are swallowed, and the call always resolves.
        call.resolve(o);
    }

    /**
     * Unlike pause, this clears the media items, hides the view and stops the ticker.
     */
    @PluginMethod
    public void stop(PluginCall call) {
        main.post(() -> {
            if (player != null) { player.stop(); player.clearMediaItems(); }
            if (view != null) view.setVisibility(View.GONE);
            main.removeCallbacks(ticker);
            call.resolve();
        });
    }

    // Pausa sin salir: para el reproductor pero mantiene la fuente cargada
    // → al reanudar sigue donde estaba.
    @PluginMethod
    public void pause(PluginCall call) {
        // Playback is only held, so the ticker keeps running while items are loaded and status
        // keeps reaching the page.
        main.post(() -> { if (player != null) player.setPlayWhenReady(false); emitStatus(); call.resolve(); });
    }
    @PluginMethod
    public void resume(PluginCall call) {
        main.post(() -> {
            if (player != null) {
                // Si quedó en IDLE con la fuente cargada, se vuelve a preparar
                // antes de reanudar.
                if (player.getPlaybackState() == Player.STATE_IDLE
                        && player.getMediaItemCount() > 0) player.prepare();
                player.setPlayWhenReady(true);
                // Removing before reposting keeps a single ticker chain.
                main.removeCallbacks(ticker); main.post(ticker);
            }
            emitStatus(); call.resolve();
        });
    }
    @PluginMethod
    public void seek(PluginCall call) {
        // Fractional ms are truncated and negatives clamped to 0; without a player, emitStatus
        // does nothing and the call still resolves.
        double ms = call.getDouble("ms", 0.0);
        main.post(() -> { if (player != null) player.seekTo(Math.max(0, (long) ms)); emitStatus(); call.resolve(); });
    }

    // Pausa al salir de la app, salvo que siga en la ventana flotante. Se
    // espera un instante antes de comprobar isInPictureInPictureMode().
    @Override protected void handleOnPause() {
        // After 350 ms the activity is checked for PiP, and playback is held only when it is not
        // in PiP.
        main.postDelayed(() -> {
            boolean pip = getActivity() != null && getActivity().isInPictureInPictureMode();
            if (player != null && !pip) player.setPlayWhenReady(false);
        }, 350);
    }
    /**
     * Posted so the release happens on the player's thread; the player becomes null, but the view
     * stays attached.
     */
    @Override protected void handleOnDestroy() {
        main.post(() -> {
            if (player != null) { player.release(); player = null; }
        });
    }
}
