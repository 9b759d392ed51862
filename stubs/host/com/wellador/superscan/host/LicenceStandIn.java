/*
 * Stand-in for the licence server (register_device.php and check_license.php under
 * BuildConfig.LICENSE_BASE_URL), which can't be had here. It answers like that server, in the JSON
 * fields that LicenseManager reads, and always refuses: never active, never a trial.
 */
package com.wellador.superscan.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

final class LicenceStandIn implements HttpHandler {
    @Override public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String file = path.substring(path.lastIndexOf('/') + 1);
        boolean known = exchange.getRequestMethod().equals("POST")
                && (file.equals("register_device.php") || file.equals("check_license.php"));
        try {
            JSONObject answer = new JSONObject()
                    .put("success", false)
                    .put("active", false)
                    .put("blocked", false)
                    .put("trial_active", false)
                    .put("trial_expired", false)
                    .put("trial_days_left", 0)
                    .put("server_time_ms", System.currentTimeMillis())
                    .put("message", !known ? "Service inconnu"
                            : file.equals("check_license.php") ? "Numéro de série refusé par le serveur de licence."
                            : "Licence refusée : cet appareil n’est pas autorisé.");
            HostStandIns.json(exchange, known ? 200 : 404, answer);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
