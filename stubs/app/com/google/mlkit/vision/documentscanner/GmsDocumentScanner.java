/*
 * Stand-in for ML Kit's document scanner (com.google.mlkit.vision.documentscanner), a camera
 * device that can't be had here. The scan intent names the scanner's action and carries the
 * options; the camera side answers it with GmsDocumentScanningResult.EXTRA_PAGES.
 */
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GmsDocumentScanner {
    public static final String ACTION_SCAN = "com.google.mlkit.vision.documentscanner.SCAN";
    public static final String EXTRA_PAGE_LIMIT = "page_limit";
    public static final String EXTRA_GALLERY_IMPORT = "gallery_import_allowed";
    public static final String EXTRA_RESULT_FORMATS = "result_formats";
    public static final String EXTRA_SCANNER_MODE = "scanner_mode";

    private final GmsDocumentScannerOptions options;

    GmsDocumentScanner(GmsDocumentScannerOptions options) { this.options = options; }

    public Task<IntentSender> getStartScanIntent(Activity activity) {
        Intent scan = new Intent(ACTION_SCAN)
                .putExtra(EXTRA_PAGE_LIMIT, options.pageLimit)
                .putExtra(EXTRA_GALLERY_IMPORT, options.galleryImportAllowed)
                .putExtra(EXTRA_RESULT_FORMATS, options.resultFormats)
                .putExtra(EXTRA_SCANNER_MODE, options.scannerMode);
        return Tasks.forResult(PendingIntent.getActivity(activity, 0, scan,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
    }
}
