/*
 * Stand-in for ML Kit's document scanner (com.google.mlkit.vision.documentscanner), a camera
 * device that can't be had here: reads the page image Uris that the camera side puts in its
 * result intent under EXTRA_PAGES.
 */
package com.google.mlkit.vision.documentscanner;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class GmsDocumentScanningResult {
    public static final String EXTRA_PAGES = "com.google.mlkit.vision.documentscanner.PAGES";

    private final List<Page> pages = new ArrayList<>();

    /** Null when the intent carries no page. */
    public static GmsDocumentScanningResult fromActivityResultIntent(Intent data) {
        ArrayList<Uri> uris = data == null ? null : data.getParcelableArrayListExtra(EXTRA_PAGES);
        if (uris == null || uris.isEmpty()) return null;
        GmsDocumentScanningResult result = new GmsDocumentScanningResult();
        for (Uri uri : uris) result.pages.add(new Page(uri));
        return result;
    }

    public List<Page> getPages() { return pages; }

    public static class Page {
        private final Uri imageUri;

        Page(Uri imageUri) { this.imageUri = imageUri; }

        public Uri getImageUri() { return imageUri; }
    }
}
