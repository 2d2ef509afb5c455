/*
 * Displays a local PDF file whose path arrives in the "pdfPath" extra, rendered by PDFView with
 * vertical scrolling. If extras are present but the key is missing, a dialog says the file is
 * missing; with no extras nothing happens.
 */
package com.ralvetro.kecportal;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

public class PdfViewer extends AppCompatActivity {


    /**
     * Set from the extra before loadPdf reads it; the empty default is never loaded, because
     * loadPdf runs only after the path is assigned.
     */
    String pdfPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("pdfPath")) {
                pdfPath = bundle.getString("pdfPath");
                loadPdf();
            } else {
                try {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                    builder.content("Pdf file maybe corrupted or missing.");
                    builder.show();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Configures vertical swiping, double-tap zoom and antialiasing, with no annotations, password
     * or scroll handle, then calls load to start rendering the file.
     */
    void loadPdf() {
        PDFView pdfView = findViewById(R.id.pdfView);
        PDFView.Configurator configurator = pdfView.fromFile(new File(pdfPath));
        configurator.enableSwipe(true);
        configurator.swipeHorizontal(false);
        configurator.enableDoubletap(true);
        configurator.enableAnnotationRendering(false);
        configurator.password(null);
        configurator.scrollHandle(null);
        configurator.enableAntialiasing(true);
        configurator.load();
    }
}
