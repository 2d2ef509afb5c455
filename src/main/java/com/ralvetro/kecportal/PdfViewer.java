package com.ralvetro.kecportal;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import c.a.a.f;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

public class PdfViewer extends AppCompatActivity {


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
                    f.e builder = new f.e(PdfViewer.this);
                    builder.a("Pdf file maybe corrupted or missing.");
                    builder.c();
                } catch (Exception ignored) {
                }
            }
        }
    }

    void loadPdf() {
        PDFView pdfView = findViewById(R.id.pdfView);
        PDFView.Configurator configurator = pdfView.fromFile(new File(pdfPath));
        configurator.d(true);
        configurator.e(false);
        configurator.c(true);
        configurator.a(false);
        configurator.password((String) null);
        configurator.a((com.github.barteksc.pdfviewer.i.a_2) null);
        configurator.b(true);
        configurator.load();
    }
}
