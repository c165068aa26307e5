/*
 * Downloads an http or https URL on a pooled background thread into a temporary file in the app
 * cache directory, emitting throttled 'progress' events, and can move the result into the files
 * directory under a sanitized name. Each download registers an AtomicBoolean under its id in a
 * shared concurrent map; cancel sets that flag and the copy loop checks it after every read. stat
 * reports on a sanitized name in the files directory, and remove deletes a path only when it
 * resolves inside the cache directory.
 */
package com.welvalix.zappa;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Descarga nativa con progreso emitido por evento 'progress'.
 */
@CapacitorPlugin(name = "ZappaHttp")
public class ZappaHttpPlugin extends Plugin {

    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * If two downloads use the same id, the later put replaces the earlier flag, so cancel reaches
     * only the newest one; the two-argument remove in finally drops an entry only if it is still
     * this download's own flag.
     */
    private final Map<String, AtomicBoolean> cancels = new ConcurrentHashMap<>();

    @PluginMethod
    public void download(PluginCall call) {
        final String url = call.getString("url");
        final String id = call.getString("id", "dl");
        final int timeout = call.getInt("timeout", 600000);
        final String keep = call.getString("keep");
        // A null URL or any scheme other than http or https is rejected before a cancel flag is
        // registered.
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            call.reject("URL no válida", "BAD_URL");
            return;
        }

        final AtomicBoolean canceled = new AtomicBoolean(false);
        cancels.put(id, canceled);

        pool.execute(() -> {
            HttpURLConnection conn = null;
            File tmp = null;
            try {
                String current = url;
                int hops = 0;
                while (true) {
                    URL u = new URL(current);
                    conn = (HttpURLConnection) u.openConnection();
                    conn.setConnectTimeout(30000);
                    // The read timeout never drops below 30 s, so a timeout of 1000 still gives
                    // 30000.
                    conn.setReadTimeout(Math.max(30000, timeout));
                    conn.setInstanceFollowRedirects(false);
                    conn.setRequestProperty("User-Agent", "Zappa/3.2 (Android)");
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    int code = conn.getResponseCode();
                    String loc = conn.getHeaderField("Location");
                    // Because hops is post-incremented, hops 0 to 4 pass and up to five redirects
                    // are followed; a sixth 3xx, or a 3xx without Location, falls to the status
                    // check and is rejected as "HTTP 3xx". A relative Location is resolved against
                    // the current URL.
                    if (code >= 300 && code < 400 && loc != null && hops++ < 5) {
                        current = new URL(u, loc).toString();
                        conn.disconnect();
                        continue;
                    }
                    if (code < 200 || code >= 300) {
                        // Returning here skips the catch block, but finally still disconnects and
                        // unregisters the flag.
                        call.reject("HTTP " + code, "HTTP");
                        return;
                    }
                    break;
                }

                long total = conn.getContentLengthLong(); // -1 si no se conoce
                tmp = File.createTempFile("zappa", ".dat", getContext().getCacheDir());

                long loaded = 0;
                try (InputStream in = new BufferedInputStream(conn.getInputStream(), 65536);
                     OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[65536];
                    int r;
                    long lastTick = 0;
                    while ((r = in.read(buf)) != -1) {
                        // The flag is seen only after a read returns, so a stalled read delays
                        // cancellation until the read timeout; the thrown exception leads to a
                        // CANCEL rejection.
                        if (canceled.get()) throw new InterruptedIOException("cancelado");
                        out.write(buf, 0, r);
                        loaded += r;
                        long now = System.currentTimeMillis();
                        // lastTick starts at 0, so the first chunk always emits an event.
                        if (now - lastTick > 250) { // como máximo ~4 actualizaciones/s
                            progress(id, loaded, total);
                            lastTick = now;
                        }
                    }
                }
                // When the length is unknown (-1) or 0, the final event reports total equal to
                // loaded, so listeners see completion.
                progress(id, loaded, total > 0 ? total : loaded);

                File result = tmp;
                if (keep != null && keep.length() > 0) {
                    // Every character outside A-Z, a-z, 0-9, '.', '_' and '-' becomes '_', e.g.
                    // "a/b c.mp3" becomes "a_b_c.mp3"; stat uses the same rule so names match.
                    File dest = new File(getContext().getFilesDir(), keep.replaceAll("[^A-Za-z0-9._-]", "_"));
                    if (dest.exists()) dest.delete();
                    // If the rename fails, the temporary file's path is returned instead.
                    if (tmp.renameTo(dest)) result = dest;
                }
                JSObject ret = new JSObject();
                ret.put("path", result.getAbsolutePath());
                ret.put("size", result.length());
                call.resolve(ret);
            } catch (Exception e) {
                if (tmp != null) tmp.delete();
                // The error code depends on the flag, not the exception type, so any failure after
                // cancel reports CANCEL.
                if (canceled.get()) call.reject("cancelado", "CANCEL");
                else call.reject(e.getMessage() != null ? e.getMessage() : "error de red", "NET");
            } finally {
                if (conn != null) conn.disconnect();
                cancels.remove(id, canceled);
            }
        });
    }

    private void progress(String id, long loaded, long total) {
        JSObject ev = new JSObject();
        ev.put("id", id);
        ev.put("loaded", loaded);
        ev.put("total", total);
        notifyListeners("progress", ev);
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        String id = call.getString("id", "dl");
        AtomicBoolean flag = cancels.get(id);
        if (flag != null) flag.set(true);
        call.resolve();
    }

    @PluginMethod
    public void stat(PluginCall call) {
        String name = call.getString("name", "");
        File f = new File(getContext().getFilesDir(), name.replaceAll("[^A-Za-z0-9._-]", "_"));
        JSObject ret = new JSObject();
        // An empty file counts as not existing.
        ret.put("exists", f.exists() && f.length() > 0);
        ret.put("path", f.getAbsolutePath());
        ret.put("size", f.length());
        ret.put("mtime", f.lastModified());
        call.resolve(ret);
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String path = call.getString("path");
        if (path != null) {
            try {
                File base = getContext().getCacheDir().getCanonicalFile();
                File f = new File(path).getCanonicalFile();
                // Appending the separator excludes the cache directory itself and siblings whose
                // names merely start with it, such as "cache2".
                if (f.getPath().startsWith(base.getPath() + File.separator)) {
                    f.delete();
                }
            } catch (IOException e) {
                // ruta no resoluble: no se borra nada
            }
        }
        call.resolve();
    }
}
