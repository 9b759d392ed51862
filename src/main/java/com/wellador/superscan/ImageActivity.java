/*
 * Displays a document's page images one at a time and exports them through a send intent, either
 * as a multi-page PDF built in the cache folder or as the current photo alone. The page list comes
 * from a "path" extra split on "|", and current indexes it for display and photo sharing. PDF
 * export decodes every page again, scales each to at most 1240 px wide and writes one PDF page per
 * readable image.
 */
package com.wellador.superscan;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageActivity extends AppCompatActivity {
    /**
     * Page file paths; empty when the extra is missing, in which case navigation and photo sharing
     * do nothing.
     */
    private String[] paths;
    private int current = 0;
    /**
     * Used for the PDF file name and as shared text; a null or blank value becomes "SuperScan".
     */
    private String designation;
    private PhotoView photo;
    private TextView pageNumber;
    private Button previous;
    private Button next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        String rawPaths = getIntent().getStringExtra("path");
        // "|" is a regex metacharacter, so it is escaped for split.
        paths = rawPaths == null ? new String[0] : rawPaths.split("\\|");
        designation = getIntent().getStringExtra("designation");
        if (designation == null || designation.trim().isEmpty()) {
            designation = "SuperScan";
        }

        TextView title = findViewById(R.id.imageTitle);
        title.setText(getIntent().getStringExtra("title"));
        photo = findViewById(R.id.photo);
        pageNumber = findViewById(R.id.pageNumber);
        previous = findViewById(R.id.previous);
        next = findViewById(R.id.next);

        previous.setOnClickListener(v -> {
            if (current > 0) {
                current--;
                showPage();
            }
        });
        next.setOnClickListener(v -> {
            if (current < paths.length - 1) {
                current++;
                showPage();
            }
        });

        findViewById(R.id.pdf).setOnClickListener(v -> createPdf(false));
        findViewById(R.id.sharePdf).setOnClickListener(v -> createPdf(true));
        findViewById(R.id.sharePhoto).setOnClickListener(v -> sharePhoto());

        showPage();
    }

    private void showPage() {
        if (paths.length > 0) {
            // An unreadable file decodes to null, which clears the view.
            photo.setImageBitmap(BitmapFactory.decodeFile(paths[current]));
        }
        pageNumber.setText(paths.length == 0 ? "Aucune page" : "Page " + (current + 1) + " sur " + paths.length);
        // With no pages, length - 1 is -1, so both buttons end disabled.
        previous.setEnabled(current > 0);
        next.setEnabled(current < paths.length - 1);
    }

    /**
     * Runs on the calling thread and skips images that fail to decode; the file name comes from
     * the designation, so exports with the same designation overwrite each other.
     */
    private File pdfFile() throws IOException {
        File dir = new File(getCacheDir(), "shared");
        dir.mkdirs();
        File pdf = new File(dir, safeName(designation) + ".pdf");

        PdfDocument document = new PdfDocument();
        try {
            int pageNo = 1;
            for (String path : paths) {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                if (bitmap == null) {
                    continue;
                }
                // Réduit les pages à 1240 px de large au plus
                float scale = Math.min(1f, 1240f / bitmap.getWidth());
                // A 2480 x 3508 image has scale 0.5 and gives a 1240 x 1754 page, while narrower
                // images keep scale 1; Math.max keeps each side at least 1.
                int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
                int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
                PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(width, height, pageNo).create();
                PdfDocument.Page page = document.startPage(info);
                page.getCanvas().drawBitmap(bitmap, null, new Rect(0, 0, width, height),
                        new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                document.finishPage(page);
                // Recycled right after drawing so only one decoded bitmap is held at a time.
                bitmap.recycle();
                pageNo++;
            }
            // pageNo still 1 means no image decoded, so no empty PDF is written.
            if (pageNo == 1) {
                throw new IOException("Aucune page trouvée");
            }
            try (FileOutputStream os = new FileOutputStream(pdf)) {
                document.writeTo(os);
            }
        } finally {
            // Closing in finally releases the PdfDocument even when writing fails.
            document.close();
        }
        return pdf;
    }

    /**
     * Both branches send the PDF; only the share button targets the fixed app package, while the
     * other sends a plain intent and then shows a confirmation.
     */
    private void createPdf(boolean share) {
        try {
            File file = pdfFile();
            if (share) {
                share(file, "application/pdf", true);
            } else {
                share(file, "application/pdf", false);
                Toast.makeText(this, "PDF multipage créé", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Erreur PDF : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void sharePhoto() {
        if (paths.length == 0) {
            return;
        }
        File file = new File(paths[current]);
        if (!file.exists()) {
            Toast.makeText(this, "Photo introuvable", Toast.LENGTH_LONG).show();
            return;
        }
        share(file, "image/jpeg", true);
    }

    private void share(File file, String mime, boolean direct) {
        // FileProvider exposes the file as a content URI under packageName + ".fileprovider", and
        // the read grant flag lets the receiving app open it.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, designation);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Direct sharing pins one app package; if it is not installed, startActivity throws
        // ActivityNotFoundException and the catch clears the package and shows a chooser.
        if (direct) {
            intent.setPackage("com.whatsapp");
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setPackage(null);
            startActivity(Intent.createChooser(intent, "Partager"));
        }
    }

    private String safeName(String value) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes "_", so
        // "Facture 2/3" gives "Facture_2_3".
        String name = value.replaceAll("[^a-zA-Z0-9._-]", "_");
        return name.isEmpty() ? "SuperScan" : name;
    }
}
