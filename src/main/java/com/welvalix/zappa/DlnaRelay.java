/*
 * Runs a small HTTP server on a system-chosen port that TVs reach by id. add registers an upstream
 * and returns its id, the accept thread hands each connection to the pool, and serve sends it to
 * serveFile or serveHls. Both fetch through open, which stores any failure in the Source for
 * upstreamError, and stream with copy while the id still maps to that same Source, so clear stops
 * every transfer. The one instance comes from get and is shared by all callers.
 */
package com.welvalix.zappa;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Puente HTTP en el móvil para las TVs DLNA: la TV pide /z/<id>.ts o /z/<id>.mp4 y el móvil trae
 * la fuente con su User-Agent y se la reenvía. Un HLS (maestra → variante → segmentos, los
 * directos se releen) sale como un único flujo MPEG-TS continuo.
 */
final class DlnaRelay {

    /**
     * One registered upstream. hit and error are written on pool threads and read on other threads
     * through hit() and upstreamError(), hence volatile.
     */
    private static final class Source {
        final String url, ua, mime;
        final boolean hls;
        volatile boolean hit;
        volatile String error;
        Source(String url, String ua, String mime, boolean hls) {
            this.url = url; this.ua = ua; this.mime = mime; this.hls = hls;
        }
    }

    private static DlnaRelay shared;
    private final ServerSocket server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Keyed by the decimal id from next; concurrent because add and clear run on callers' threads
     * while serve threads look ids up.
     */
    private final Map<String, Source> sources = new ConcurrentHashMap<>();
    /**
     * Starts at 0, so the first id is "1". Ids are not reused after clear, so a request for an old
     * id gets 404.
     */
    private final AtomicInteger next = new AtomicInteger();

    /** IPv4 del móvil en la WiFi, o null si no hay. */
    static String lanIp(Context c) {
        WifiManager wm = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
        int ip = info != null ? info.getIpAddress() : 0;
        if (ip == 0) return null;
        // getIpAddress() da los octetos en orden inverso (little-endian).
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
    }

    /**
     * Synchronized so concurrent first calls open one socket; if binding fails, shared stays null
     * and the next call tries again.
     */
    static synchronized DlnaRelay get() {
        if (shared == null) {
            try { shared = new DlnaRelay(); }
            catch (IOException e) { throw new IllegalStateException("No se pudo abrir el puente: " + e.getMessage()); }
        }
        return shared;
    }

    private DlnaRelay() throws IOException {
        // Port 0 lets the system choose a free port, which callers read through port().
        server = new ServerSocket(0);
        // Loops until accept throws. Each connection gets its own pool thread, since a live HLS
        // stream can hold a connection as long as the broadcast lasts.
        Thread t = new Thread(() -> {
            while (true) {
                try { Socket s = server.accept(); pool.execute(() -> serve(s)); }
                catch (IOException e) { return; }
            }
        }, "zappa-relay");
        // Daemon, so this thread never keeps the process alive.
        t.setDaemon(true);
        t.start();
    }

    String add(String url, String ua, String mime, boolean hls) {
        String id = Integer.toString(next.incrementAndGet());
        sources.put(id, new Source(url, ua, mime, hls));
        return id;
    }

    int port() { return server.getLocalPort(); }

    /**
     * True once any TV has requested this id, by GET or HEAD.
     */
    boolean hit(String id) { Source s = sources.get(id); return s != null && s.hit; }

    /**
     * The last upstream failure for this source, e.g. "HTTP 403", or null.
     */
    String upstreamError(String id) { Source s = sources.get(id); return s != null ? s.error : null; }

    /** Olvida todas las fuentes; los envíos en curso se cortan en el siguiente tramo. */
    void clear() { sources.clear(); }

    // ── servidor ──

    private static final Pattern SEQUENCE = Pattern.compile("#EXT-X-MEDIA-SEQUENCE:\\s*(\\d+)");
    private static final Pattern TARGET = Pattern.compile("#EXT-X-TARGETDURATION:\\s*(\\d+)");
    /**
     * Only GET or HEAD of /z/<id>.ts or .mp4 with an optional query. The id can't contain '/', '.'
     * or '?', so "GET /z/7.ts?x=1 HTTP/1.1" gives id "7". The extension isn't checked against the
     * source.
     */
    private static final Pattern REQ = Pattern.compile("^(GET|HEAD) /z/([^/.?]+)\\.(ts|mp4)(\\?\\S*)? HTTP/1\\.[01]$");

    private void serve(Socket sock) {
        try (Socket s = sock; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            // Bounds each read, so a client that stops sending headers releases its thread.
            s.setSoTimeout(20000);
            String line = readLine(in);
            // Headers are read and discarded up to the blank line; end of stream also stops the
            // loop.
            while (true) { String h = readLine(in); if (h == null || h.isEmpty()) break; }
            Matcher m = REQ.matcher(line == null ? "" : line);
            String id = m.matches() ? m.group(2) : null;
            Source src = id != null ? sources.get(id) : null;
            // An unknown id, an unmatched request line or a source removed by clear all give 404.
            if (src == null) { head(out, "404 Not Found", "text/plain"); return; }
            src.hit = true;
            // group(1) is safe here: a non-null src means the pattern matched.
            boolean onlyHead = m.group(1).equals("HEAD");
            if (src.hls) serveHls(id, src, out, onlyHead);
            else serveFile(id, src, out, onlyHead);
        } catch (IOException ignored) {
            // la TV cerró la conexión
        }
    }

    private void serveFile(String id, Source src, OutputStream out, boolean onlyHead) throws IOException {
        // The upstream is contacted before any reply, so a failed fetch becomes 502 instead of an
        // empty 200.
        HttpURLConnection c = open(src, src.url);
        if (c == null) { head(out, "502 Bad Gateway", "text/plain"); return; }
        head(out, "200 OK", src.mime);
        // HEAD only checks that the upstream answers; its body is left unread.
        if (onlyHead) c.disconnect();
        else copy(c, out, () -> sources.get(id) == src);
    }

    private void serveHls(String id, Source src, OutputStream out, boolean onlyHead) throws IOException {
        String url = src.url;
        String list = text(src, url);
        // Lista maestra: se sigue la primera variante.
        if (list != null && list.contains("#EXT-X-STREAM-INF")) {
            List<String> variants = uris(list);
            // Variant URIs resolve against the master's URL, so a relative "hi/index.m3u8" sits
            // beside the master. A master without variants gives a null list and so a 502.
            url = variants.isEmpty() ? url : new URL(new URL(url), variants.get(0)).toString();
            list = variants.isEmpty() ? null : text(src, url);
        }
        if (list == null) { head(out, "502 Bad Gateway", "text/plain"); return; }
        // Headers go out once; every segment, across reloads, follows as one continuous body.
        head(out, "200 OK", "video/mp2t");
        if (onlyHead) return;
        long sent = -1; // número de secuencia del último segmento enviado
        // Identity check: stops as soon as the id no longer maps to this Source, e.g. after clear.
        while (sources.get(id) == src) {
            long seq = 0;
            Matcher ms = SEQUENCE.matcher(list);
            // Without a media-sequence tag the first segment counts as 0.
            if (ms.find()) seq = Long.parseLong(ms.group(1));
            for (String seg : uris(list)) {
                // A segment's number is the media sequence plus its position, and only numbers
                // above sent go out. E.g. sent = 12 and a reload starting at 11 with three
                // segments: 11 and 12 are skipped, 13 is sent.
                if (seq > sent) {
                    HttpURLConnection c = open(src, new URL(new URL(url), seg).toString());
                    // A failed segment ends the response; with no length sent, closing the
                    // connection marks its end.
                    if (c == null) return;
                    copy(c, out, () -> sources.get(id) == src);
                    out.flush();
                    sent = seq;
                }
                seq++;
            }
            // A finished or on-demand playlist stops after one pass.
            if (list.contains("#EXT-X-ENDLIST")) return;
            // Directo: se relee la lista cada media duración de segmento.
            Matcher mt = TARGET.matcher(list);
            // TARGETDURATION is in seconds, so ×500 ms is half of it: 6 gives 3000 ms. Without the
            // tag it waits 2000 ms, and never less than 500 ms.
            long wait = mt.find() ? Long.parseLong(mt.group(1)) * 500 : 2000;
            try { Thread.sleep(Math.max(500, wait)); } catch (InterruptedException e) { return; }
            list = text(src, url);
            // A failed reload ends the stream; open has already stored the reason.
            if (list == null) return;
        }
    }

    // ── origen ──

    /** Abre la fuente con el UA pedido; si falla, guarda el motivo y devuelve null. */
    private static HttpURLConnection open(Source src, String url) {
        // Any 2xx returns the live connection, which the caller must read or disconnect; any other
        // code stores "HTTP <code>".
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", src.ua);
            int code = c.getResponseCode();
            if (code >= 200 && code < 300) return c;
            c.disconnect();
            src.error = "HTTP " + code;
        } catch (IOException e) {
            // Falls back to the exception's class name, so a failure never leaves error null.
            src.error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        }
        return null;
    }

    /**
     * Reads the whole body into memory; only playlists come through here, segments are streamed by
     * copy.
     */
    private static String text(Source src, String url) throws IOException {
        HttpURLConnection c = open(src, url);
        if (c == null) return null;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        copy(c, bo, () -> true);
        return bo.toString("UTF-8");
    }

    /** Pasa el cuerpo de la fuente a out mientras go lo permita, y cierra la conexión. */
    private static void copy(HttpURLConnection c, OutputStream out, BooleanSupplier go) throws IOException {
        try (InputStream in = c.getInputStream()) {
            // 64 KiB chunks. go is checked after each read, so a stopped source is noticed within
            // one chunk and that chunk is dropped; disconnect in finally runs even when writing to
            // the TV fails.
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0 && go.getAsBoolean()) out.write(b, 0, n);
        } finally { c.disconnect(); }
    }

    private static List<String> uris(String list) {
        List<String> out = new ArrayList<>();
        // Each non-blank line not starting with '#' is a URI, kept in order; splitting accepts LF
        // and CRLF endings.
        for (String l : list.split("\r?\n")) {
            l = l.trim();
            if (!l.isEmpty() && !l.startsWith("#")) out.add(l);
        }
        return out;
    }

    private static void head(OutputStream out, String status, String mime) throws IOException {
        // No Content-Length, so the body ends when the connection closes; the DLNA header marks
        // the response as a stream for renderers.
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + mime +
                "\r\ntransferMode.dlna.org: Streaming\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        // Reads byte by byte up to LF, dropping every CR. Returns null only when the stream ends
        // before any byte, so a blank line gives "" and ends the header loop.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
        return c == -1 && b.size() == 0 ? null : b.toString("US-ASCII");
    }
}
