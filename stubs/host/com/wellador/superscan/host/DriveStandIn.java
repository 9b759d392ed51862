/*
 * Working replacement for Google Drive REST v3, which can't be had here: the part that SyncManager
 * uses, for real. Files are kept in memory per account (the account that the identity stand-in's
 * bearer token names): listing with spaces, pageSize, pageToken and nextPageToken; resumable
 * uploads that create (POST) or update (PATCH) a file, answering a session URL in Location, then
 * taking the bytes in a PUT to it; alt=media downloads; Drive's JSON errors.
 */
package com.wellador.superscan.host;

import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

final class DriveStandIn implements HttpHandler {
    private static final String FILES = "/drive/v3/files";
    private static final String UPLOAD = "/upload/drive/v3/files";
    private static final String APP_DATA = "appDataFolder";

    private final Map<String, Map<String, DriveFile>> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();

    private static final class DriveFile {
        final String id = UUID.randomUUID().toString().replace("-", "");
        String name;
        boolean appData;
        String modifiedTime;
        byte[] data = new byte[0];
    }

    private static final class Session {
        final Map<String, DriveFile> files;
        final DriveFile file;
        final boolean created;

        Session(Map<String, DriveFile> files, DriveFile file, boolean created) {
            this.files = files;
            this.file = file;
            this.created = created;
        }
    }

    @Override public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String bearer = "Bearer " + AuthorizationResult.TOKEN_PREFIX;
            if (authorization == null || !authorization.startsWith(bearer) || authorization.length() == bearer.length()) {
                error(exchange, 401, "Request had invalid authentication credentials.");
                return;
            }
            Map<String, DriveFile> files = accounts.computeIfAbsent(
                    authorization.substring(bearer.length()).toLowerCase(Locale.ROOT), account -> new LinkedHashMap<>());
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            String method = override != null ? override : exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (query.containsKey("upload_id") && method.equals("PUT")) {
                complete(exchange, query.get("upload_id"), body);
            } else if (path.equals(UPLOAD) && method.equals("POST")) {
                JSONObject metadata = new JSONObject(new String(body, StandardCharsets.UTF_8));
                DriveFile file = new DriveFile();
                JSONArray parents = metadata.optJSONArray("parents");
                file.appData = parents != null && parents.toString().contains("\"" + APP_DATA + "\"");
                file.name = metadata.optString("name", "Untitled");
                openSession(exchange, new Session(files, file, true));
            } else if (path.startsWith(UPLOAD + "/") && method.equals("PATCH")) {
                DriveFile file = find(exchange, files, path.substring(UPLOAD.length() + 1));
                if (file == null) return;
                if (body.length > 0) file.name = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("name", file.name);
                openSession(exchange, new Session(files, file, false));
            } else if (path.equals(FILES) && method.equals("GET")) {
                list(exchange, files, query);
            } else if (path.startsWith(FILES + "/") && method.equals("GET")) {
                DriveFile file = find(exchange, files, path.substring(FILES.length() + 1));
                if (file == null) return;
                if ("media".equals(query.get("alt"))) HostStandIns.send(exchange, 200, "application/octet-stream", file.data);
                else HostStandIns.json(exchange, 200, describe(file));
            } else {
                // Drive requests this handler lacks, such as DELETE on a file, answer 404 here.
                error(exchange, 404, "Not Found");
            }
        } catch (JSONException | RuntimeException e) {
            error(exchange, 400, "Invalid request: " + e.getMessage());
        }
    }

    /**
     * Drive's q, fields and orderBy parameters are ignored here; spaces only decides whether
     * appData files or the others are listed.
     */
    private void list(HttpExchange exchange, Map<String, DriveFile> files, Map<String, String> query)
            throws IOException, JSONException {
        boolean appData = query.getOrDefault("spaces", "drive").contains(APP_DATA);
        List<DriveFile> matching = new ArrayList<>();
        for (DriveFile file : files.values()) if (file.appData == appData) matching.add(file);
        int size = Integer.parseInt(query.getOrDefault("pageSize", "100"));
        // Drive's page tokens are opaque strings; here a token is the index of the next matching
        // file in insertion order, so 250 files with pageSize 100 give the tokens "100" and "200".
        int start = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        if (size < 1 || size > 1000 || start < 0 || start > matching.size()) {
            error(exchange, 400, "Invalid Value");
            return;
        }
        JSONArray page = new JSONArray();
        int end = Math.min(matching.size(), start + size);
        for (DriveFile file : matching.subList(start, end)) page.put(describe(file));
        JSONObject answer = new JSONObject().put("files", page);
        if (end < matching.size()) answer.put("nextPageToken", String.valueOf(end));
        HostStandIns.json(exchange, 200, answer);
    }

    private void openSession(HttpExchange exchange, Session session) throws IOException {
        String uploadId = UUID.randomUUID().toString();
        sessions.put(uploadId, session);
        exchange.getResponseHeaders().set("Location",
                "https://www.googleapis.com" + UPLOAD + "?uploadType=resumable&upload_id=" + uploadId);
        HostStandIns.send(exchange, 200, "application/json; charset=UTF-8", new byte[0]);
    }

    /**
     * Drive accepts a resumable upload in chunks marked with Content-Range and answers 308 until
     * the upload is complete; here one PUT carries the whole content, which replaces the file's
     * bytes, and Content-Range is not read.
     */
    private void complete(HttpExchange exchange, String uploadId, byte[] body) throws IOException, JSONException {
        Session session = sessions.remove(uploadId);
        if (session == null) {
            error(exchange, 404, "Upload session not found: " + uploadId);
            return;
        }
        DriveFile file = session.file;
        file.data = body;
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
        file.modifiedTime = rfc3339.format(new Date());
        if (session.created) session.files.put(file.id, file);
        HostStandIns.json(exchange, 200, new JSONObject().put("id", file.id).put("name", file.name));
    }

    private DriveFile find(HttpExchange exchange, Map<String, DriveFile> files, String id) throws IOException {
        DriveFile file = files.get(id);
        if (file == null) error(exchange, 404, "File not found: " + id + ".");
        return file;
    }

    private static JSONObject describe(DriveFile file) throws JSONException {
        return new JSONObject().put("id", file.id).put("name", file.name)
                .put("modifiedTime", file.modifiedTime).put("size", String.valueOf(file.data.length));
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        try {
            HostStandIns.json(exchange, status, new JSONObject().put("error", new JSONObject().put("code", status).put("message", message)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }
}
