package com.wellador.superscan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;
import com.wellador.superscan.host.Start;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Test helpers: the app from its start, the camera side of the scanner, waiting for background work. */
final class Screens {
    private Screens() {}

    static Context context() { return RuntimeEnvironment.getApplication(); }

    /** The licence state a test gives itself, as LicenseManager keeps it. */
    static void licence(boolean active, boolean blocked) {
        context().getSharedPreferences("superscan_licence", Context.MODE_PRIVATE).edit()
                .putBoolean("active", active).putBoolean("blocked", blocked).commit();
    }

    /** A new process: locked. Then the app's start and the PIN screen with the given code. */
    static ActivityController<? extends Activity> unlockWith(String code) {
        PinManager.lock();
        ActivityController<? extends Activity> pin = Start.launch();
        enter(pin.get(), code);
        Intent next = shadowOf(pin.get()).getNextStartedActivity();
        return next == null ? pin : Start.follow(next);
    }

    static void enter(Activity pin, String code) {
        ((EditText) pin.findViewById(R.id.pinCode)).setText(code);
        pin.findViewById(R.id.pinUnlock).performClick();
    }

    /** The document list, reached from the start with an active licence and the initial code. */
    static MainActivity documentList() {
        licence(true, false);
        return (MainActivity) unlockWith("1234").get();
    }

    /** The view under root that shows this text or hint, as a user finds a button or a field. */
    static View withText(View root, String text) {
        if (root instanceof TextView && (text.contentEquals(((TextView) root).getText())
                || text.equals(String.valueOf(((TextView) root).getHint())))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the button with this text in the latest dialog. */
    static void click(String text) {
        withText(dialog().getWindow().getDecorView(), text).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void await(BooleanSupplier condition) {
        // Counted in real sleeps: this package's clock is Robolectric's, which stands still here.
        for (int waited = 0; ; waited += 10) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out, last toast: " + ShadowToast.getTextOfLatestToast(), waited < 15_000);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    /** A JPEG page as the camera leaves it, behind a file:// Uri. */
    static Uri jpeg(String name, int width, int height, int color) throws IOException {
        File file = new File(context().getCacheDir(), name + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    static Uri jpeg(String name) throws IOException { return jpeg(name, 40, 60, Color.GRAY); }

    /** A stored document whose pages are files in files/scans, as a scan leaves them. */
    static Document seed(String designation, String famille, int synced, String date, int pages) throws IOException {
        File scans = new File(context().getFilesDir(), "scans");
        scans.mkdirs();
        String uuid = UUID.randomUUID().toString();
        List<String> paths = new ArrayList<>();
        for (int i = 1; i <= pages; i++) {
            File page = new File(scans, uuid + "_page_" + i + ".jpg");
            new File(jpeg(uuid + i, 40, 60 + i, Color.rgb(10 * i, 0, 0)).getPath()).renameTo(page);
            paths.add(page.getAbsolutePath());
        }
        DatabaseHelper db = new DatabaseHelper(context());
        db.addFamily(famille);
        db.add(new Document(0, uuid, designation, famille, String.join("|", paths), date, synced));
        Document document = db.getByUuid(uuid);
        db.close();
        return document;
    }

    /** The list's rows, laid out as the screen shows them. */
    static RecyclerView rows(Activity list) {
        RecyclerView rows = list.findViewById(R.id.list);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 1600);
        return rows;
    }

    static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    /** The camera side: takes the scan intent that the activity launched and hands back these pages. */
    static Intent scan(Activity activity, Uri... pages) {
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult launched = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(GmsDocumentScanner.ACTION_SCAN.equals(launched.intent.getAction()));
        Intent data = new Intent().putParcelableArrayListExtra(GmsDocumentScanningResult.EXTRA_PAGES,
                new ArrayList<>(Arrays.asList(pages)));
        shadowOf(activity).receiveResult(launched.intent, pages.length == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        ShadowLooper.idleMainLooper();
        return launched.intent;
    }
}
