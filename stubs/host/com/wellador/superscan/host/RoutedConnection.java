/*
 * Part of the host-side routing (HostStandIns): the connection that the app gets for a routed
 * host, passing each call on to the JDK's connection to 127.0.0.1. The JDK refuses the PATCH that
 * Android's HttpURLConnection sends, so PATCH goes as POST with X-HTTP-Method-Override, which
 * Google's APIs and the Drive replacement take.
 */
package com.wellador.superscan.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

final class RoutedConnection extends HttpURLConnection {
    private final HttpURLConnection local;

    RoutedConnection(URL url, HttpURLConnection local) {
        super(url);
        this.local = local;
    }

    @Override public void setRequestMethod(String value) throws ProtocolException {
        method = value;
        if (value.equals("PATCH")) {
            local.setRequestMethod("POST");
            local.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        } else {
            local.setRequestMethod(value);
        }
    }

    @Override public void setRequestProperty(String key, String value) { local.setRequestProperty(key, value); }

    @Override public void setDoOutput(boolean value) { local.setDoOutput(value); }

    @Override public void setUseCaches(boolean value) { local.setUseCaches(value); }

    @Override public void setConnectTimeout(int value) { local.setConnectTimeout(value); }

    @Override public void setReadTimeout(int value) { local.setReadTimeout(value); }

    @Override public void setFixedLengthStreamingMode(int length) { local.setFixedLengthStreamingMode(length); }

    @Override public void setFixedLengthStreamingMode(long length) { local.setFixedLengthStreamingMode(length); }

    @Override public void connect() throws IOException { local.connect(); }

    @Override public OutputStream getOutputStream() throws IOException { return local.getOutputStream(); }

    @Override public int getResponseCode() throws IOException { return local.getResponseCode(); }

    @Override public String getHeaderField(String name) { return local.getHeaderField(name); }

    @Override public InputStream getInputStream() throws IOException { return local.getInputStream(); }

    @Override public InputStream getErrorStream() { return local.getErrorStream(); }

    @Override public void disconnect() { local.disconnect(); }

    @Override public boolean usingProxy() { return false; }
}
