/*
 * Connects a web layer to Cast playback. cast() sends to a connected session if there is one;
 * otherwise it stores the request in pending and opens a device chooser, and the session listener
 * sends that request once a session starts or resumes. ensure() creates the CastContext once and
 * registers the listener, and nothing else calls it, so status() reports unavailable until cast()
 * has run. state() pushes the same shape that status() returns as a "state" event on session
 * changes. send() builds the media load and reports its outcome as "loaded" or "error" events,
 * never through the plugin call.
 */
package com.welvalix.zappa;

import android.content.Context;
import android.net.Uri;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.app.MediaRouteControllerDialog;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

/**
 * Chromecast nativo mediante el Cast SDK (CAF). El selector de dispositivos
 * es el MediaRouteChooserDialog, envuelto en un tema MediaRouter.
 *
 * CastContext.getSharedInstance() puede lanzar al inicializarse, así que se
 * llama de forma perezosa y dentro de un try; el error queda guardado para
 * devolverlo en el mensaje de rechazo.
 */
@CapacitorPlugin(name = "ZappaCast")
public class ZappaCastPlugin extends Plugin {

    /**
     * Null until ensure() succeeds; session(), status(), stop() and handleOnDestroy() all read
     * null as "no Cast".
     */
    private CastContext ctx;
    /**
     * Data of a cast() call waiting for a session. It is set just before the chooser opens,
     * consumed on start or resume, and cleared on start failure or a chooser error; a second
     * cast() overwrites it.
     */
    private JSObject pending;
    /**
     * Makes initialisation one-shot: after a failed attempt ensure() keeps returning false for the
     * life of this plugin instance.
     */
    private boolean tried = false;
    /**
     * Holds "SimpleName: message" of the initialisation failure so cast() can append it to its
     * rejection.
     */
    private String initError = null;

    private final SessionManagerListener<CastSession> listener =
            new SessionManagerListener<CastSession>() {
        public void onSessionStarting(CastSession s) {}
        // State is broadcast first, then the waiting request is sent and cleared so a later
        // session event cannot replay it.
        public void onSessionStarted(CastSession s, String id) { state(); if (pending != null) { send(s, pending); pending = null; } }
        public void onSessionStartFailed(CastSession s, int e) {
            // Sin esto, si el receptor rechaza la conexión nunca avisamos y el
            // usuario se queda esperando algo que no va a llegar.
            pending = null;
            JSObject d = new JSObject(); d.put("message", "No se pudo conectar con el dispositivo");
            notifyListeners("error", d);
            state();
        }
        public void onSessionEnding(CastSession s) {}
        public void onSessionEnded(CastSession s, int e) { state(); }
        public void onSessionResuming(CastSession s, String id) {}
        // Resuming an earlier session delivers the waiting request exactly as a fresh start does.
        public void onSessionResumed(CastSession s, boolean wasSuspended) { state(); if (pending != null) { send(s, pending); pending = null; } }
        public void onSessionResumeFailed(CastSession s, int e) { state(); }
        public void onSessionSuspended(CastSession s, int reason) { state(); }
    };

    /** Inicialización perezosa y, sobre todo, segura. */
    private boolean ensure() {
        if (ctx != null) return true;
        // tried was set before the SDK call, so a throwing initialisation is never retried.
        if (tried) return false;
        tried = true;
        try {
            ctx = CastContext.getSharedInstance(getContext());
            // The listener is registered only on success, which matches handleOnDestroy() removing
            // it only when ctx is non-null.
            ctx.getSessionManager().addSessionManagerListener(listener, CastSession.class);
            return true;
        } catch (Throwable t) {
            // If getSharedInstance() succeeded but registering the listener threw, this drops the
            // context so the plugin consistently reports unavailable.
            ctx = null;
            // An exception of class X with message m becomes "X: m"; a null message gives "X:
            // null".
            initError = t.getClass().getSimpleName() + ": " + t.getMessage();
            return false;
        }
    }

    // El CastContext vive con el proceso: al destruirse la Activity se suelta este plugin.
    @Override protected void handleOnDestroy() {
        if (ctx != null) ctx.getSessionManager().removeSessionManagerListener(listener, CastSession.class);
    }

    /** Envuelve la Activity con un tema MediaRouter. */
    private Context themed() {
        // The same MediaRouter style is also passed to the dialog constructors in cast() and
        // manage().
        return new ContextThemeWrapper(getActivity(),
                androidx.mediarouter.R.style.Theme_MediaRouter);
    }

    private CastSession session() {
        if (ctx == null) return null;
        CastSession s = ctx.getSessionManager().getCurrentCastSession();
        // A session object that exists but is not connected counts as absent, so cast() opens the
        // chooser instead of sending.
        return (s != null && s.isConnected()) ? s : null;
    }

    private void state() {
        JSObject o = new JSObject();
        CastSession s = session();
        o.put("available", ctx != null);
        o.put("connected", s != null);
        // Empty string rather than null when there is no session or device, so the web side always
        // receives a string.
        o.put("device", (s != null && s.getCastDevice() != null) ? s.getCastDevice().getFriendlyName() : "");
        notifyListeners("state", o);
    }

    @PluginMethod
    public void status(PluginCall call) {
        // Does not call ensure(), so before the first cast() this reports available false even on
        // a device where Cast would work.
        CastSession s = session();
        JSObject o = new JSObject();
        o.put("available", ctx != null);
        o.put("connected", s != null);
        o.put("device", (s != null && s.getCastDevice() != null) ? s.getCastDevice().getFriendlyName() : "");
        call.resolve(o);
    }

    @PluginMethod
    public void cast(PluginCall call) {
        // Captured before the thread hop; this same object may be stored in pending and sent later
        // by the listener.
        JSObject c = call.getData();
        // Initialisation, session lookup and dialogs all happen on the UI thread.
        getActivity().runOnUiThread(() -> {
            if (!ensure()) {
                // Decirlo crudo: si el SDK cae, este texto es lo que permite
                // distinguir "no hay dispositivo" de "la librería ha fallado".
                call.reject("Chromecast no disponible en este dispositivo"
                        + (initError != null ? " (" + initError + ")" : ""));
                return;
            }
            CastSession s;
            try {
                s = session();
            } catch (Throwable t) {
                call.reject("Chromecast no disponible");
                return;
            }
            // With a connected session the load starts now; the call still resolves below without
            // waiting, because the load result arrives only as an event.
            if (s != null) { send(s, c); }
            else {
                // Stored before the dialog is shown, so a session started from the chooser finds
                // it.
                pending = c;
                try {
                    MediaRouteChooserDialog dlg =
                            new MediaRouteChooserDialog(themed(),
                                    androidx.mediarouter.R.style.Theme_MediaRouter);
                    // Limitar la lista a las rutas que acepta el Cast SDK.
                    dlg.setRouteSelector(ctx.getMergedSelector());
                    dlg.show();
                } catch (Throwable t) {
                    pending = null;
                    call.reject("No se pudo buscar dispositivos ("
                            + t.getClass().getSimpleName() + ": " + t.getMessage() + ")");
                    return;
                }
            }
            // Resolving means only that the request was sent or is waiting for a device, not that
            // playback began.
            call.resolve();
        });
    }

    @PluginMethod
    public void manage(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                CastSession s = session();
                // The controller dialog opens only when connected; any error is swallowed and the
                // call always resolves.
                if (s != null) new MediaRouteControllerDialog(themed(),
                        androidx.mediarouter.R.style.Theme_MediaRouter).show();
            } catch (Throwable t) {}
            call.resolve();
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Resolves even when there is no context or ending the session throws.
        getActivity().runOnUiThread(() -> { try { if (ctx != null) ctx.getSessionManager().endCurrentSession(true); } catch (Throwable t) {} call.resolve(); });
    }

    private void send(CastSession s, JSObject c) {
        try {
            String url = c.getString("url");
            boolean live = c.optBoolean("live", false);
            String mime = c.getString("contentType", "video/mp4");

            // Metadatos: título, subtítulo y carátula.
            MediaMetadata md = new MediaMetadata(
                    live ? MediaMetadata.MEDIA_TYPE_GENERIC : MediaMetadata.MEDIA_TYPE_MOVIE);
            md.putString(MediaMetadata.KEY_TITLE, c.getString("title", "Zappa"));
            String sub = c.getString("subtitle", "");
            if (sub != null && sub.length() > 0) md.putString(MediaMetadata.KEY_SUBTITLE, sub);
            String img = c.getString("image", "");
            // Only values starting with "http" (which includes "https") become artwork; an empty
            // or other value is skipped.
            if (img != null && img.startsWith("http")) md.addImage(new WebImage(Uri.parse(img)));

            MediaInfo.Builder b = new MediaInfo.Builder(url)
                    .setStreamType(live ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType(mime)
                    .setMetadata(md);
            // A content type such as "application/x-mpegURL" lowercases to include "mpegurl" and
            // gets TS segment hints.
            if (mime.toLowerCase().contains("mpegurl")) { b.setHlsSegmentFormat("ts"); b.setHlsVideoSegmentFormat("mpeg2_ts"); }

            RemoteMediaClient rmc = s.getRemoteMediaClient();
            // Without a remote media client nothing is loaded and no event fires.
            if (rmc == null) return;
            // Position is read in seconds: 12.5 becomes 12500 ms; for live it is ignored and
            // playback starts at 0.
            long posMs = (long) (c.optDouble("position", 0) * 1000);
            MediaLoadRequestData req = new MediaLoadRequestData.Builder()
                    .setMediaInfo(b.build()).setAutoplay(true)
                    .setCurrentTime(live ? 0 : posMs).build();
            rmc.load(req).setResultCallback(result -> {
                JSObject o = new JSObject();
                o.put("ok", result.getStatus().isSuccess());
                o.put("device", s.getCastDevice() != null ? s.getCastDevice().getFriendlyName() : "");
                // Success emits "loaded" with ok and device name; failure emits "error" with a
                // fixed message instead of that payload.
                notifyListeners(result.getStatus().isSuccess() ? "loaded" : "error", result.getStatus().isSuccess() ? o : msg("El dispositivo no pudo reproducir este contenido"));
            });
        } catch (Exception e) {
            // Exceptions thrown while building or starting the load become an "error" event, using
            // fallback text when the message is null.
            notifyListeners("error", msg(e.getMessage() != null ? e.getMessage() : "error al enviar"));
        }
    }

    private JSObject msg(String m) { JSObject o = new JSObject(); o.put("message", m); return o; }

}
