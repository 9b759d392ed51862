/*
 * Stand-in for ML Kit's document scanner (com.google.mlkit.vision.documentscanner), a camera
 * device that can't be had here: hands out the scanner client.
 */
package com.google.mlkit.vision.documentscanner;

public final class GmsDocumentScanning {
    private GmsDocumentScanning() {}

    public static GmsDocumentScanner getClient(GmsDocumentScannerOptions options) { return new GmsDocumentScanner(options); }
}
