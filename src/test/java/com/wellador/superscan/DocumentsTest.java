/*
 * Robolectric tests for documents on the phone: scanning pages into a new document, searching and
 * filtering the list, managing families, paging through the viewer, building and sharing a PDF,
 * editing pages, deleting, and the search and sync rules of DatabaseHelper. Screens.seed stores a
 * document from a designation, family, synced flag, modification date and page count, and
 * Screens.scan answers the scanner launched by an activity with JPEG URIs made by Screens.jpeg.
 * Each test reads results back through a new DatabaseHelper and checks files under the app's scans
 * directory. Page paths are kept in one imagePath string joined by "|" and split by pagePaths().
 */
package com.wellador.superscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;
import com.wellador.superscan.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    @Test public void scannedPagesAreCopiedAndTheDocumentListedUnsynced() throws Exception {
        MainActivity list = Screens.documentList();
        // Keeps the latest dialog before scanning, so the test can later show that a cancelled
        // scan opened no new one.
        AlertDialog pinDialog = Screens.dialog();
        list.findViewById(R.id.add).performClick();
        // Calling scan with no pages answers as a cancelled scanner; the intent it returns still
        // shows the 50-page limit of a new scan.
        Intent scan = Screens.scan(list);
        assertEquals(50, scan.getIntExtra(GmsDocumentScanner.EXTRA_PAGE_LIMIT, 0));
        assertSame("a cancelled scan opens nothing", pinDialog, Screens.dialog());

        Uri first = Screens.jpeg("first");
        Uri second = Screens.jpeg("second", 30, 30, 0xff0000ff);
        list.findViewById(R.id.add).performClick();
        Screens.scan(list, first, second);
        AlertDialog dialog = Screens.dialog();
        View form = dialog.getWindow().getDecorView();
        assertNotNull(Screens.withText(form, "2 page(s) scannée(s)"));
        // Saving with an empty designation sets an error on the field and keeps the form open.
        Screens.click("ENREGISTRER");
        EditText designation = (EditText) Screens.withText(form, "Désignation du document");
        assertEquals("Désignation obligatoire", designation.getError().toString());
        assertTrue(dialog.isShowing());
        // Surrounding spaces are trimmed before saving.
        designation.setText(" Facture EDF ");
        Screens.click("ENREGISTRER");
        assertFalse(dialog.isShowing());
        assertEquals("2 page(s) enregistrée(s)", ShadowToast.getTextOfLatestToast());

        // Only one document exists, so the first entry of all() is the one just saved.
        Document saved = new DatabaseHelper(list).all().get(0);
        assertEquals("Facture EDF", saved.designation);
        // No family was picked in the form, so the default family is stored.
        assertEquals("Général", saved.famille);
        assertEquals(0, saved.synced);
        File scans = new File(list.getFilesDir(), "scans");
        // Pages are copied into the scans directory as uuid_page_N.jpg, counting from 1, and their
        // paths keep scan order.
        assertArrayEquals(new String[] {new File(scans, saved.uuid + "_page_1.jpg").getAbsolutePath(),
                new File(scans, saved.uuid + "_page_2.jpg").getAbsolutePath()}, saved.pagePaths());
        // The copied second page matches the scanned file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(second.getPath()).toPath()),
                Files.readAllBytes(new File(saved.pagePaths()[1]).toPath()));
        ((EditText) list.findViewById(R.id.search)).setText("edf");
        // The list shows nothing until it is searched, so the lower-case "edf" search also proves
        // matching ignores case.
        assertEquals("N.S", Screens.text(Screens.rows(list).getChildAt(0), R.id.syncStatus));
    }

    @Test public void listShowsMatchesOfTextOrFamilyOnlyAndOpensTheViewer() throws Exception {
        Document bill = Screens.seed("Facture EDF", "Maison", 1, "2026-01-02 10:00:00", 2);
        Screens.seed("Contrat", "Travail", 0, "2026-01-03 10:00:00", 1);
        MainActivity list = Screens.documentList();
        RecyclerView rows = Screens.rows(list);
        // With no search text and no family chosen, the list stays empty rather than showing every
        // document.
        assertEquals("empty with no text and all families", 0, rows.getAdapter().getItemCount());

        ((EditText) list.findViewById(R.id.search)).setText("fact");
        rows = Screens.rows(list);
        assertEquals(1, rows.getAdapter().getItemCount());
        View row = rows.getChildAt(0);
        assertEquals("Facture EDF", Screens.text(row, R.id.title));
        // The family line joins the family and the page count with two spaces, a bullet and two
        // spaces.
        assertEquals("Maison  •  2 page(s)", Screens.text(row, R.id.family));
        assertEquals("2026-01-02 10:00:00", Screens.text(row, R.id.date));
        // The synced flag 1 shows as S, and 0 shows as N.S.
        assertEquals("S", Screens.text(row, R.id.syncStatus));
        assertNotNull(((ImageView) row.findViewById(R.id.thumb)).getDrawable());

        ((EditText) list.findViewById(R.id.search)).setText("");
        Spinner filter = list.findViewById(R.id.filterFamily);
        // Spinner entries are the all-families choice followed by the families; seeding added
        // Maison and Travail, which sit at 2 and 3 here.
        filter.setSelection(3);
        // Selecting a spinner entry is handled through the main looper, so the looper runs before
        // the rows are read.
        ShadowLooper.idleMainLooper();
        assertEquals("Travail", filter.getSelectedItem());
        rows = Screens.rows(list);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("N.S", Screens.text(rows.getChildAt(0), R.id.syncStatus));

        filter.setSelection(2);
        ShadowLooper.idleMainLooper();
        Screens.rows(list).getChildAt(0).performClick();
        Intent viewer = shadowOf(list).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the whole stored imagePath, not a single page.
        assertEquals(bill.imagePath, viewer.getStringExtra("path"));
        // The title joins designation and family with a spaced em dash.
        assertEquals("Facture EDF — Maison", viewer.getStringExtra("title"));
    }

    @Test public void familiesAreAddedUnlessBlankAndDeletedAfterConfirmationExceptGeneral() {
        MainActivity list = Screens.documentList();
        Spinner filter = list.findViewById(R.id.filterFamily);
        // A name of only spaces is ignored, so the spinner keeps its 2 entries.
        addFamily(list, "   ");
        assertEquals(2, filter.getAdapter().getCount());
        addFamily(list, "Impôts");
        assertEquals(3, filter.getAdapter().getCount());
        assertEquals("Impôts", filter.getAdapter().getItem(2));

        list.findViewById(R.id.families).performClick();
        // Item 1 of the families dialog is the family just added, so that dialog lists families
        // without the all-families choice.
        shadowOf(Screens.dialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertNotNull(Screens.withText(Screens.dialog().getWindow().getDecorView(), "Supprimer la famille « Impôts » ?"));
        Screens.click("SUPPRIMER");
        assertEquals(2, filter.getAdapter().getCount());

        list.findViewById(R.id.families).performClick();
        shadowOf(Screens.dialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        // Deleting the default family is confirmed, but it stays, and afterwards it is the only
        // family left.
        Screens.click("SUPPRIMER");
        assertEquals(List.of("Général"), new DatabaseHelper(list).families());
    }

    /**
     * AJOUTER is clicked twice: first in the families dialog to open the name prompt, then in the
     * prompt to add the name.
     */
    private static void addFamily(MainActivity list, String name) {
        list.findViewById(R.id.families).performClick();
        Screens.click("AJOUTER");
        ((EditText) Screens.withText(Screens.dialog().getWindow().getDecorView(), "Nom de la famille")).setText(name);
        Screens.click("AJOUTER");
    }

    /**
     * Searches for the document's designation, so it is the first row, then follows the intent
     * from tapping that row.
     */
    private static ImageActivity openViewer(Document document) {
        MainActivity list = Screens.documentList();
        ((EditText) list.findViewById(R.id.search)).setText(document.designation);
        Screens.rows(list).getChildAt(0).performClick();
        return (ImageActivity) Start.follow(shadowOf(list).getNextStartedActivity()).get();
    }

    @Test public void viewerPagesThroughTheDocument() throws Exception {
        ImageActivity viewer = openViewer(Screens.seed("Relevé", "Banque", 1, "2026-02-01 08:00:00", 3));
        View previous = viewer.findViewById(R.id.previous);
        View next = viewer.findViewById(R.id.next);
        assertEquals("Page 1 sur 3", Screens.text(viewer.getWindow().getDecorView(), R.id.pageNumber));
        // On the first page there is nothing before it, so previous is disabled; on the last page
        // next is disabled.
        assertFalse(previous.isEnabled());
        assertTrue(next.isEnabled());
        assertNotNull(((ImageView) viewer.findViewById(R.id.photo)).getDrawable());
        next.performClick();
        next.performClick();
        assertEquals("Page 3 sur 3", Screens.text(viewer.getWindow().getDecorView(), R.id.pageNumber));
        assertFalse(next.isEnabled());
        previous.performClick();
        assertEquals("Page 2 sur 3", Screens.text(viewer.getWindow().getDecorView(), R.id.pageNumber));
        assertTrue(previous.isEnabled() && next.isEnabled());
    }

    @Test public void pdfHasOnePagePerReadablePageAndIsShared() throws Exception {
        Document document = Screens.seed("Facture n°12", "Général", 0, "2026-02-01 08:00:00", 2);
        // Appends a path with no file behind it, giving three stored pages of which only two can
        // be read.
        new DatabaseHelper(Screens.context()).updateDocument(document.id, document.designation, document.famille,
                document.imagePath + "|/missing/page.jpg", document.dateModification);
        ImageActivity viewer = openViewer(document);
        // Robolectric decodes any bytes as a bitmap by default; turning that off makes unreadable
        // data fail to decode, so the missing page is skipped.
        ShadowBitmapFactory.setAllowInvalidImageData(false);

        viewer.findViewById(R.id.pdf).performClick();
        Intent send = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        // The first share has no target package, so any app that accepts a PDF can take it.
        assertNull(send.getPackage());
        // The receiving app needs the read grant to open the content URI from the file provider.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.wellador.superscan.fileprovider", uri.getAuthority());
        assertEquals("PDF multipage créé", ShadowToast.getTextOfLatestToast());
        // The PDF is written to cache/shared under the designation with the space and the ° each
        // replaced by an underscore.
        String pdf = new String(Files.readAllBytes(new File(viewer.getCacheDir(), "shared/Facture_n_12.pdf").toPath()));
        assertTrue(pdf.startsWith("%PDF-"));
        // Two pages, one for each readable page, with each page's box checked next.
        assertTrue(pdf.contains("/Count 2 "));
        assertTrue(pdf.contains("[0 0 40 61]") && pdf.contains("[0 0 40 62]"));

        viewer.findViewById(R.id.sharePdf).performClick();
        // The PDF share button targets one fixed app package instead of leaving the choice open.
        assertEquals("com.whatsapp", shadowOf(viewer).getNextStartedActivity().getPackage());

        // With activity checks on, Robolectric refuses intents nothing resolves, so a resolver is
        // registered for the chooser before the photo share.
        shadowOf(viewer.getApplication()).checkActivities(true);
        shadowOf(viewer.getPackageManager()).addResolveInfoForIntent(Intent.createChooser(new Intent(), null),
                new android.content.pm.ResolveInfo());
        viewer.findViewById(R.id.sharePhoto).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent photo = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", photo.getType());
        assertNull(photo.getPackage());
    }

    /**
     * Like openViewer, but taps the row's edit button and returns the controller so a test can
     * drive the editor's lifecycle.
     */
    private static ActivityController<? extends Activity> openEditor(Document document) {
        MainActivity list = Screens.documentList();
        ((EditText) list.findViewById(R.id.search)).setText(document.designation);
        Screens.rows(list).getChildAt(0).findViewById(R.id.edit).performClick();
        return Start.follow(shadowOf(list).getNextStartedActivity());
    }

    private static String page(Activity editor) { return Screens.text(editor.getWindow().getDecorView(), R.id.editPageNumber); }

    /**
     * In the editor, new scans are written to the scans directory at once, but stored pages are
     * only replaced or removed when the document is saved.
     */
    @Test public void editReplacesAddsAndDeletesPagesThenSavesUnsynced() throws Exception {
        Document document = Screens.seed("Bail", "Maison", 1, "2026-03-01 09:00:00", 2);
        String[] stored = document.pagePaths();
        Activity editor = openEditor(document).get();
        assertEquals("Bail", ((EditText) editor.findViewById(R.id.editDesignation)).getText().toString());
        assertEquals("Maison", ((Spinner) editor.findViewById(R.id.editFamily)).getSelectedItem());
        assertEquals("Page 1 sur 2", page(editor));
        assertNotNull(((ImageView) editor.findViewById(R.id.editPreview)).getDrawable());

        editor.findViewById(R.id.addPages).performClick();
        Screens.scan(editor, Screens.jpeg("added"));
        // Added pages go after the existing ones, and the editor shows the last page added.
        assertEquals("Page 3 sur 3", page(editor));
        File scans = new File(editor.getFilesDir(), "scans");
        // The two seeded pages plus the one just scanned.
        assertEquals(3, scans.listFiles().length);
        editor.findViewById(R.id.deletePage).performClick();
        Screens.click("SUPPRIMER");
        assertEquals("deleting the last page shows the one before", "Page 2 sur 2", page(editor));
        // Deleting a page scanned in this edit removes its file at once.
        assertEquals("a page scanned in this edit goes at once", 2, scans.listFiles().length);

        editor.findViewById(R.id.replacePage).performClick();
        Intent replace = Screens.scan(editor, Screens.jpeg("replacement"));
        // Replacing a page asks the scanner for exactly one page.
        assertEquals(1, replace.getIntExtra(GmsDocumentScanner.EXTRA_PAGE_LIMIT, 0));
        assertEquals("Page 2 sur 2", page(editor));
        // A replaced page that was stored before the edit keeps its file until save.
        assertTrue("a stored page stays until save", new File(stored[1]).exists());

        EditText designation = editor.findViewById(R.id.editDesignation);
        designation.setText(" ");
        editor.findViewById(R.id.saveDocument).performClick();
        assertEquals("Désignation obligatoire", designation.getError().toString());
        designation.setText("Bail 2026");
        ((Spinner) editor.findViewById(R.id.editFamily)).setSelection(0);
        editor.findViewById(R.id.saveDocument).performClick();
        assertTrue(editor.isFinishing());

        Document saved = new DatabaseHelper(editor).get(document.id);
        assertEquals("Bail 2026", saved.designation);
        assertEquals("Général", saved.famille);
        // Saving an edit clears the synced flag, so the next sync uploads the document again.
        assertEquals(0, saved.synced);
        assertEquals(stored[0], saved.pagePaths()[0]);
        // Unchanged pages keep their stored path; a page scanned during the edit gets a new name
        // containing "_edit_".
        assertTrue(saved.pagePaths()[1].contains("_edit_"));
        assertEquals(2, saved.pageCount());
        // On save, a stored page that is no longer in the document is deleted.
        assertFalse("a stored page left out is deleted on save", new File(stored[1]).exists());
    }

    @Test public void abandonedEditKeepsTheDocumentAndRemovesOnlyItsScans() throws Exception {
        Document document = Screens.seed("Ordonnance", "Santé", 0, "2026-03-01 09:00:00", 2);
        ActivityController<? extends Activity> controller = openEditor(document);
        Activity editor = controller.get();
        // Rescanning everything asks for confirmation, then replaces all pages with the new scan.
        editor.findViewById(R.id.rescanAll).performClick();
        Screens.click("RESCANNER");
        Screens.scan(editor, Screens.jpeg("again"));
        assertEquals("Page 1 sur 1", page(editor));
        editor.findViewById(R.id.deletePage).performClick();
        Screens.click("SUPPRIMER");
        // With no pages left the counter shows a prompt instead of a page number, and save is
        // refused with a toast.
        assertEquals("Aucune page — ajoutez ou rescanner", page(editor));
        editor.findViewById(R.id.saveDocument).performClick();
        assertEquals("Ajoutez ou scannez au moins une page", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        editor.findViewById(R.id.addPages).performClick();
        Screens.scan(editor, Screens.jpeg("one"), Screens.jpeg("two"));
        // Back with changes pending asks for confirmation; CONTINUER keeps the editor open.
        editor.onBackPressed();
        Screens.click("CONTINUER");
        assertFalse(editor.isFinishing());
        editor.findViewById(R.id.cancelDocument).performClick();
        Screens.click("ABANDONNER");
        assertTrue(editor.isFinishing());
        // The activity is destroyed so that the cleanup of this edit's scans has run before the
        // files are counted.
        controller.pause().stop().destroy();
        assertEquals(document.imagePath, new DatabaseHelper(editor).get(document.id).imagePath);
        // Only the two stored pages remain; every file scanned during the abandoned edit is gone,
        // and the document row is unchanged.
        assertEquals(2, new File(editor.getFilesDir(), "scans").listFiles().length);
    }

    @Test public void deletingADocumentRemovesItsRowAndPageFiles() throws Exception {
        Document document = Screens.seed("Facture gaz", "Maison", 1, "2026-03-01 09:00:00", 2);
        MainActivity list = Screens.documentList();
        ((EditText) list.findViewById(R.id.search)).setText("gaz");
        Screens.rows(list).getChildAt(0).findViewById(R.id.delete).performClick();
        // Cancelling the confirmation leaves the document in place.
        Screens.click("ANNULER");
        assertNotNull(new DatabaseHelper(list).get(document.id));
        Screens.rows(list).getChildAt(0).findViewById(R.id.delete).performClick();
        assertNotNull(Screens.withText(Screens.dialog().getWindow().getDecorView(),
                "Supprimer « Facture gaz » et ses 2 page(s) du téléphone ?"));
        Screens.click("SUPPRIMER");
        assertNull(new DatabaseHelper(list).get(document.id));
        // Deleting removes the row and every page file, and the list empties.
        for (String path : document.pagePaths()) assertFalse(new File(path).exists());
        assertEquals(0, Screens.rows(list).getAdapter().getItemCount());
    }

    @Test public void databaseRules() {
        DatabaseHelper db = new DatabaseHelper(Screens.context());
        db.add(new Document(0, "u1", "Facture eau", "Maison", "/a.jpg", "2026-01-01 00:00:00", 1));
        db.add(new Document(0, "u2", "Assurance", "Maison", "/b.jpg", "2026-01-02 00:00:00", 1));
        db.add(new Document(0, "u3", "Facture tel", "Travail", "/c.jpg", "2026-01-03 00:00:00", 1));
        // Results come newest first, and the all-families label applies no family filter.
        assertEquals(List.of("u3", "u1"), uuids(db.search("facture", "Toutes les familles")));
        // Text matches the family as well as the designation, and a null family means all
        // families.
        assertEquals(List.of("u2", "u1"), uuids(db.search("mais", null)));
        assertEquals(List.of("u1"), uuids(db.search("Facture", "Maison")));
        // Empty text with a family returns every document of that family.
        assertEquals(List.of("u2", "u1"), uuids(db.search("", "Maison")));

        Document u1 = db.getByUuid("u1");
        // restore with an existing uuid overwrites that row and returns its id; an unknown uuid
        // inserts a new row.
        assertEquals(u1.id, db.restore(new Document(0, "u1", "Facture eau 2", "Maison", "/d.jpg", "2026-02-01 00:00:00", 1)));
        assertEquals("/d.jpg", db.get(u1.id).imagePath);
        long fresh = db.restore(new Document(0, "u4", "Nouveau", "Maison", "/e.jpg", "2026-02-01 00:00:00", 1));
        assertEquals("u4", db.get(fresh).uuid);

        // updateDocument clears the synced flag, so the row waits for the next sync.
        db.updateDocument(u1.id, "Facture eau 3", "Maison", "/d.jpg", "2026-03-01 00:00:00");
        // markSyncedIfUnchanged sets the flag only if the given date still matches the stored
        // modification date; here the older date fails and the current one succeeds.
        assertFalse(db.markSyncedIfUnchanged("u1", "2026-02-01 00:00:00"));
        assertEquals(0, db.get(u1.id).synced);
        assertTrue(db.markSyncedIfUnchanged("u1", "2026-03-01 00:00:00"));
        assertEquals(1, db.get(u1.id).synced);
    }

    private static List<String> uuids(List<Document> documents) {
        return documents.stream().map(d -> d.uuid).collect(java.util.stream.Collectors.toList());
    }
}
