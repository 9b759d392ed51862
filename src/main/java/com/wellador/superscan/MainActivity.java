/*
 * Runs the main document screen. It admits the user only when a current license and the in-memory
 * PIN unlock are present, then launches the ML Kit document scanner. Each returned page is copied
 * into app-private storage and the document is recorded through DatabaseHelper. The list stays
 * empty until the user types a search or picks a specific family, and every keystroke, filter
 * change, save, delete or finished sync re-queries the database through refresh. Drive sync,
 * restore and account choice go to SyncManager, and consent screens opened by
 * launchDriveAuthorization report back to it through the second result launcher.
 */
package com.wellador.superscan;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.CommonStatusCodes;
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
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Receives the open, edit and delete callbacks from each row of the document list.
 */
public class MainActivity extends AppCompatActivity implements DocumentAdapter.Listener {
    /**
     * Holds the pages of the latest successful scan, and the save dialog reads it when the user
     * confirms. A new scan replaces its contents, so the save button always copies whatever the
     * most recent scan left here.
     */
    private final List<Uri> scannedUris = new ArrayList<>();
    private DatabaseHelper db;
    private DocumentAdapter adapter;
    private SyncManager syncManager;
    private EditText search;
    private Spinner familyFilter;

    /**
     * Both launchers are field initializers because AndroidX requires result launchers to be
     * registered before the activity starts. A cancelled scan, or a result with no pages, does
     * nothing and leaves the previous page list untouched.
     */
    private final ActivityResultLauncher<IntentSenderRequest> scanLauncher =
            registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) {
                    GmsDocumentScanningResult scanResult = GmsDocumentScanningResult.fromActivityResultIntent(result.getData());
                    if (scanResult != null && scanResult.getPages() != null && !scanResult.getPages().isEmpty()) {
                        // Clearing first keeps pages from an earlier scan from being saved with
                        // this one.
                        scannedUris.clear();
                        for (GmsDocumentScanningResult.Page page : scanResult.getPages())
                            scannedUris.add(page.getImageUri());
                        showSaveDialog();
                    }
                }
            });

    /**
     * A null data intent is treated as the user backing out of the account picker. Otherwise the
     * intent is parsed into an AuthorizationResult, and a parse failure becomes a readable message
     * via driveAuthorizationError. The null checks exist because syncManager is never created when
     * onCreate returns early for the PIN screen.
     */
    private final ActivityResultLauncher<IntentSenderRequest> driveAuthorizationLauncher =
            registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> {
                if (result.getData() == null) {
                    if (syncManager != null) {
                        syncManager.onAuthorizationError("Sélection du compte Gmail annulée");
                    }
                    return;
                }
                try {
                    AuthorizationResult authorizationResult = Identity.getAuthorizationClient(this)
                            .getAuthorizationResultFromIntent(result.getData());
                    if (syncManager != null) {
                        syncManager.onAuthorizationResult(authorizationResult);
                    }
                } catch (com.google.android.gms.common.api.ApiException e) {
                    if (syncManager != null) {
                        syncManager.onAuthorizationError(driveAuthorizationError(e));
                    }
                }
            });

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The unlock flag lives only in static memory, so a fresh process always lands on the PIN
        // screen first. Finishing this activity means back cannot return to it.
        if (!PinManager.isUnlocked()) {
            startActivity(new Intent(this, PinActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        db = new DatabaseHelper(this);
        syncManager = new SyncManager(this, db);
        adapter = new DocumentAdapter(this);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        search = findViewById(R.id.search);
        familyFilter = findViewById(R.id.filterFamily);
        // Each keystroke triggers a full database search through refresh.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) { refresh(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        familyFilter.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> p, android.view.View v, int pos, long id) { refresh(); }
            @Override public void onNothingSelected(android.widget.AdapterView<?> p) {}
        });
        findViewById(R.id.add).setOnClickListener(v -> startScan());
        findViewById(R.id.families).setOnClickListener(v -> familyDialog());
        // refresh is handed over as the completion callback, so the list reloads once
        // synchronization ends.
        findViewById(R.id.sync).setOnClickListener(v -> syncManager.synchronize(this::refresh));
        findViewById(R.id.restore).setOnClickListener(v -> confirmRestore());
        findViewById(R.id.settings).setOnClickListener(v -> settings());
        // Fills the family filter and then performs the first refresh.
        loadFamilies();
    }

    @Override protected void onResume() {
        super.onResume();
        // This must run before the isUnlocked check below, because it is the call that clears the
        // flag after five minutes in the background.
        PinManager.checkTimeout();
        // The license check comes before the PIN check, so an expired license sends the user to
        // activation even when the app is unlocked.
        if (!LicenseManager.hasCurrentAccess(this)) {
            startActivity(new Intent(this, ActivationActivity.class));
            finish();
            return;
        }
        if (!PinManager.isUnlocked()) {
            startActivity(new Intent(this, PinActivity.class));
            finish();
            return;
        }
        // adapter is null when onCreate exited early for the PIN screen.
        if (adapter != null) refresh();
    }

    @Override protected void onStop() {
        super.onStop();
        // Rotation also stops the activity. Skipping that case keeps a configuration change from
        // starting the lock timer.
        if (!isChangingConfigurations()) PinManager.appBackgrounded();
    }

    private void startScan() {
        // Allows the camera only (no gallery import), up to 50 pages, JPEG output and the full
        // scanner UI. The client returns an IntentSender, which scanLauncher starts.
        GmsDocumentScannerOptions options = new GmsDocumentScannerOptions.Builder()
                .setGalleryImportAllowed(false)
                .setPageLimit(50)
                .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
                .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
                .build();
        GmsDocumentScanning.getClient(options).getStartScanIntent(this)
                .addOnSuccessListener(intentSender -> scanLauncher.launch(new IntentSenderRequest.Builder(intentSender).build()))
                .addOnFailureListener(e -> toast("Scanner indisponible : " + e.getMessage()));
    }

    /**
     * Builds the save form in code, with a page count, a designation field and a family picker
     * filled from the database.
     */
    private void showSaveDialog() {
        LinearLayout form = new LinearLayout(this); form.setPadding(36, 12, 36, 0); form.setOrientation(LinearLayout.VERTICAL);
        TextView info = new TextView(this); info.setText(scannedUris.size() + " page(s) scannée(s)");
        EditText designation = new EditText(this); designation.setHint("Désignation du document");
        Spinner familles = new Spinner(this); familles.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, db.families()));
        form.addView(info); form.addView(designation); form.addView(familles);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Enregistrer le scan multipage").setView(form)
                .setPositiveButton("ENREGISTRER", null).setNegativeButton("ANNULER", null).create();
        // The positive button's listener is replaced once the dialog is shown. A blank designation
        // then keeps the dialog open with a field error instead of dismissing it.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (designation.getText().toString().trim().isEmpty()) { designation.setError("Désignation obligatoire"); return; }
            try {
                // Pages are named <uuid>_page_<n>.jpg, numbered from 1. For example, a three-page
                // scan writes _page_1.jpg to _page_3.jpg under files/scans.
                String documentId = UUID.randomUUID().toString();
                File directory = new File(getFilesDir(), "scans"); directory.mkdirs();
                List<String> pagePaths = new ArrayList<>();
                for (int i = 0; i < scannedUris.size(); i++) {
                    File output = new File(directory, documentId + "_page_" + (i + 1) + ".jpg");
                    // Absolute paths are collected in page order and later joined with a pipe into
                    // a single stored string.
                    copy(scannedUris.get(i), output); pagePaths.add(output.getAbsolutePath());
                }
                // Locale.US keeps the timestamp in ASCII digits whatever the device language is.
                String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                // If no family exists, getSelectedItem is null and toString throws. The catch
                // below then reports that as a save error.
                db.add(new Document(0, documentId, designation.getText().toString().trim(), familles.getSelectedItem().toString(), TextUtils.join("|", pagePaths), date, 0));
                dialog.dismiss(); refresh(); toast(pagePaths.size() + " page(s) enregistrée(s)");
            } catch (Exception e) { toast("Erreur enregistrement : " + e.getMessage()); }
        }));
        dialog.show();
    }

    /**
     * Streams the content URI through an 8 KB buffer and stops when read returns 0 or -1.
     * try-with-resources closes both streams even when a read or write throws.
     */
    private void copy(Uri source, File target) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192]; int read; while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        }
    }
    /**
     * The first entry is a placeholder meaning no family filter. The database families follow it.
     */
    private void loadFamilies() {
        List<String> values = new ArrayList<>(); values.add("Toutes les familles"); values.addAll(db.families());
        familyFilter.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values));
        refresh();
    }
    /**
     * With an empty query and the placeholder family selected, the list is cleared rather than
     * filled with every document. Documents appear only after the user searches or picks a family.
     * When a query is present, the placeholder label is passed to db.search as the family.
     */
    private void refresh() {
        if (adapter == null) return;
        String query = search.getText().toString().trim();
        String family = familyFilter.getSelectedItem() == null ? "Toutes les familles" : familyFilter.getSelectedItem().toString();
        if (query.isEmpty() && "Toutes les familles".equals(family)) {
            adapter.set(new ArrayList<>());
            return;
        }
        adapter.set(db.search(query, family));
    }
    /**
     * Tapping a family asks for confirmation and then deletes it. AJOUTER opens a name prompt that
     * ignores blank input. Either change calls loadFamilies, which rebuilds the filter and
     * refreshes the list. The names array is captured when the dialog opens, so the index always
     * refers to that snapshot.
     */
    private void familyDialog() {
        String[] values = db.families().toArray(new String[0]);
        new AlertDialog.Builder(this).setTitle("Familles")
                .setItems(values, (d, i) -> new AlertDialog.Builder(this).setMessage("Supprimer la famille « " + values[i] + " » ?").setPositiveButton("SUPPRIMER", (x, y) -> { db.deleteFamily(values[i]); loadFamilies(); }).setNegativeButton("ANNULER", null).show())
                .setPositiveButton("AJOUTER", (d, i) -> { EditText e = new EditText(this); e.setHint("Nom de la famille"); new AlertDialog.Builder(this).setTitle("Nouvelle famille").setView(e).setPositiveButton("AJOUTER", (x, y) -> { if (!e.getText().toString().trim().isEmpty()) { db.addFamily(e.getText().toString()); loadFamilies(); } }).setNegativeButton("ANNULER", null).show(); })
                .setNegativeButton("FERMER", null).show();
    }
    private void settings() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(36, 0, 36, 0);
        TextView account = new TextView(this);
        // The account label is read once, when the dialog is built.
        account.setText("Compte Gmail : " + syncManager.accountLabel());
        account.setTextSize(16);
        account.setPadding(0, 12, 0, 8);
        android.widget.Button changeAccount = new android.widget.Button(this);
        changeAccount.setText("CHOISIR / CHANGER LE COMPTE GMAIL");
        android.widget.Button changePin = new android.widget.Button(this);
        changePin.setText("MODIFIER LE CODE LOCAL");
        box.addView(account);
        box.addView(changeAccount);
        box.addView(changePin);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Configuration")
                .setMessage("La sauvegarde utilise l’espace Google Drive du compte Gmail choisi.")
                .setView(box)
                .setPositiveButton("FERMER", null)
                .create();
        // Each button dismisses the settings dialog before starting its own flow. Choosing an
        // account refreshes the list when SyncManager calls back.
        changeAccount.setOnClickListener(v -> {
            dialog.dismiss();
            syncManager.selectAccount(this::refresh);
        });
        changePin.setOnClickListener(v -> {
            dialog.dismiss();
            changePinDialog();
        });
        dialog.show();
    }

    private void changePinDialog() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(36, 0, 36, 0);
        EditText current = new EditText(this);
        current.setHint("Code actuel");
        // The numeric password input type only shapes the keyboard and masks the digits. That is
        // why validFormat still checks the new code below.
        current.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        EditText next = new EditText(this);
        next.setHint("Nouveau code (4 à 8 chiffres)");
        next.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        EditText confirm = new EditText(this);
        confirm.setHint("Confirmer le nouveau code");
        confirm.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        form.addView(current);
        form.addView(next);
        form.addView(confirm);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Modifier le code local")
                .setView(form)
                .setNegativeButton("ANNULER", null)
                .setPositiveButton("ENREGISTRER", null)
                .create();
        // Checks run in order: current code, then a 4 to 8 digit format, then the confirmation
        // match. The first failure marks its own field and returns, so the dialog stays open until
        // all three pass.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String currentValue = current.getText().toString();
            String nextValue = next.getText().toString();
            String confirmValue = confirm.getText().toString();
            if (!PinManager.verify(this, currentValue)) {
                current.setError("Code actuel incorrect");
                return;
            }
            if (!PinManager.validFormat(nextValue)) {
                next.setError("Saisissez 4 à 8 chiffres");
                return;
            }
            if (!nextValue.equals(confirmValue)) {
                confirm.setError("Les codes ne correspondent pas");
                return;
            }
            // savePin writes a new salt and hash. The unlock state is left as it is.
            PinManager.savePin(this, nextValue);
            dialog.dismiss();
            toast("Code local modifié");
        }));
        dialog.show();
    }
    private void confirmRestore() {
        new AlertDialog.Builder(this).setTitle("Restauration Google Drive")
                .setMessage("Les sauvegardes du compte Gmail seront téléchargées. Une modification locale marquée N.S ne sera jamais écrasée.")
                .setPositiveButton("RESTAURER", (d, i) -> syncManager.restore(this::loadFamilies))
                .setNegativeButton("ANNULER", null).show();
    }

    /**
     * Starts the consent screen described by the pending intent. Its outcome arrives in
     * driveAuthorizationLauncher, which forwards it to syncManager.
     */
    public void launchDriveAuthorization(PendingIntent pendingIntent) {
        driveAuthorizationLauncher.launch(new IntentSenderRequest.Builder(pendingIntent.getIntentSender()).build());
    }

    private String driveAuthorizationError(com.google.android.gms.common.api.ApiException e) {
        int code = e.getStatusCode();
        // CommonStatusCodes.DEVELOPER_ERROR is reported separately because it points to the app's
        // Google sign-in setup rather than to the user.
        if (code == CommonStatusCodes.DEVELOPER_ERROR) {
            return "Configuration Google incorrecte (code 10) : vérifiez le package com.wellador.superscan et le SHA-1 de la clé qui signe cet APK";
        }
        String message = e.getMessage();
        // Other codes keep their number, with the exception message appended only when there is
        // one.
        return "Autorisation Google refusée (code " + code + ")" + (message == null ? "" : " : " + message);
    }

    @Override public void delete(Document document) {
        // After confirmation, each page file is deleted first, then the database row, and then the
        // list is refreshed.
        new AlertDialog.Builder(this).setMessage("Supprimer « " + document.designation + " » et ses " + document.pageCount() + " page(s) du téléphone ?")
                .setPositiveButton("SUPPRIMER", (d, i) -> { for (String path : document.pagePaths()) { new File(path).delete(); } db.delete(document.id); refresh(); })
                .setNegativeButton("ANNULER", null).show();
    }

    @Override public void edit(Document document) {
        Intent intent = new Intent(this, EditDocumentActivity.class);
        // Only the database id is passed, so the editor loads the document itself.
        intent.putExtra("document_id", document.id);
        startActivity(intent);
    }
    @Override public void open(Document document) {
        Intent intent = new Intent(this, ImageActivity.class);
        intent.putExtra("title", document.designation + " — " + document.famille); intent.putExtra("designation", document.designation);
        // The viewer receives imagePath instead of the page list, plus a title made of the
        // designation and the family.
        intent.putExtra("path", document.imagePath); startActivity(intent);
    }
    /**
     * Posting to the UI thread lets callbacks running on other threads show a message.
     */
    public void toast(String text) { runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show()); }
}
