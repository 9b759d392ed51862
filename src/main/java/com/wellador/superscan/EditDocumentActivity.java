/*
 * Lets the user edit a stored document's designation, family and page images, then writes
 * everything back in a single database update. Pages are absolute file paths in a working list
 * copied from the document. Scans from the add, replace and rescan buttons are copied into the
 * app's scans folder and tracked as created files, and the mode set before each scan decides how
 * applyScanResult merges them. Original files leave disk only when a save drops them. Created
 * files are deleted when replaced or removed, or at close if nothing was saved.
 */
package com.wellador.superscan;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Écran d'édition : ajouter des pages, remplacer ou supprimer la page affichée,
 * ou rescanner tout le document.
 */
public class EditDocumentActivity extends AppCompatActivity {

    /**
     * Chooses how the next scan result is merged; scanMode keeps the value set by startScan until
     * the result callback runs.
     */
    private static final int MODE_ADD = 1;
    private static final int MODE_REPLACE = 2;
    private static final int MODE_RESCAN = 3;

    /**
     * Working page order that is displayed and saved, as absolute paths.
     */
    private final List<String> pages = new ArrayList<>();
    /**
     * Paths stored with the document when the screen opened; at save time, any of these missing
     * from pages has its file deleted.
     */
    private final List<String> originalPages = new ArrayList<>();
    /**
     * Files copied from scans during this session; a path leaves this list as soon as its file is
     * deleted through deleteIfTemporary.
     */
    private final List<String> createdPages = new ArrayList<>();

    private DatabaseHelper db;
    private Document document;
    private EditText designation;
    private Spinner family;
    private ImageView preview;
    private TextView pageNumber;
    private Button replace;
    private Button deletePage;
    private Button previous;
    private Button next;
    private int currentPage = 0;
    private int scanMode = MODE_ADD;
    /**
     * Set only after a successful save, so onDestroy keeps the files the database now refers to.
     */
    private boolean saved = false;

    /**
     * Registered as a field initializer because the activity result API requires registration
     * before the activity is started.
     */
    private final ActivityResultLauncher<IntentSenderRequest> scanLauncher =
            registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> {
                // Cancelling the scanner leaves the pages untouched.
                if (result.getResultCode() != RESULT_OK) {
                    return;
                }

                GmsDocumentScanningResult scan = GmsDocumentScanningResult.fromActivityResultIntent(result.getData());
                if (scan == null || scan.getPages() == null || scan.getPages().isEmpty()) {
                    return;
                }

                // Files are copied before merging, so a failed copy skips applyScanResult and
                // leaves pages as they were, while files already copied stay tracked in
                // createdPages.
                try {
                    applyScanResult(saveTemporaryPages(scan.getPages()));
                    showPage();
                } catch (Exception e) {
                    toast("Erreur lors de l'enregistrement du scan : " + e.getMessage());
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_document);

        db = new DatabaseHelper(this);
        // A missing extra passes -1 to the lookup; a null result closes the screen before any view
        // is bound.
        document = db.get(getIntent().getLongExtra("document_id", -1));
        if (document == null) {
            toast("Document introuvable");
            finish();
            return;
        }

        designation = findViewById(R.id.editDesignation);
        family = findViewById(R.id.editFamily);
        preview = findViewById(R.id.editPreview);
        pageNumber = findViewById(R.id.editPageNumber);
        previous = findViewById(R.id.editPrevious);
        next = findViewById(R.id.editNext);
        replace = findViewById(R.id.replacePage);
        deletePage = findViewById(R.id.deletePage);

        designation.setText(document.designation);
        List<String> families = db.families();
        family.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, families));
        // If the stored family is not in the list, the spinner keeps its default first entry.
        int selected = families.indexOf(document.famille);
        if (selected >= 0) {
            family.setSelection(selected);
        }

        originalPages.addAll(Arrays.asList(document.pagePaths()));
        // pages starts as a separate list, so edits never change originalPages.
        pages.addAll(originalPages);

        previous.setOnClickListener(v -> {
            if (currentPage > 0) {
                currentPage--;
                showPage();
            }
        });
        next.setOnClickListener(v -> {
            if (currentPage < pages.size() - 1) {
                currentPage++;
                showPage();
            }
        });
        replace.setOnClickListener(v -> startScan(MODE_REPLACE));
        deletePage.setOnClickListener(v -> confirmDeleteCurrentPage());
        findViewById(R.id.addPages).setOnClickListener(v -> startScan(MODE_ADD));
        findViewById(R.id.rescanAll).setOnClickListener(v -> confirmRescanAll());
        findViewById(R.id.saveDocument).setOnClickListener(v -> saveDocument());
        findViewById(R.id.cancelDocument).setOnClickListener(v -> confirmCancel());

        showPage();
    }

    private void startScan(int mode) {
        scanMode = mode;
        // Replacing takes exactly one image; adding and rescanning accept up to 50 pages per scan.
        int limit = mode == MODE_REPLACE ? 1 : 50;
        GmsDocumentScannerOptions options = new GmsDocumentScannerOptions.Builder()
                .setGalleryImportAllowed(false)
                .setPageLimit(limit)
                .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
                .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
                .build();
        // The scanner runs as a separate activity started from an IntentSender, and its result
        // arrives in scanLauncher.
        GmsDocumentScanning.getClient(options)
                .getStartScanIntent(this)
                .addOnSuccessListener(intentSender ->
                        scanLauncher.launch(new IntentSenderRequest.Builder(intentSender).build()))
                .addOnFailureListener(e -> toast("Scanner indisponible : " + e.getMessage()));
    }

    /**
     * Copies each scanned image from its URI into private storage and returns the new paths in
     * scan order, named like <uuid>_edit_<millis>_2.jpg for the third page.
     */
    private List<String> saveTemporaryPages(List<GmsDocumentScanningResult.Page> scanned) throws IOException {
        File dir = new File(getFilesDir(), "scans");
        // A failed mkdirs only matters when the folder is still absent afterwards.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Dossier scans inaccessible");
        }

        List<String> saved = new ArrayList<>();
        for (int i = 0; i < scanned.size(); i++) {
            File target = new File(dir, document.uuid + "_edit_" + System.currentTimeMillis() + "_" + i + ".jpg");
            copy(scanned.get(i).getImageUri(), target);
            saved.add(target.getAbsolutePath());
            // Tracked immediately, so if a later copy throws, earlier files are still cleaned up
            // by onDestroy when the edit is not saved.
            createdPages.add(target.getAbsolutePath());
        }
        return saved;
    }

    /**
     * Merges freshly copied paths into pages according to scanMode and sets currentPage for the
     * following showPage call.
     */
    private void applyScanResult(List<String> scanPages) {
        if (scanMode == MODE_REPLACE) {
            if (pages.isEmpty()) {
                pages.addAll(scanPages);
                currentPage = 0;
            } else {
                // The replaced file is deleted only if it was created in this session; an original
                // stays on disk until saveDocument decides.
                String oldPath = pages.set(currentPage, scanPages.get(0));
                deleteIfTemporary(oldPath);
            }
            return;
        }

        if (scanMode == MODE_RESCAN) {
            // Temporary files from the old list are deleted while the new paths are not yet in
            // pages, so they survive; original files stay so cancelling still restores the
            // document.
            clearTemporaryPagesFromCurrentList();
            pages.clear();
            pages.addAll(scanPages);
            currentPage = 0;
            return;
        }

        pages.addAll(scanPages);
        // Points at the first new page: with 3 pages and 2 added, size is 5 and currentPage
        // becomes 3, the fourth page.
        currentPage = Math.max(0, pages.size() - scanPages.size());
    }

    private void confirmDeleteCurrentPage() {
        if (pages.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Supprimer la page")
                .setMessage("Supprimer la page " + (currentPage + 1) + " de ce document ?")
                .setPositiveButton("SUPPRIMER", (dialog, which) -> {
                    String removed = pages.remove(currentPage);
                    deleteIfTemporary(removed);
                    // Clamps the index: deleting index 2 of 3 pages leaves size 2, so currentPage
                    // becomes 1; deleting the only page gives 0.
                    if (currentPage >= pages.size()) {
                        currentPage = Math.max(0, pages.size() - 1);
                    }
                    showPage();
                })
                .setNegativeButton("ANNULER", null)
                .show();
    }

    private void confirmRescanAll() {
        new AlertDialog.Builder(this)
                .setTitle("Rescanner le document")
                .setMessage("Toutes les pages actuelles seront remplacées après l'enregistrement.")
                .setPositiveButton("RESCANNER", (dialog, which) -> startScan(MODE_RESCAN))
                .setNegativeButton("ANNULER", null)
                .show();
    }

    /**
     * Requires a non-blank designation and at least one page, then stores the designation, family,
     * "|"-joined paths and a timestamp before deleting dropped originals.
     */
    private void saveDocument() {
        String value = designation.getText().toString().trim();
        if (value.isEmpty()) {
            designation.setError("Désignation obligatoire");
            designation.requestFocus();
            return;
        }
        if (pages.isEmpty()) {
            toast("Ajoutez ou scannez au moins une page");
            return;
        }

        // Falls back to "Général" when the spinner has no selected item.
        String selectedFamily = family.getSelectedItem() == null ? "Général" : family.getSelectedItem().toString();
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        db.updateDocument(document.id, value, selectedFamily, TextUtils.join("|", pages), date);

        // Runs after the database update, so deletion only follows once the stored paths no longer
        // list these files.
        for (String path : originalPages) {
            if (!pages.contains(path)) {
                new File(path).delete();
            }
        }
        saved = true;
        toast("Document et pages modifiés — à synchroniser");
        setResult(RESULT_OK);
        finish();
    }

    private void showPage() {
        boolean hasPages = !pages.isEmpty();
        if (hasPages) {
            preview.setImageBitmap(BitmapFactory.decodeFile(pages.get(currentPage)));
            pageNumber.setText("Page " + (currentPage + 1) + " sur " + pages.size());
        } else {
            preview.setImageDrawable(null);
            pageNumber.setText("Aucune page — ajoutez ou rescanner");
        }
        // Recomputed on every display so navigation stays within 0 to size - 1 and page actions
        // are off with no pages.
        previous.setEnabled(hasPages && currentPage > 0);
        next.setEnabled(hasPages && currentPage < pages.size() - 1);
        replace.setEnabled(hasPages);
        deletePage.setEnabled(hasPages);
    }

    /**
     * A confirmed cancel only finishes; onDestroy then deletes this session's scanned files
     * because saved is still false.
     */
    private void confirmCancel() {
        new AlertDialog.Builder(this)
                .setTitle("Annuler les modifications")
                .setMessage("Les changements de pages, de désignation et de famille seront abandonnés.")
                .setPositiveButton("ABANDONNER", (dialog, which) -> finish())
                .setNegativeButton("CONTINUER", null)
                .show();
    }

    @Override
    public void onBackPressed() {
        // Back always goes through the confirmation dialog instead of closing directly.
        confirmCancel();
    }

    @Override
    protected void onDestroy() {
        // isFinishing keeps the files when the activity is destroyed without finishing, such as
        // during a configuration change.
        if (!saved && isFinishing()) {
            for (String path : createdPages) {
                new File(path).delete();
            }
        }
        super.onDestroy();
    }

    private void clearTemporaryPagesFromCurrentList() {
        // Deletes the file of every path in pages that was created this session; originals are
        // left alone.
        for (String path : new ArrayList<>(pages)) {
            deleteIfTemporary(path);
        }
    }

    private void deleteIfTemporary(String path) {
        // remove returns true only for a tracked path, so originals are skipped and each created
        // file is deleted at most once.
        if (createdPages.remove(path)) {
            new File(path).delete();
        }
    }

    /**
     * Streams the content URI into the target file in 8 KB chunks; try-with-resources closes both
     * streams, including when the input is null.
     */
    private void copy(Uri source, File target) throws IOException {
        try (InputStream inputStream = getContentResolver().openInputStream(source);
             OutputStream outputStream = new FileOutputStream(target)) {

            if (inputStream == null) {
                throw new IOException("Image scannée inaccessible");
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
        }
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
