/*
 * Robolectric tests of the PDF viewer screen. open builds a PdfViewer from an intent, and each
 * test checks what the screen does with or without a pdfPath extra. Both tests rely on
 * PortalHarness for polling with waitFor and for the setup and teardown around each test.
 */
package com.ralvetro.kecportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class PdfViewerTest extends PortalHarness {

    /**
     * setClass points the intent at PdfViewer, so callers only supply extras. setup() runs create,
     * start and resume before the activity is returned.
     */
    static PdfViewer open(Intent intent) {
        return Robolectric.buildActivity(PdfViewer.class, intent.setClass(RuntimeEnvironment.getApplication(), PdfViewer.class)).setup().get();
    }

    /**
     * The viewer hands the file to PDFView, which opens it through pdfium on a background task.
     * pdfium ships native code for Android only, so here the open fails with UnsatisfiedLinkError
     * and PDFView reports it (no error listener is set, so it logs "load pdf error"); the screen stays.
     */
    @Test
    public void opensTheGivenPaperWithPdfView() throws Exception {
        // The viewer is given a device path, so the paper is copied under external storage. Its
        // folder may not exist yet, and REPLACE_EXISTING overwrites a copy left by an earlier
        // test.
        File pdf = new File(Environment.getExternalStorageDirectory(), "CollegePortal/CS85912019.pdf");
        pdf.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/data/files/papers/CS8591-APR-MAY-2019.pdf"), pdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
        PdfViewer viewer = open(new Intent().putExtra("pdfPath", pdf.getPath()));
        assertTrue(viewer.findViewById(R.id.pdfView) instanceof PDFView);
        // The load runs on a background task, so the error can only be seen by polling the log,
        // not right after open returns.
        waitFor("PDFView to report", () -> ShadowLog.getLogsForTag("PDFView").stream().anyMatch(l -> "load pdf error".equals(l.msg)));
        ShadowLog.LogItem error = ShadowLog.getLogsForTag("PDFView").stream().filter(l -> "load pdf error".equals(l.msg)).findFirst().get();
        assertTrue(String.valueOf(error.throwable), error.throwable instanceof UnsatisfiedLinkError);
        assertTrue(error.throwable.getMessage().contains("nativeOpenDocument"));
        assertFalse(viewer.isFinishing());
        assertTrue(viewer.findViewById(R.id.pdfView).isShown());
    }

    @Test
    public void withoutPdfPathItSaysTheFileIsMissing() {
        PdfViewer viewer = open(new Intent().putExtra("other", "x"));
        assertNotNull(QuestionPaperTest.dialog("Pdf file maybe corrupted or missing."));
        // An empty PDFView log shows that no load was ever attempted when the path extra is
        // absent.
        assertEquals(0, ShadowLog.getLogsForTag("PDFView").size());
        assertFalse(viewer.isFinishing());
    }
}
