/*
 * The host side's starter, used by the start (Start) and the tests: once per JVM it starts one HTTP
 * server on 127.0.0.1 holding the Drive replacement (DriveStandIn) and the licence server stand-in
 * (LicenceStandIn), and routes the app's hosts to it: https://www.googleapis.com and the host of
 * BuildConfig.LICENSE_BASE_URL. The app's URLs stay as written; this routing is a setting of the run.
 */
package com.wellador.superscan.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wellador.superscan.BuildConfig;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

public final class HostStandIns {
    /** Statics are per Robolectric sandbox, the URL routing is per JVM: the port is kept here. */
    private static final String PORT = "superscan.standins.port";
    private static final String GOOGLE_APIS = "www.googleapis.com";

    private HostStandIns() {}

    public static synchronized void start() {
        if (System.getProperty(PORT) != null) return;
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            DriveStandIn drive = new DriveStandIn();
            server.createContext("/drive/v3/", drive);
            server.createContext("/upload/drive/v3/", drive);
            URL licence = new URL(BuildConfig.LICENSE_BASE_URL);
            server.createContext(licence.getPath(), new LicenceStandIn());
            server.start();
            int port = server.getAddress().getPort();
            route(port, licence.getHost());
            System.setProperty(PORT, String.valueOf(port));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void route(int port, String licenceHost) throws IOException {
        // Made before the factory is set, these two keep the JDK's own handlers, which every URL
        // built against them inherits.
        URL http = new URL("http://127.0.0.1/");
        URL https = new URL("https://127.0.0.1/");
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") && !protocol.equals("https") ? null
                : new URLStreamHandler() {
                    @Override protected URLConnection openConnection(URL url) throws IOException {
                        if (url.getHost().equals(GOOGLE_APIS) || url.getHost().equals(licenceHost)) {
                            URL local = new URL(http, "http://127.0.0.1:" + port + url.getFile());
                            return new RoutedConnection(url, (HttpURLConnection) local.openConnection());
                        }
                        return new URL(protocol.equals("https") ? https : http, url.toExternalForm()).openConnection();
                    }
                });
    }

    static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
