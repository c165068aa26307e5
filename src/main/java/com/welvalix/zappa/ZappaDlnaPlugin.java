/*
 * Finds DLNA renderers on the local network and controls their AVTransport service over SOAP.
 * discover() multicasts SSDP searches, gathers Location headers until the timeout, then fetches
 * each description and keeps devices with an AVTransport controlURL, which serves as both id and
 * control. play() can route the source through the DlnaRelay bridge, then stops the renderer, sets
 * the transport URI with DIDL-Lite metadata, sends Play and polls GetTransportInfo to decide
 * between resolving and rejecting. stop() halts the renderer and clears the relay. All socket work
 * and sleeping runs on the cached pool, and soap() and http() serve every verb.
 */
package com.welvalix.zappa;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Casting a TVs por DLNA: descubrimiento SSDP y control AVTransport por SOAP,
 * a mano, sin librerías.
 *
 * Todo el tiempo de sockets va en un hilo del pool.
 *
 * Verbos:
 *   discover  { timeout }                                          → { devices }
 *   play      { control, url, title, mime, ua, live, direct }      → { state, relay, asked }
 *   stop      { control }                                          → {}
 */
@CapacitorPlugin(name = "ZappaDlna")
public class ZappaDlnaPlugin extends Plugin {

    // Grupo multicast SSDP; la propiedad zappa.ssdp.addr lo cambia (p. ej. 127.0.0.1 en pruebas).
    private static final String SSDP_ADDR = System.getProperty("zappa.ssdp.addr", "239.255.255.250");
    /**
     * Destination port for searches and also part of the HOST header.
     */
    private static final int SSDP_PORT = 1900;
    /**
     * Used as the M-SEARCH target, as the namespace of every SOAP action and as the prefix of the
     * SOAPACTION header.
     */
    private static final String ST_AVT = "urn:schemas-upnp-org:service:AVTransport:1";

    // Toda la red y todo el sueño van fuera del hilo que llama.
    private final ExecutorService pool = Executors.newCachedThreadPool();

    @PluginMethod
    public void discover(final PluginCall call) {
        // Listening window in milliseconds after the searches are sent.
        final int timeout = call.getInt("timeout", 3500);
        pool.execute(() -> {
            // The set drops a Location repeated across targets or bursts and keeps arrival order.
            Set<String> locations = new LinkedHashSet<>();
            WifiManager.MulticastLock mcast = null;
            try {
                // Sin multicast lock muchos móviles descartan las respuestas SSDP.
                WifiManager wm = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    mcast = wm.createMulticastLock("zappa-dlna");
                    // Not reference-counted, so the single release() on either exit path frees it.
                    mcast.setReferenceCounted(false);
                    mcast.acquire();
                }
                // The socket is created unbound so address reuse can be set before binding to an
                // ephemeral port, where unicast replies arrive.
                try (DatagramSocket sock = new DatagramSocket(null)) {
                    sock.setReuseAddress(true);
                    sock.bind(new InetSocketAddress(0));
                    // A short receive timeout lets the loop recheck the deadline; each timeout
                    // simply continues.
                    sock.setSoTimeout(400);
                    InetAddress group = InetAddress.getByName(SSDP_ADDR);

                    // Two search targets sent in two bursts gives four datagrams in all.
                    String[] sts = { ST_AVT, "urn:schemas-upnp-org:device:MediaRenderer:1" };
                    // 2 tandas: el UDP se pierde a veces.
                    for (int burst = 0; burst < 2; burst++) {
                        for (String st : sts) {
                            String msg = "M-SEARCH * HTTP/1.1\r\n" +
                                    "HOST: " + SSDP_ADDR + ":" + SSDP_PORT + "\r\n" +
                                    "MAN: \"ssdp:discover\"\r\n" +
                                    "MX: 2\r\n" +
                                    "ST: " + st + "\r\n" +
                                    "USER-AGENT: Android/1 UPnP/1.1 Zappa/3.10\r\n\r\n";
                            byte[] b = msg.getBytes(StandardCharsets.US_ASCII);
                            sock.send(new DatagramPacket(b, b.length, group, SSDP_PORT));
                        }
                    }

                    // The buffer is reused, but each reply is decoded only up to p.getLength(), so
                    // bytes left from a longer earlier packet are not read; replies over 4096
                    // bytes are cut.
                    byte[] buf = new byte[4096];
                    long end = System.currentTimeMillis() + timeout;
                    while (System.currentTimeMillis() < end) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        try { sock.receive(p); } catch (SocketTimeoutException e) { continue; }
                        String resp = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                        Matcher m = Pattern.compile("(?im)^location:\\s*(\\S+)").matcher(resp);
                        if (m.find()) locations.add(m.group(1).trim());
                    }
                }
            } catch (Throwable t) {
                // The lock is released on the error path too; the return skips fetching
                // descriptions.
                if (mcast != null) try { mcast.release(); } catch (Throwable ignored) {}
                call.reject("No se pudo buscar en la WiFi: " + t.getMessage());
                return;
            }
            if (mcast != null) try { mcast.release(); } catch (Throwable ignored) {}

            JSArray out = new JSArray();
            // Deduplicates by control URL, so several Location URLs that lead to the same endpoint
            // give one device.
            Set<String> seen = new LinkedHashSet<>();
            for (String location : locations) {
                try {
                    // Any device whose description fails to load or parse is skipped silently, so
                    // discover() can resolve with an empty list.
                    String xml = http("GET", location, null, null, 2500);
                    String control = controlUrl(xml, location);
                    // A null controlURL means no usable AVTransport service, and a repeated one is
                    // a device already listed.
                    if (control == null || !seen.add(control)) continue;
                    JSObject d = new JSObject();
                    d.put("id", control); // el propio control vale de id
                    d.put("control", control);
                    // Falls back to "Smart TV" when there is no friendlyName; entities are decoded
                    // for display.
                    d.put("name", unxml(tag(xml, "friendlyName", "Smart TV")));
                    d.put("maker", unxml(tag(xml, "manufacturer", "")));
                    d.put("model", unxml(tag(xml, "modelName", "")));
                    out.put(d);
                } catch (Throwable ignored) {}
            }
            JSObject res = new JSObject();
            res.put("devices", out);
            call.resolve(res);
        });
    }

    @PluginMethod
    public void play(final PluginCall call) {
        final String control = call.getString("control");
        final String srcUrl = call.getString("url");
        final String title = call.getString("title", "Zappa");
        final String mime = call.getString("mime", "video/mp4");
        final String ua = call.getString("ua", "VLC/3.0.20 LibVLC/3.0.20");
        // getBoolean can yield null, which Boolean.TRUE.equals turns into false.
        final boolean live = Boolean.TRUE.equals(call.getBoolean("live", false));
        final boolean direct = Boolean.TRUE.equals(call.getBoolean("direct", false));
        // Both a control endpoint and a source URL are needed before any network work starts.
        if (control == null || srcUrl == null) { call.reject("Faltan datos"); return; }

        pool.execute(() -> {
            String playUrl = srcUrl;
            String relayId = null;
            try {
                String outMime = mime;
                // ¿Hay que reenviarlo por el puente del móvil?
                String ip = direct ? null : DlnaRelay.lanIp(getContext());
                if (ip != null) {
                    DlnaRelay relay = DlnaRelay.get();
                    // The query string is removed before the extension check: ".../list.m3u8?t=1"
                    // becomes ".../list.m3u8", so hls is true.
                    String lower = srcUrl.toLowerCase(Locale.ROOT).split("\\?")[0];
                    boolean hls = lower.endsWith(".m3u8") || mime.toLowerCase(Locale.ROOT).contains("mpegurl");
                    // HLS or live sources go out as TS through the bridge; anything else keeps the
                    // caller's type.
                    outMime = (hls || live) ? "video/mp2t" : mime;
                    relayId = relay.add(srcUrl, ua, outMime, hls);
                    String ext = outMime.equals("video/mp2t") ? ".ts" : ".mp4";
                    playUrl = "http://" + ip + ":" + relay.port() + "/z/" + relayId + ext;
                }

                // Parar lo que hubiera antes; si falla, da igual.
                try { soap(control, "Stop", ""); } catch (Throwable ignored) {}

                // DLNA.ORG_OP=01 dice a la TV que puede pedir tramos (seek); no se
                // anuncia para directos ni para TS.
                String pni = "http-get:*:" + outMime + ":" +
                        (live || outMime.equals("video/mp2t")
                                ? "DLNA.ORG_OP=00;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000"
                                : "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                // Title, protocolInfo and URL are escaped here, and the whole DIDL string is
                // escaped again when placed inside CurrentURIMetaData, so it travels as text
                // within the SOAP body.
                String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
                        "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
                        "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"0\" parentID=\"-1\" restricted=\"1\">" +
                        "<dc:title>" + xml(title) + "</dc:title>" +
                        "<upnp:class>object.item.videoItem" + (live ? ".videoBroadcast" : "") + "</upnp:class>" +
                        "<res protocolInfo=\"" + xml(pni) + "\">" + xml(playUrl) + "</res></item></DIDL-Lite>";

                // A failure here reaches the outer catch and rejects with the message built by
                // http().
                soap(control, "SetAVTransportURI",
                        "<CurrentURI>" + xml(playUrl) + "</CurrentURI>" +
                        "<CurrentURIMetaData>" + xml(didl) + "</CurrentURIMetaData>");

                // Si el primer Play falla, se reintenta una vez.
                try {
                    // A failed Play is retried once after 800 ms; a second failure goes to the
                    // outer catch.
                    soap(control, "Play", "<Speed>1</Speed>");
                } catch (Throwable first) {
                    Thread.sleep(800);
                    soap(control, "Play", "<Speed>1</Speed>");
                }

                // Comprobar que de verdad está reproduciendo, y no fiarse de un 200.
                String state = "";
                // About twelve one-second polls; a failed poll keeps the previous state, and
                // PLAYING ends the loop early.
                long deadline = System.currentTimeMillis() + 12000;
                while (System.currentTimeMillis() < deadline) {
                    Thread.sleep(1000);
                    try {
                        String info = soap(control, "GetTransportInfo", "");
                        state = tag(info, "CurrentTransportState", "").toUpperCase(Locale.ROOT);
                    } catch (Throwable ignored) {}
                    if (state.equals("PLAYING")) break;
                }

                // Y si había puente: ¿ha llegado la TV a pedirle el vídeo?
                boolean asked = relayId == null || DlnaRelay.get().hit(relayId);

                JSObject r = new JSObject();
                r.put("state", state);
                r.put("relay", relayId != null);
                r.put("asked", asked);
                // PLAYING or TRANSITIONING resolves; an empty state resolves only if the bridge
                // was requested or unused. Example: with the bridge unrequested and state
                // "STOPPED", the branch below rejects.
                if (state.equals("PLAYING") || state.equals("TRANSITIONING") || (state.length() == 0 && asked)) {
                    call.resolve(r);
                } else if (relayId != null && !asked) {
                    call.reject("La TV no ha pedido el vídeo al móvil");
                } else if (relayId != null && DlnaRelay.get().upstreamError(relayId) != null) {
                    call.reject("El canal no responde: " + DlnaRelay.get().upstreamError(relayId));
                } else {
                    call.reject("La TV ha recibido el vídeo pero no lo reproduce"
                            + (state.length() > 0 ? " (" + state + ")" : ""));
                }
            } catch (Throwable t) {
                // Usually the text from http(), such as "La TV respondió 500 · X".
                call.reject(t.getMessage() != null ? t.getMessage() : "La TV no aceptó el vídeo");
            }
        });
    }

    @PluginMethod
    public void stop(final PluginCall call) {
        final String control = call.getString("control");
        pool.execute(() -> {
            // Stop is sent only with a control URL and its errors are ignored; the relay is
            // cleared and the call resolves regardless.
            if (control != null) try { soap(control, "Stop", ""); } catch (Throwable ignored) {}
            DlnaRelay.get().clear();
            call.resolve();
        });
    }

    // ── SOAP ──

    private String soap(String control, String action, String args) throws Exception {
        // args are appended raw inside the action element, so callers must escape any text they
        // pass.
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" +
                "<u:" + action + " xmlns:u=\"" + ST_AVT + "\"><InstanceID>0</InstanceID>" + args +
                "</u:" + action + "></s:Body></s:Envelope>";
        // The SOAPACTION value is the quoted form "ST_AVT#Action", with a 6000 ms timeout.
        return http("POST", control, body, "\"" + ST_AVT + "#" + action + "\"", 6000);
    }

    private String http(String method, String url, String body, String soapAction, int timeout) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The same limit applies to connecting and to each read.
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.setRequestMethod(method);
            c.setRequestProperty("User-Agent", "Android/1 UPnP/1.1 Zappa/3.10");
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                if (soapAction != null) c.setRequestProperty("SOAPACTION", soapAction);
                // Fixed-length mode sends a Content-Length header instead of chunked transfer
                // encoding.
                c.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream os = c.getOutputStream()) { os.write(bytes); }
            }
            int code = c.getResponseCode();
            // The error stream is read for codes 400 and above so a UPnP fault body can be parsed;
            // it may be null, which leaves resp empty.
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String resp = "";
            if (is != null) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                int n;
                while ((n = is.read(b)) > 0 && bo.size() < 512_000) bo.write(b, 0, n);
                is.close();
                resp = bo.toString("UTF-8");
            }
            // Every code from 300 up is thrown as a failure.
            if (code >= 300) {
                // Las TVs cuentan el error UPnP dentro del XML.
                String upnp = tag(resp, "errorDescription", "");
                throw new Exception("La TV respondió " + code + (upnp.length() > 0 ? " · " + upnp : ""));
            }
            return resp;
        } finally {
            // Disconnects on both success and exception.
            c.disconnect();
        }
    }

    // ── XML, por hacerlo poco y rápido ──

    private static String controlUrl(String xml, String base) throws Exception {
        // Services are scanned in order, and the first one whose text contains
        // "service:avtransport" decides: an empty controlURL returns null without checking later
        // services.
        Matcher m = Pattern.compile("(?is)<service>(.*?)</service>").matcher(xml);
        while (m.find()) {
            String service = m.group(1);
            if (!service.toLowerCase(Locale.ROOT).contains("service:avtransport")) continue;
            String ctl = tag(service, "controlURL", "");
            if (ctl.length() == 0) return null;
            String baseUrl = tag(xml, "URLBase", "");
            return new URL(baseUrl.length() > 0 ? new URL(baseUrl) : new URL(base), ctl.trim()).toString();
        }
        return null;
    }

    private static String tag(String xml, String name, String def) {
        // Matches the first element with that name, allowing a namespace prefix and attributes;
        // the name is put into the regex unescaped, and a null document simply yields the default.
        Matcher m = Pattern.compile("(?is)<(?:\\w+:)?" + name + "[^>]*>(.*?)</(?:\\w+:)?" + name + ">")
                .matcher(xml == null ? "" : xml);
        return m.find() ? m.group(1).trim() : def;
    }

    /**
     * "&" is replaced first so the entities produced afterwards are not escaped again: "a<b"
     * becomes "a&lt;b".
     */
    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static String unxml(String s) {
        // "&amp;" is replaced last so that "&amp;lt;" becomes "&lt;" and not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
