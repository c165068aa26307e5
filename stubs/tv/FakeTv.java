/*
 * Emulates a DLNA renderer on loopback. A daemon thread answers SSDP M-SEARCH on port 1900, and
 * one HttpServer serves the device description and AVTransport SOAP control. Play starts a thread
 * that downloads CurrentURI into received and sets PLAYING. Stop, or a newer Play, only clears
 * fetch, so that thread ends after its current read.
 */
package tv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a DLNA TV (a device, not rebuilt): answers SSDP M-SEARCH on 127.0.0.1:1900 with a
 * LOCATION (twice: one for each search target, at two addresses of one description), serves its
 * device description with an AVTransport service, answers the AVTransport SOAP actions and on
 * Play fetches the CurrentURI as a TV would: PLAYING once media bytes arrive, STOPPED if the fetch
 * fails. Run alone: java stubs/tv/FakeTv.java [port] [name]
 */
public class FakeTv implements AutoCloseable {

    public final List<String> actions = new ArrayList<>();
    /** When set, this SOAP action is answered with a UPnP error with this description. */
    public volatile String failAction, failDescription;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final String name;
    private final HttpServer http;
    private final DatagramSocket ssdp;
    private volatile String uri = "", state = "NO_MEDIA_PRESENT";
    private volatile Thread fetch;

    public FakeTv(String name, int port) throws IOException {
        this.name = name;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        ssdp = new DatagramSocket(null);
        ssdp.setReuseAddress(true);
        ssdp.bind(new InetSocketAddress("127.0.0.1", 1900));
        Thread t = new Thread(this::answerSearches, "fake-tv-ssdp");
        t.setDaemon(true);
        t.start();
    }

    public String location() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/dlna/desc.xml"; }

    public synchronized byte[] received() { return received.toByteArray(); }

    public String state() { return state; }

    public String uri() { return uri; }

    private void answerSearches() {
        byte[] buf = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ssdp.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
                if (!msg.startsWith("M-SEARCH")) continue;
                boolean avt = msg.contains("service:AVTransport");
                String loc = avt ? location() : location() + "?renderer";
                byte[] r = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: " + loc +
                        "\r\nST: urn:schemas-upnp-org:" + (avt ? "service:AVTransport:1" : "device:MediaRenderer:1") +
                        "\r\nUSN: uuid:fake-tv\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                ssdp.send(new DatagramPacket(r, r.length, p.getAddress(), p.getPort()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (ex.getRequestMethod().equals("GET") && ex.getRequestURI().getPath().equals("/dlna/desc.xml")) {
            reply(ex, 200, "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>" +
                    "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>" +
                    "<friendlyName>" + name + "</friendlyName><manufacturer>Fake &amp; Co</manufacturer>" +
                    "<modelName>TV-1</modelName><serviceList><service>" +
                    "<serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType>" +
                    "<controlURL>rc/ctl</controlURL></service><service>" +
                    "<serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>" +
                    "<controlURL>avt/ctl</controlURL></service></serviceList></device></root>");
            return;
        }
        String soap = String.valueOf(ex.getRequestHeaders().getFirst("SOAPACTION"));
        String action = soap.replaceAll(".*#([A-Za-z]+).*", "$1");
        synchronized (actions) { actions.add(action); }
        if (action.equals(failAction)) {
            reply(ex, 500, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>" +
                    "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>701</errorCode>" +
                    "<errorDescription>" + failDescription + "</errorDescription></UPnPError></detail>" +
                    "</s:Fault></s:Body></s:Envelope>");
            return;
        }
        String out = "";
        switch (action) {
            case "SetAVTransportURI": uri = unxml(tag(body, "CurrentURI")); state = "STOPPED"; break;
            case "Play": play(); break;
            case "Stop": stopFetch(); state = "STOPPED"; break;
            case "GetTransportInfo":
                out = "<CurrentTransportState>" + state + "</CurrentTransportState>" +
                        "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
                break;
            // Unknown actions get a 500 whose body is a bare errorDescription element. This is not
            // the SOAP fault with a UPnPError that the UPnP control protocol prescribes.
            default: reply(ex, 500, "<errorDescription>Invalid Action</errorDescription>"); return;
        }
        reply(ex, 200, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<s:Body><u:" + action + "Response xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">" + out +
                "</u:" + action + "Response></s:Body></s:Envelope>");
    }

    private void play() {
        stopFetch();
        state = "TRANSITIONING";
        String from = uri;
        Thread t = new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(from).openConnection();
                c.setRequestProperty("User-Agent", "FakeTV/1.0 UPnP/1.0 DLNADOC/1.50");
                if (c.getResponseCode() != 200) { state = "STOPPED"; return; }
                try (InputStream in = c.getInputStream()) {
                    byte[] b = new byte[8192];
                    for (int n; (n = in.read(b)) > 0 && fetch == Thread.currentThread(); ) {
                        synchronized (this) { received.write(b, 0, n); }
                        state = "PLAYING";
                    }
                }
            } catch (IOException e) {
                state = "STOPPED";
            }
        }, "fake-tv-fetch");
        fetch = t;
        t.setDaemon(true);
        t.start();
    }

    private void stopFetch() { fetch = null; }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "[^>]*>(.*?)</(?:\\w+:)?" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    private static String unxml(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static void reply(HttpExchange ex, int code, String xml) throws IOException {
        byte[] b = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    @Override public void close() {
        stopFetch();
        ssdp.close();
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        FakeTv tv = new FakeTv(args.length > 1 ? args[1] : "TV de prueba", args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("FakeTv " + tv.location() + " (SSDP on 127.0.0.1:1900)");
        Thread.currentThread().join();
    }
}
