/*
 * Runs Google Drive backup and restore for the document database over plain HTTP calls, with one
 * operation at a time guarded by the busy flag. A public entry point records the action and
 * callback, then asks the Identity authorization client for the Drive scope. Once a token arrives,
 * a background thread either zips each unsynced document and uploads it, or lists, downloads,
 * unpacks and imports every remote archive. Every path ends in finish, which clears the shared
 * state and shows the result on the UI thread.
 */
package com.wellador.superscan;

import android.accounts.Account;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Synchronisation Google Drive via l'API REST, sans SDK Google Drive.
 *
 * Les documents sont envoyés/restaurés dans l'espace caché appDataFolder sous
 * le nom superscan_document_<uuid>.zip.
 *
 * Lors d'une restauration, un document modifié localement depuis la dernière
 * synchronisation est conservé au lieu d'être écrasé par la sauvegarde distante.
 */
public class SyncManager {
    /**
     * Only this app-data scope is requested, so every list, upload and download call stays within
     * the appDataFolder space.
     */
    private static final String DRIVE_SCOPE = "https://www.googleapis.com/auth/drive.appdata";
    private static final String DRIVE_API = "https://www.googleapis.com/drive/v3";
    private static final String DRIVE_UPLOAD_API = "https://www.googleapis.com/upload/drive/v3";
    /**
     * Prefix and suffix frame the remote name built by remoteName; listRemoteFiles skips any Drive
     * file whose name lacks either one.
     */
    private static final String REMOTE_PREFIX = "superscan_document_";
    private static final String REMOTE_SUFFIX = ".zip";
    /**
     * Preference key holding the email of the last authorized account; an empty value means no
     * account has been chosen yet.
     */
    private static final String PREF_GMAIL = "google_drive_email";

    /**
     * The operation waiting for authorization; NONE means idle, and SELECT_ACCOUNT only stores the
     * account without touching Drive.
     */
    private enum Action { NONE, SYNCHRONIZE, RESTORE, SELECT_ACCOUNT }

    private final MainActivity activity;
    private final DatabaseHelper db;
    private final SharedPreferences preferences;
    /**
     * Set by begin and reset by finish; read when the authorization result arrives to decide what
     * runs next.
     */
    private Action pendingAction = Action.NONE;
    /**
     * UI refresh callback for the current operation, run once by finish on the UI thread and then
     * dropped.
     */
    private Runnable completion;
    /**
     * Volatile because finish clears it from the background thread while begin and the public
     * callbacks read it on the UI thread.
     */
    private volatile boolean busy;
    /**
     * Bearer token sent by open on every Drive request; it is only set between a successful
     * authorization and finish.
     */
    private String accessToken;
    /**
     * Allows at most one retry per operation after a failed authorization with the saved account.
     */
    private boolean accountFallbackTried;

    public SyncManager(MainActivity activity, DatabaseHelper db) {
        this.activity = activity;
        this.db = db;
        // Preferences are private to this activity, so the saved account is kept per activity
        // rather than app-wide.
        preferences = activity.getPreferences(Context.MODE_PRIVATE);
    }

    /**
     * Blank or whitespace-only stored emails are treated the same as no account and produce the
     * placeholder label.
     */
    public String accountLabel() {
        String email = preferences.getString(PREF_GMAIL, "");
        return email == null || email.trim().isEmpty() ? "Aucun compte Gmail choisi" : email;
    }

    public void synchronize(Runnable refreshUi) { begin(Action.SYNCHRONIZE, refreshUi, false); }

    public void restore(Runnable refreshUi) { begin(Action.RESTORE, refreshUi, false); }

    public void selectAccount(Runnable refreshUi) { begin(Action.SELECT_ACCOUNT, refreshUi, true); }

    /**
     * A second call while busy is refused with a toast and leaves the running operation, its
     * callback and its token untouched.
     */
    private void begin(Action action, Runnable refreshUi, boolean mustChooseAccount) {
        if (busy) {
            activity.toast("Une opération Google Drive est déjà en cours");
            return;
        }
        // The flag is raised before any asynchronous work starts, so a quick double tap cannot
        // start two authorizations.
        busy = true;
        accountFallbackTried = false;
        pendingAction = action;
        completion = refreshUi;
        if (action == Action.SYNCHRONIZE) activity.toast("Synchronisation Google Drive en cours…");
        if (action == Action.RESTORE) activity.toast("Recherche des sauvegardes Google Drive…");
        requestAuthorization(mustChooseAccount);
    }

    /**
     * With mustChooseAccount the request sets a prompt option instead of naming an account;
     * otherwise a saved, trimmed email pins the request to that Google account.
     */
    private void requestAuthorization(boolean mustChooseAccount) {
        AuthorizationRequest.Builder request = AuthorizationRequest.builder()
                .setRequestedScopes(Collections.singletonList(new Scope(DRIVE_SCOPE)));
        String savedAccount = preferences.getString(PREF_GMAIL, "");
        if (mustChooseAccount) {
            request.setPrompt(2);
        } else if (savedAccount != null && !savedAccount.trim().isEmpty()) {
            request.setAccount(new Account(savedAccount.trim(), "com.google"));
        }

        // A result needing user interaction is handed to the activity as a pending intent; a
        // result without one goes straight to onAuthorizationResult.
        Identity.getAuthorizationClient(activity).authorize(request.build())
                .addOnSuccessListener(result -> {
                    if (result.hasResolution()) {
                        PendingIntent intent = result.getPendingIntent();
                        if (intent == null) fail("Autorisation Gmail indisponible");
                        else activity.launchDriveAuthorization(intent);
                    } else {
                        onAuthorizationResult(result);
                    }
                })
                .addOnFailureListener(error -> {
                    // If authorizing with the saved account fails, the saved email is removed and
                    // the request is repeated once with the account prompt; a second failure, or a
                    // failure with no saved account, ends the operation.
                    String saved = preferences.getString(PREF_GMAIL, "");
                    if (!mustChooseAccount && !accountFallbackTried && saved != null && !saved.isEmpty()) {
                        accountFallbackTried = true;
                        preferences.edit().remove(PREF_GMAIL).apply();
                        requestAuthorization(true);
                    } else {
                        fail("Connexion Gmail impossible : " + safeMessage(error));
                    }
                });
    }

    /**
     * Public entry point for an authorization outcome; it does nothing unless an operation is in
     * progress, so a late or repeated result is ignored.
     */
    public void onAuthorizationResult(AuthorizationResult result) {
        if (!busy) return;
        // The account is saved before the action check so that SELECT_ACCOUNT ends here with the
        // new label and never starts a Drive request.
        saveAuthorizedAccount(result);
        if (pendingAction == Action.SELECT_ACCOUNT) {
            finish("Compte Gmail sélectionné : " + accountLabel());
            return;
        }
        accessToken = result.getAccessToken();
        if (accessToken == null || accessToken.trim().isEmpty()) {
            fail("Google n’a pas fourni l’autorisation d’accès à Drive");
            return;
        }
        // The action is copied into a local because finish resets pendingAction, and the thread
        // must still choose the right error prefix afterwards.
        Action action = pendingAction;
        // Network and file work runs on a separate named thread; any exception it throws ends the
        // operation through fail with a message.
        new Thread(() -> {
            try {
                if (action == Action.SYNCHRONIZE) synchronizeInBackground();
                else if (action == Action.RESTORE) restoreInBackground();
            } catch (Exception error) {
                fail((action == Action.RESTORE
                        ? "Échec restauration Drive : "
                        : "Échec synchronisation Drive : ") + safeMessage(error));
            }
        }, "SuperScan-GoogleDrive").start();
    }

    /**
     * Also ignored when idle; a null or empty message becomes the generic cancellation text.
     */
    public void onAuthorizationError(String message) {
        if (!busy) return;
        fail(message == null || message.isEmpty() ? "Autorisation Gmail annulée" : message);
    }

    /**
     * Results without a usable email leave the stored account unchanged.
     */
    private void saveAuthorizedAccount(AuthorizationResult result) {
        GoogleSignInAccount account = result.toGoogleSignInAccount();
        if (account == null || account.getEmail() == null || account.getEmail().trim().isEmpty()) return;
        String selected = account.getEmail().trim();
        String previous = preferences.getString(PREF_GMAIL, "");
        // The comparison ignores case, so switching from an empty preference to the first account
        // does not mark anything unsynced, but moving to a different email does.
        if (previous != null && !previous.isEmpty() && !previous.equalsIgnoreCase(selected)) {
            // Changement de compte : tous les documents seront renvoyés.
            db.markAllUnsynced();
        }
        preferences.edit().putString(PREF_GMAIL, selected).apply();
    }

    /**
     * Uploads each document the database reports as unsynced; one document's failure is counted
     * and the loop continues, and the final message reports successes plus the first error only.
     */
    private void synchronizeInBackground() throws Exception {
        List<Document> unsynced = db.unsynced();
        if (unsynced.isEmpty()) {
            finish("Tous les documents sont déjà synchronisés sur Google Drive");
            return;
        }
        // The remote listing is fetched once before the loop, so an existing archive for the same
        // uuid is updated in place rather than duplicated.
        Map<String, RemoteFile> remote = listRemoteFiles();
        int uploaded = 0;
        int failed = 0;
        String firstError = null;
        for (Document document : unsynced) {
            File archive = null;
            try {
                archive = createArchive(document);
                String remoteName = remoteName(document.uuid);
                RemoteFile existing = remote.get(remoteName);
                // A null id makes uploadArchive create a new file; a known id makes it overwrite
                // that file's content.
                String id = uploadArchive(archive, remoteName, existing == null ? null : existing.id);
                // The map is updated with the returned id; the empty modified time is never read
                // again in this method.
                remote.put(remoteName, new RemoteFile(id, remoteName, ""));
                // The document is marked synced only if its modification date still matches the
                // one captured before upload, so an edit made during the upload keeps it unsynced
                // and it is counted as not uploaded.
                if (db.markSyncedIfUnchanged(document.uuid, document.dateModification)) uploaded++;
            } catch (Exception error) {
                failed++;
                if (firstError == null) firstError = safeMessage(error);
            } finally {
                // The temporary zip in the cache directory is removed whether the upload succeeded
                // or failed.
                if (archive != null) archive.delete();
            }
        }
        String message = uploaded + " document(s) synchronisé(s) sur Google Drive";
        if (failed > 0) message += " — " + failed + " échec(s) : " + firstError;
        finish(message);
    }

    /**
     * Imports every remote archive in listing order; unsynced local documents are never
     * overwritten, and a local copy as new as or newer than the backup is skipped without being
     * counted.
     */
    private void restoreInBackground() throws Exception {
        Map<String, RemoteFile> remote = listRemoteFiles();
        int restored = 0;
        int localKept = 0;
        int failed = 0;
        String firstError = null;
        for (RemoteFile remoteFile : remote.values()) {
            File archive = null;
            RestoredDocument restoredDocument = null;
            try {
                archive = downloadArchive(remoteFile);
                restoredDocument = readArchive(archive);
                Document local = db.getByUuid(restoredDocument.document.uuid);
                // A local document with synced equal to 0 has changes not yet uploaded, so it is
                // kept and counted in localKept.
                if (local != null && local.synced == 0) {
                    localKept++;
                    continue;
                }
                // Dates are compared as strings: for example, local "2024-05-02" against remote
                // "2024-05-01" gives a positive result, so the remote copy is skipped.
                if (local != null && local.dateModification.compareTo(restoredDocument.document.dateModification) >= 0) {
                    continue;
                }

                // New page files are written before the database row changes, so the row never
                // points at pages that do not yet exist.
                List<String> committedPaths = commitPages(restoredDocument.document.uuid, restoredDocument.pages);
                // An id of 0 is passed for a document unknown locally; an existing id is reused so
                // the restore targets the same row.
                long localId = local == null ? 0 : local.id;
                Document imported = new Document(localId, restoredDocument.document.uuid,
                        restoredDocument.document.designation, restoredDocument.document.famille,
                        TextUtils.join("|", committedPaths),
                        restoredDocument.document.dateModification, 1);
                db.addFamily(imported.famille);
                // A negative result from the database discards the newly copied pages so a failed
                // import leaves no orphan files behind.
                if (db.restore(imported) < 0) {
                    for (String path : committedPaths) new File(path).delete();
                    throw new IOException("Impossible d’enregistrer le document restauré");
                }
                // Old page files are deleted only after the database now points at the new paths;
                // the new names carry a timestamp and so differ from the old ones.
                if (local != null) {
                    for (String oldPath : local.pagePaths()) new File(oldPath).delete();
                }
                restored++;
            } catch (Exception error) {
                failed++;
                if (firstError == null) firstError = safeMessage(error);
            } finally {
                if (archive != null) archive.delete();
                if (restoredDocument != null) deleteTree(restoredDocument.temporaryDirectory);
            }
        }
        String message = restored + " document(s) restauré(s) depuis Google Drive";
        if (localKept > 0) message += " — " + localKept + " modification(s) locale(s) conservée(s)";
        if (failed > 0) message += " — " + failed + " échec(s) : " + firstError;
        finish(message);
    }

    /**
     * Pages through the appDataFolder listing 1000 entries at a time until no nextPageToken is
     * returned, keyed by file name.
     */
    private Map<String, RemoteFile> listRemoteFiles() throws Exception {
        Map<String, RemoteFile> result = new LinkedHashMap<>();
        // An empty token on the first pass means no pageToken parameter is sent.
        String pageToken = "";
        do {
            StringBuilder url = new StringBuilder(DRIVE_API)
                    .append("/files?spaces=appDataFolder&pageSize=1000&fields=")
                    .append(encode("nextPageToken,files(id,name,modifiedTime,size)"));
            if (pageToken != null && !pageToken.isEmpty()) url.append("&pageToken=").append(encode(pageToken));
            JSONObject response = requestJson(url.toString(), "GET", null);
            JSONArray files = response.optJSONArray("files");
            if (files != null) {
                for (int i = 0; i < files.length(); i++) {
                    JSONObject file = files.getJSONObject(i);
                    String name = file.optString("name", "");
                    if (!name.startsWith(REMOTE_PREFIX) || !name.endsWith(REMOTE_SUFFIX)) continue;
                    RemoteFile remote = new RemoteFile(file.getString("id"), name,
                            file.optString("modifiedTime", ""));
                    RemoteFile previous = result.get(name);
                    // When two files share a name, the one with the later modifiedTime, compared
                    // as a string, is kept; an empty time loses to any non-empty one.
                    if (previous == null || remote.modifiedTime.compareTo(previous.modifiedTime) > 0) {
                        result.put(name, remote);
                    }
                }
            }
            // A missing nextPageToken becomes an empty string and stops the loop.
            pageToken = response.optString("nextPageToken", "");
        } while (pageToken != null && !pageToken.isEmpty());
        return result;
    }

    /**
     * Builds a temporary zip holding metadata.json followed by one entry per page; on any
     * exception the partial file is deleted and the exception propagates.
     */
    private File createArchive(Document document) throws Exception {
        File archive = File.createTempFile("superscan_upload_", ".zip", activity.getCacheDir());
        // The flag is set only after the last page is written, so the finally block deletes the
        // archive on any earlier exception.
        boolean complete = false;
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(archive)))) {
            JSONObject metadata = new JSONObject();
            metadata.put("schema_version", 1);
            metadata.put("uuid", document.uuid);
            metadata.put("designation", document.designation);
            metadata.put("famille", document.famille);
            metadata.put("date_modification", document.dateModification);
            metadata.put("page_count", document.pageCount());
            putZipBytes(zip, "metadata.json", metadata.toString().getBytes(StandardCharsets.UTF_8));

            String[] pages = document.pagePaths();
            // A document with no pages, or with a page path that is not a regular file, cannot be
            // archived and is reported as a failure for that document.
            if (pages.length == 0) throw new IOException("Document sans page : " + document.designation);
            for (int i = 0; i < pages.length; i++) {
                File page = new File(pages[i]);
                if (!page.isFile()) throw new IOException("Page introuvable : " + document.designation);
                // Entry names are one-based and zero-padded to four digits: the first page becomes
                // pages/page_0001.jpg, which readArchive later parses back to 1.
                putZipFile(zip, String.format(Locale.US, "pages/page_%04d.jpg", i + 1), page);
            }
            complete = true;
        } finally {
            if (!complete) archive.delete();
        }
        return archive;
    }

    /**
     * Uses Drive's resumable upload in two requests: a session request carrying only JSON
     * metadata, then a PUT of the zip bytes to the URL the session returns.
     */
    private String uploadArchive(File archive, String remoteName, String existingId) throws Exception {
        JSONObject metadata = new JSONObject();
        metadata.put("name", remoteName);
        metadata.put("mimeType", "application/zip");
        // The parent folder is set only when creating a file; an update keeps the existing file
        // where it is.
        if (existingId == null) {
            JSONArray parents = new JSONArray();
            parents.put("appDataFolder");
            metadata.put("parents", parents);
        }

        String method;
        String sessionUrl;
        if (existingId == null) {
            method = "POST";
            sessionUrl = DRIVE_UPLOAD_API + "/files?uploadType=resumable&fields=id";
        } else {
            method = "PATCH";
            sessionUrl = DRIVE_UPLOAD_API + "/files/" + encodePath(existingId) + "?uploadType=resumable&fields=id";
        }

        byte[] metadataBytes = metadata.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection session = open(sessionUrl, method);
        session.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        session.setRequestProperty("X-Upload-Content-Type", "application/zip");
        // The announced size must equal the bytes sent later in the PUT, which uses the same
        // archive.length().
        session.setRequestProperty("X-Upload-Content-Length", String.valueOf(archive.length()));
        session.setDoOutput(true);
        session.setFixedLengthStreamingMode(metadataBytes.length);
        try (OutputStream output = session.getOutputStream()) {
            output.write(metadataBytes);
        }
        int sessionCode = session.getResponseCode();
        // The Location header carries the upload URL; a success code without it is treated as an
        // error.
        String location = session.getHeaderField("Location");
        String sessionBody = readResponseBody(session, sessionCode);
        session.disconnect();
        if (sessionCode < 200 || sessionCode >= 300 || location == null || location.isEmpty()) {
            throw apiException(sessionCode, sessionBody);
        }

        // The session URL is used as returned, and open still adds the bearer token header.
        HttpURLConnection upload = open(location, "PUT");
        upload.setRequestProperty("Content-Type", "application/zip");
        upload.setDoOutput(true);
        // Fixed-length streaming sends the file without buffering it all in memory first.
        upload.setFixedLengthStreamingMode(archive.length());
        try (InputStream input = new BufferedInputStream(new FileInputStream(archive));
             OutputStream output = new BufferedOutputStream(upload.getOutputStream())) {
            copy(input, output);
        }
        int uploadCode = upload.getResponseCode();
        String uploadBody = readResponseBody(upload, uploadCode);
        upload.disconnect();
        if (uploadCode < 200 || uploadCode >= 300) throw apiException(uploadCode, uploadBody);
        // When the body is empty or lacks an id, an update falls back to the id it already had,
        // while a creation has no id to return and fails.
        if (uploadBody == null || uploadBody.trim().isEmpty()) {
            if (existingId != null) return existingId;
            throw new IOException("Google Drive n’a pas retourné l’identifiant du fichier créé");
        }
        String id = new JSONObject(uploadBody).optString("id", "");
        if (id.isEmpty()) {
            if (existingId != null) return existingId;
            throw new IOException("Identifiant du fichier Google Drive absent");
        }
        return id;
    }

    /**
     * Downloads a file's content with alt=media into a temporary cache file; an error status is
     * turned into an exception and no file is created.
     */
    private File downloadArchive(RemoteFile remoteFile) throws Exception {
        HttpURLConnection connection = open(DRIVE_API + "/files/" + encodePath(remoteFile.id) + "?alt=media", "GET");
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            String body = readResponseBody(connection, code);
            connection.disconnect();
            throw apiException(code, body);
        }
        // The temp file is deleted if copying fails, and the connection is closed on both
        // outcomes.
        File archive = File.createTempFile("superscan_download_", ".zip", activity.getCacheDir());
        boolean complete = false;
        try (InputStream input = new BufferedInputStream(connection.getInputStream());
             OutputStream output = new BufferedOutputStream(new FileOutputStream(archive))) {
            copy(input, output);
            complete = true;
            return archive;
        } finally {
            if (!complete) archive.delete();
            connection.disconnect();
        }
    }

    /**
     * Unpacks an archive into a fresh cache directory, keeping only metadata.json and
     * pages/page_N.jpg entries; other entries are read past and ignored.
     */
    private RestoredDocument readArchive(File archive) throws Exception {
        File temporaryDirectory = new File(activity.getCacheDir(),
                "superscan_restore_" + System.nanoTime());
        if (!temporaryDirectory.mkdirs()) throw new IOException("Dossier temporaire inaccessible");
        TreeMap<Integer, File> pages = new TreeMap<>();
        JSONObject metadata = null;
        boolean complete = false;
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive)))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                if (entry.isDirectory()) {
                    // Les dossiers de l'archive sont ignorés.
                    continue;
                } else if ("metadata.json".equals(name)) {
                    // Metadata larger than 1 MiB (1024 × 1024 = 1,048,576 bytes) is rejected
                    // rather than loaded whole into memory.
                    metadata = new JSONObject(new String(readLimited(zip, 1024 * 1024),
                            StandardCharsets.UTF_8));
                } else if (name.startsWith("pages/page_") && name.endsWith(".jpg")) {
                    // The output name is rebuilt from the parsed number instead of reusing the
                    // entry name, so pages/page_7.jpg and pages/page_0007.jpg both become
                    // page_0007.jpg.
                    int number = parsePageNumber(name);
                    String destinationName = String.format(Locale.US, "page_%04d.jpg", number);
                    File destination = new File(temporaryDirectory, destinationName);
                    try (OutputStream output = new BufferedOutputStream(new FileOutputStream(destination))) {
                        copy(zip, output);
                    }
                    // The TreeMap orders pages by number; a repeated number writes the same file
                    // again and keeps a single entry.
                    pages.put(number, destination);
                }
                zip.closeEntry();
            }
            complete = true;
        } finally {
            if (!complete) deleteTree(temporaryDirectory);
        }
        // Past this point the directory holds the extracted pages, so every validation failure
        // deletes it before throwing.
        if (metadata == null) {
            deleteTree(temporaryDirectory);
            throw new IOException("Sauvegarde Drive invalide : métadonnées absentes");
        }
        String uuid = metadata.optString("uuid", "");
        String designation = metadata.optString("designation", "").trim();
        String famille = metadata.optString("famille", "Général").trim();
        String modified = metadata.optString("date_modification", "");
        // The uuid must be 8 to 100 letters, digits, underscores or hyphens; a blank designation
        // or date, or no pages at all, also rejects the archive.
        if (!uuid.matches("[A-Za-z0-9_-]{8,100}") || designation.isEmpty()
                || modified.isEmpty() || pages.isEmpty()) {
            deleteTree(temporaryDirectory);
            throw new IOException("Sauvegarde Drive incomplète ou invalide");
        }
        Document document = new Document(0, uuid, designation,
                famille.isEmpty() ? "Général" : famille, "", modified, 1);
        return new RestoredDocument(document, new ArrayList<>(pages.values()), temporaryDirectory);
    }

    /**
     * Copies extracted pages into the app's scans directory in list order and returns their
     * absolute paths; if any copy fails, the files already copied are deleted.
     */
    private List<String> commitPages(String uuid, List<File> temporaryPages) throws IOException {
        File scansDirectory = new File(activity.getFilesDir(), "scans");
        if (!scansDirectory.exists() && !scansDirectory.mkdirs()) {
            throw new IOException("Dossier scans inaccessible");
        }
        // One timestamp shared by all pages of this restore keeps the names distinct from the
        // document's earlier page files.
        long stamp = System.currentTimeMillis();
        List<String> committed = new ArrayList<>();
        boolean complete = false;
        try {
            for (int i = 0; i < temporaryPages.size(); i++) {
                File destination = new File(scansDirectory,
                        uuid + "_drive_" + stamp + "_page_" + (i + 1) + ".jpg");
                try (InputStream input = new BufferedInputStream(new FileInputStream(temporaryPages.get(i)));
                     OutputStream output = new BufferedOutputStream(new FileOutputStream(destination))) {
                    copy(input, output);
                }
                committed.add(destination.getAbsolutePath());
            }
            complete = true;
            return committed;
        } finally {
            if (!complete) {
                for (String path : committed) new File(path).delete();
            }
        }
    }

    /**
     * Sends an optional JSON body and parses the reply; an empty success body gives an empty
     * object, and a non-2xx status throws through apiException.
     */
    private JSONObject requestJson(String url, String method, byte[] body) throws Exception {
        HttpURLConnection connection = open(url, method);
        if (body != null) {
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
        }
        int code = connection.getResponseCode();
        String response = readResponseBody(connection, code);
        connection.disconnect();
        if (code < 200 || code >= 300) throw apiException(code, response);
        return response == null || response.trim().isEmpty() ? new JSONObject() : new JSONObject(response);
    }

    /**
     * Every connection gets the current access token, a 30-second connect timeout and a 5-minute
     * read timeout.
     */
    private HttpURLConnection open(String url, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(30_000);
        connection.setReadTimeout(300_000);
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        connection.setRequestProperty("Accept", "application/json");
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Codes from 200 to 399 are read from the normal stream, all others from the error stream,
     * which may be null and then yields "".
     */
    private String readResponseBody(HttpURLConnection connection, int code) throws IOException {
        InputStream stream = code >= 200 && code < 400
                ? connection.getInputStream() : connection.getErrorStream();
        if (stream == null) return "";
        return new String(readAll(stream), StandardCharsets.UTF_8);
    }

    /**
     * Prefers the message field of a JSON error object; a non-JSON body is used as raw text, and
     * either is cut to 240 characters.
     */
    private IOException apiException(int code, String body) {
        String message = body == null ? "" : body.trim();
        try {
            JSONObject json = new JSONObject(message);
            JSONObject error = json.optJSONObject("error");
            if (error != null) message = error.optString("message", message);
        } catch (Exception ignored) {
        }
        if (message.length() > 240) message = message.substring(0, 240);
        return new IOException("Google Drive HTTP " + code + (message.isEmpty() ? "" : " : " + message));
    }

    /**
     * Single exit point for every operation: the callback is taken before the fields are cleared,
     * so the UI runnable still has it after busy is reset.
     */
    private void finish(String message) {
        Runnable refresh = completion;
        busy = false;
        pendingAction = Action.NONE;
        completion = null;
        accessToken = null;
        // The toast and refresh are posted to the UI thread because finish is often called from
        // the background Drive thread.
        activity.runOnUiThread(() -> {
            activity.toast(message);
            if (refresh != null) refresh.run();
        });
    }

    private void fail(String message) { finish(message); }

    /**
     * For a uuid "abc12345" this gives superscan_document_abc12345.zip.
     */
    private static String remoteName(String uuid) { return REMOTE_PREFIX + uuid + REMOTE_SUFFIX; }

    private static void putZipBytes(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static void putZipFile(ZipOutputStream zip, String name, File file) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            copy(input, zip);
        }
        zip.closeEntry();
    }

    /**
     * Takes the text between the last underscore and the last dot: "pages/page_0012.jpg" gives
     * "0012", which is 12; values outside 1 to 9999 or unparsable text become an IOException.
     */
    private static int parsePageNumber(String name) throws IOException {
        try {
            int start = name.lastIndexOf('_') + 1;
            int end = name.lastIndexOf('.');
            int value = Integer.parseInt(name.substring(start, end));
            if (value < 1 || value > 9999) throw new NumberFormatException();
            return value;
        } catch (Exception error) {
            throw new IOException("Nom de page invalide dans la sauvegarde");
        }
    }

    /**
     * Counts bytes as they arrive and throws as soon as the total passes maxBytes, before the
     * extra chunk is stored.
     */
    private static byte[] readLimited(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        int read;
        while ((read = input.read(buffer)) > 0) {
            total += read;
            if (total > maxBytes) throw new IOException("Métadonnées trop volumineuses");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Closes the given stream once it has been read completely.
     */
    private static byte[] readAll(InputStream input) throws IOException {
        try (InputStream source = input;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            copy(source, output);
            return output.toByteArray();
        }
    }

    /**
     * Copies until the stream reports end of data; neither stream is closed here.
     */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Only slashes are escaped, so a file id cannot add extra path segments to the URL.
     */
    private static String encodePath(String value) {
        return value.replace("/", "%2F");
    }

    /**
     * Falls back to the exception's class name when there is no message text, so user messages
     * never end with an empty reason.
     */
    private static String safeMessage(Throwable error) {
        if (error == null) return "Erreur inconnue";
        String value = error.getMessage();
        return value == null || value.trim().isEmpty() ? error.getClass().getSimpleName() : value;
    }

    /**
     * Deletes children depth-first before the directory itself; a null or missing path is ignored.
     */
    private static void deleteTree(File path) {
        if (path == null || !path.exists()) return;
        if (path.isDirectory()) {
            File[] children = path.listFiles();
            if (children != null) for (File child : children) deleteTree(child);
        }
        path.delete();
    }

    /**
     * One Drive listing entry; the modified time is kept only to pick the newest among files with
     * the same name.
     */
    private static class RemoteFile {
        final String id;
        final String name;
        final String modifiedTime;

        RemoteFile(String id, String name, String modifiedTime) {
            this.id = id;
            this.name = name;
            // A null time is stored as "", so string comparisons in listRemoteFiles never meet
            // null.
            this.modifiedTime = modifiedTime == null ? "" : modifiedTime;
        }
    }

    /**
     * Carries parsed metadata, the ordered extracted page files and the temporary directory that
     * restoreInBackground must delete afterwards.
     */
    private static class RestoredDocument {
        final Document document;
        final List<File> pages;
        final File temporaryDirectory;

        RestoredDocument(Document document, List<File> pages, File temporaryDirectory) {
            this.document = document;
            this.pages = pages;
            this.temporaryDirectory = temporaryDirectory;
        }
    }
}
