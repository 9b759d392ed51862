/*
 * Robolectric tests for Google Drive backup of documents: choosing the Gmail account, uploading
 * unsynced documents as one zip per document in the account's appDataFolder, and restoring them on
 * a fresh install. The helpers imitate the system account chooser and talk to the Drive HTTP API
 * directly, sending a bearer token made from AuthorizationResult.TOKEN_PREFIX and the account
 * email, so a test can add its own archives to an account or list that account's files. Sync and
 * restore report through toasts after the work is done, so each test waits for the expected toast
 * before checking the database and files. Archive names follow superscan_document_<uuid>.zip,
 * holding metadata.json and pages/ entries.
 */
package com.wellador.superscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.identity.AuthorizationResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    private static void onDevice(String email) {
        // Puts a Google account on the device, so the app finds it through AccountManager.
        shadowOf(AccountManager.get(Screens.context())).addAccount(new Account(email, "com.google"));
    }

    /** The system's account chooser: answers the one that the list launched; null backs out. */
    private static void chooser(MainActivity list, String email) {
        // The chooser is launched from the main looper, so it must run before the started intent
        // can be read.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult launched = shadowOf(list).getNextStartedActivityForResult();
        assertTrue(launched.intent.getComponent().getClassName().endsWith("ChooseTypeAndAccountActivity"));
        Intent answer = email == null ? null : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
        // A null email answers the chooser as cancelled, with no data; otherwise it returns the
        // account name and the Google account type.
        shadowOf(list).receiveResult(launched.intent, email == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
    }

    private static void awaitToast(String text) {
        // Sync and restore finish outside the test thread, so the test waits until the latest
        // toast is the expected text.
        Screens.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void selectAccount(MainActivity list, String email) {
        list.findViewById(R.id.settings).performClick();
        Screens.click("CHOISIR / CHANGER LE COMPTE GMAIL");
        chooser(list, email);
    }

    /**
     * The restore button asks for confirmation first.
     */
    private static void restore(MainActivity list) {
        list.findViewById(R.id.restore).performClick();
        Screens.click("RESTAURER");
    }

    /** A fresh install of the app: its database, files and preferences are gone. */
    private static MainActivity freshInstall(Activity old) {
        old.finish();
        Context context = Screens.context();
        context.deleteDatabase("superscan.db");
        // Every page file is deleted along with the database.
        for (File page : new File(context.getFilesDir(), "scans").listFiles()) page.delete();
        // Clearing these preferences forgets the chosen account, so after a fresh install restore
        // goes through the chooser again.
        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().clear().commit();
        return Screens.documentList();
    }

    private static byte[][] pages(Document document) throws IOException {
        byte[][] pages = new byte[document.pageCount()][];
        // Page bytes in document order, for comparison after a restore.
        for (int i = 0; i < pages.length; i++) pages[i] = Files.readAllBytes(new File(document.pagePaths()[i]).toPath());
        return pages;
    }

    /** Puts a file in the account's appDataFolder, as any Drive client could. */
    private static void upload(String email, String name, byte[] data) throws IOException {
        // A resumable upload in two steps: the POST sends the name and appDataFolder parent and
        // returns the upload session in the Location header, and the PUT sends the bytes to that
        // URL's path and query.
        HttpURLConnection session = drive(email, "POST", "/upload/drive/v3/files?uploadType=resumable",
                ("{\"name\":\"" + name + "\",\"parents\":[\"appDataFolder\"]}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, session.getResponseCode());
        HttpURLConnection put = drive(email, "PUT", new URL(session.getHeaderField("Location")).getFile(), data);
        session.disconnect();
        assertEquals(200, put.getResponseCode());
        put.disconnect();
    }

    private static HttpURLConnection drive(String email, String method, String path, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://www.googleapis.com" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + AuthorizationResult.TOKEN_PREFIX + email);
        // With no body the connection is returned unused, and the request goes out on the caller's
        // first read.
        if (body == null) return connection;
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(body);
        }
        return connection;
    }

    private static List<String> remoteNames(String email) throws Exception {
        // A single listing call of up to 1000 entries, enough for the few files these tests check.
        HttpURLConnection list = drive(email, "GET", "/drive/v3/files?spaces=appDataFolder&pageSize=1000", null);
        JSONArray files = new JSONObject(new String(list.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("files");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < files.length(); i++) names.add(files.getJSONObject(i).getString("name"));
        return names;
    }

    /**
     * Builds a backup archive by hand: metadata.json only when metadata is given, and each named
     * page holding the same three bytes.
     */
    private static byte[] zip(String metadata, String... pageNames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            if (metadata != null) {
                zip.putNextEntry(new ZipEntry("metadata.json"));
                zip.write(metadata.getBytes(StandardCharsets.UTF_8));
            }
            for (String page : pageNames) {
                zip.putNextEntry(new ZipEntry(page));
                zip.write(new byte[] {1, 2, 3});
            }
        }
        return bytes.toByteArray();
    }

    @Test public void chosenAccountIsShownAndChangingItMarksEveryDocumentUnsynced() throws Exception {
        Document document = Screens.seed("Facture", "Maison", 1, "2026-01-01 10:00:00", 1);
        MainActivity list = Screens.documentList();
        // Cancelling the chooser changes nothing and shows a cancellation toast.
        selectAccount(list, null);
        awaitToast("Sélection du compte Gmail annulée");
        selectAccount(list, "alice@example.com");
        awaitToast("Compte Gmail sélectionné : alice@example.com");
        // The first choice of account leaves the synced flags as they are.
        assertEquals(1, new DatabaseHelper(list).get(document.id).synced);
        list.findViewById(R.id.settings).performClick();
        assertNotNull(Screens.withText(Screens.dialog().getWindow().getDecorView(), "Compte Gmail : alice@example.com"));
        Screens.click("FERMER");
        selectAccount(list, "bob@example.com");
        awaitToast("Compte Gmail sélectionné : bob@example.com");
        // Switching to another account clears every synced flag, so all documents upload to the
        // new account on the next sync.
        assertEquals(0, new DatabaseHelper(list).get(document.id).synced);
    }

    @Test public void syncUploadsEachUnsyncedDocumentOnceAndMarksItSynced() throws Exception {
        onDevice("sync@example.com");
        Document bill = Screens.seed("Facture", "Maison", 0, "2026-01-01 10:00:00", 2);
        Screens.seed("Contrat", "Travail", 0, "2026-01-02 10:00:00", 1);
        MainActivity list = Screens.documentList();
        DatabaseHelper db = new DatabaseHelper(list);
        // With no account chosen, sync first opens the chooser and then uploads both documents.
        list.findViewById(R.id.sync).performClick();
        chooser(list, "sync@example.com");
        awaitToast("2 document(s) synchronisé(s) sur Google Drive");
        assertTrue(db.unsynced().isEmpty());

        list.findViewById(R.id.sync).performClick();
        awaitToast("Tous les documents sont déjà synchronisés sur Google Drive");

        // The update clears the bill's synced flag, and the new document loses its only page file,
        // so the next sync has one document to upload and one that fails.
        db.updateDocument(bill.id, "Facture 2", "Maison", bill.imagePath, "2026-01-03 10:00:00");
        Document lost = Screens.seed("Perdu", "Maison", 0, "2026-01-04 10:00:00", 1);
        new File(lost.pagePaths()[0]).delete();
        list.findViewById(R.id.sync).performClick();
        // The failure is counted and named in the same toast, and it doesn't stop the other
        // upload.
        awaitToast("1 document(s) synchronisé(s) sur Google Drive — 1 échec(s) : Page introuvable : Perdu");
        assertEquals(1, db.get(bill.id).synced);
        assertEquals(0, db.get(lost.id).synced);
        List<String> names = remoteNames("sync@example.com");
        // Two files, not three: the re-upload replaced the bill's first archive under the same
        // uuid-based name, and the failed document was never uploaded.
        assertEquals(2, names.size());
        assertTrue(names.contains("superscan_document_" + bill.uuid + ".zip"));

        MainActivity fresh = freshInstall(list);
        restore(fresh);
        chooser(fresh, "sync@example.com");
        awaitToast("2 document(s) restauré(s) depuis Google Drive");
        // The restored designation is the one after the update.
        assertEquals("the update replaced the first upload", "Facture 2", new DatabaseHelper(fresh).getByUuid(bill.uuid).designation);
    }

    @Test public void savedAccountNoLongerOnTheDeviceFallsBackToTheChooserOnce() throws Exception {
        onDevice("old@example.com");
        Screens.seed("Facture", "Maison", 0, "2026-01-01 10:00:00", 1);
        MainActivity list = Screens.documentList();
        selectAccount(list, "old@example.com");
        awaitToast("Compte Gmail sélectionné : old@example.com");
        // The saved account is removed from the device, so sync can't use it and opens the chooser
        // once.
        shadowOf(AccountManager.get(list)).removeAllAccounts();
        onDevice("new@example.com");
        list.findViewById(R.id.sync).performClick();
        chooser(list, "new@example.com");
        awaitToast("1 document(s) synchronisé(s) sur Google Drive");
        list.findViewById(R.id.settings).performClick();
        // The account picked after the fallback replaces the saved one.
        assertNotNull(Screens.withText(Screens.dialog().getWindow().getDecorView(), "Compte Gmail : new@example.com"));
    }

    @Test public void restoreOnAFreshInstallBringsBackPagesDesignationFamilyAndDate() throws Exception {
        onDevice("restore@example.com");
        Document bill = Screens.seed("Facture EDF", "Energie", 0, "2026-01-05 10:00:00", 3);
        Document lease = Screens.seed("Bail", "Maison", 0, "2026-01-06 10:00:00", 1);
        byte[][] pages = pages(bill);
        MainActivity list = Screens.documentList();
        list.findViewById(R.id.sync).performClick();
        chooser(list, "restore@example.com");
        awaitToast("2 document(s) synchronisé(s) sur Google Drive");

        MainActivity fresh = freshInstall(list);
        restore(fresh);
        chooser(fresh, "restore@example.com");
        awaitToast("2 document(s) restauré(s) depuis Google Drive");
        DatabaseHelper db = new DatabaseHelper(fresh);
        Document back = db.getByUuid(bill.uuid);
        assertEquals("Facture EDF", back.designation);
        assertEquals("Energie", back.famille);
        assertEquals("2026-01-05 10:00:00", back.dateModification);
        // Restored documents are marked synced, since their copy on Drive is current.
        assertEquals(1, back.synced);
        assertArrayEquals(pages, pages(back));
        assertEquals(1, db.getByUuid(lease.uuid).pageCount());
        // A family that came only from a backup is added to the families list.
        assertTrue(db.families().contains("Energie"));
    }

    /**
     * One restore run meets each kind of case: a local edit not yet synced, a synced copy newer
     * than Drive, a synced copy older than Drive, and three archives that can't be restored.
     */
    @Test public void restoreKeepsLocalEditsSkipsOlderCopiesAndCountsBrokenArchives() throws Exception {
        String email = "rules@example.com";
        onDevice(email);
        Document edited = Screens.seed("Edité", "Maison", 0, "2026-01-01 10:00:00", 1);
        Document newer = Screens.seed("Plus récent", "Maison", 0, "2026-01-01 10:00:00", 1);
        Document older = Screens.seed("Plus ancien", "Maison", 0, "2026-01-01 10:00:00", 1);
        MainActivity list = Screens.documentList();
        list.findViewById(R.id.sync).performClick();
        chooser(list, email);
        awaitToast("3 document(s) synchronisé(s) sur Google Drive");
        // The three bad archives: one with no metadata.json, one whose uuid contains path
        // separators, and one with no page entries.
        upload(email, "superscan_document_no-metadata.zip", zip(null, "pages/page_0001.jpg"));
        upload(email, "superscan_document_bad-uuid.zip",
                zip("{\"uuid\":\"../x\",\"designation\":\"X\",\"date_modification\":\"2026\"}", "pages/page_0001.jpg"));
        upload(email, "superscan_document_no-page.zip",
                zip("{\"uuid\":\"abcdefgh\",\"designation\":\"X\",\"date_modification\":\"2026\"}"));

        DatabaseHelper db = new DatabaseHelper(list);
        // An unsynced edit with a later date is kept and counted as a local change kept.
        db.updateDocument(edited.id, "Edité localement", "Maison", edited.imagePath, "2026-01-02 10:00:00");
        // Synced, with a date later than its Drive copy, so restore skips it and counts it
        // nowhere.
        db.updateDocument(newer.id, "Plus récent", "Maison", newer.imagePath, "2026-01-03 10:00:00");
        db.markSynced(newer.uuid);
        // Synced, with a date before its Drive copy, so restore replaces it with the Drive
        // version.
        db.updateDocument(older.id, "Plus ancien local", "Maison", older.imagePath, "2025-12-01 10:00:00");
        db.markSynced(older.uuid);
        File cache = list.getCacheDir();
        List<String> cacheBefore = List.of(cache.list());

        restore(list);
        awaitToast("1 document(s) restauré(s) depuis Google Drive — 1 modification(s) locale(s) conservée(s)"
                + " — 3 échec(s) : Sauvegarde Drive invalide : métadonnées absentes");
        assertEquals("Edité localement", db.get(edited.id).designation);
        assertEquals("2026-01-03 10:00:00", db.get(newer.id).dateModification);
        Document replaced = db.get(older.id);
        assertEquals("Plus ancien", replaced.designation);
        // Replacing a document deletes its old page file and writes a new one.
        assertTrue(!new File(older.imagePath).exists() && new File(replaced.imagePath).exists());
        // The scans directory holds exactly one page per document, so no page from a failed
        // archive is left behind.
        assertEquals(3, new File(list.getFilesDir(), "scans").list().length);
        // The cache directory lists the same files as before restore, so nothing downloaded stays
        // in the cache.
        assertEquals(cacheBefore, List.of(cache.list()));
    }

    @Test public void restoreFollowsTheListingPastItsFirstPage() throws Exception {
        String email = "paging@example.com";
        onDevice(email);
        // The 1000 unrelated files come first, so the document's archive lies past the first page
        // of a 1000-entry listing and restore must request further pages to find it.
        for (int i = 0; i < 1000; i++) upload(email, "autre_" + i + ".txt", new byte[] {1});
        Document document = Screens.seed("Dernier", "Maison", 0, "2026-01-01 10:00:00", 1);
        MainActivity list = Screens.documentList();
        list.findViewById(R.id.sync).performClick();
        chooser(list, email);
        awaitToast("1 document(s) synchronisé(s) sur Google Drive");

        MainActivity fresh = freshInstall(list);
        restore(fresh);
        chooser(fresh, email);
        awaitToast("1 document(s) restauré(s) depuis Google Drive");
        assertEquals("Dernier", new DatabaseHelper(fresh).getByUuid(document.uuid).designation);
    }
}
