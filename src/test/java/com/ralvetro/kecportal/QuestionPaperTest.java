/*
 * Tests the previous-year question paper screen against the stub portal. Picking a subject and a
 * month (APR-MAY or NOV-DEC) fetches that subject's papers as cards. Tapping a card asks for
 * storage permission, downloads the PDF into a CollegePortal folder on external storage behind a
 * progress dialog and opens PdfViewer; a file already saved opens directly. The helpers choose
 * pop-up menu entries and find shown MaterialDialogs by their text, and QuestionBankTest uses
 * dialog too. The failure tests make the stub fail a call or block the folder, then check the
 * message, the hidden progress and that no viewer starts.
 */
package com.ralvetro.kecportal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ralvetro.kecportal.helper.AppDelegate;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import portalstub.PortalServer;

public class QuestionPaperTest extends PortalHarness {

    /**
     * Both storage permissions in one array; the tests compare each request with it as a list, so
     * order counts.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** Signs Priya in and opens Question Papers from Home's button once her subjects are in. */
    static QuestionPapers openPapers() {
        // Waits for the application's subject list, which the screen's subject drop-down is filled
        // from.
        Home home = signIn("737619104042", "student123");
        AppDelegate app = (AppDelegate) home.getApplication();
        waitFor("subjects", () -> !app.getSubjects().isEmpty());
        home.findViewById(R.id.home_previous_year_question_btn).performClick();
        return next(QuestionPapers.class);
    }

    /** Taps a drop-down and chooses the entry with the given title from the pop-up menu it opens. */
    static void choose(Activity a, int dropDown, String title) {
        // The ListView is searched anywhere inside the popup's content. A missing title fails with
        // every listed title in the message, and the click passes the adapter's item id.
        a.findViewById(dropDown).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(String.valueOf(list.getAdapter().getItem(i)));
        int at = titles.indexOf(title);
        assertTrue(title + " not in " + titles, at >= 0);
        list.performItemClick(null, at, list.getAdapter().getItemId(at));
    }

    static ListView findList(View v) {
        // Searches depth-first in child order and returns the first ListView found, or null when
        // there is none.
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    /** The latest shown MaterialDialog whose title or content contains the text, or null. */
    static MaterialDialog dialog(String text) {
        // Shown dialogs are scanned from newest to oldest, so when several match, the latest wins.
        // A dialog's texts are joined with spaces and matched with contains, so a part of its
        // title or content is enough.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (!(shown.get(i) instanceof MaterialDialog)) continue;
            MaterialDialog d = (MaterialDialog) shown.get(i);
            if (String.join(" ", texts(d.getView())).contains(text)) return d;
        }
        return null;
    }

    /** What the paper list shows: one "code subject year" per card. */
    static List<String> cards(QuestionPapers qp) {
        RecyclerView list = qp.findViewById(R.id.question_paper_recycler_view);
        List<String> out = new ArrayList<>();
        // A hidden list counts as showing no cards even if it still holds children; this is how
        // the hidden old list after a failed fetch reads as empty.
        if (list.getVisibility() != View.VISIBLE) return out;
        for (int i = 0; i < list.getChildCount(); i++) out.add(String.join(" ", texts(list.getChildAt(i))));
        return out;
    }

    @Test
    public void subjectAndMonthListPapersThenTapDownloadsAndOpens() {
        // The first subject, with APR-MAY, has no papers, so the empty message shows. Once CS8591
        // lists a paper, the message becomes INVISIBLE, not GONE.
        QuestionPapers qp = openPapers();
        // the first subject (Engineering Mathematics I, APR-MAY) has no papers
        waitFor("empty message", () -> qp.findViewById(R.id.emptyMsg).getVisibility() == View.VISIBLE);
        choose(qp, R.id.question_paper_subject_code, "CS8591 Computer Networks");
        waitFor("CS8591 APR-MAY papers", () -> cards(qp).equals(Arrays.asList("CS8591 Computer Networks 2019")));
        assertEquals(View.INVISIBLE, qp.findViewById(R.id.emptyMsg).getVisibility());
        choose(qp, R.id.question_paper_subject_code, "CS8501 Theory of Computation");
        waitFor("CS8501 APR-MAY: none", () -> qp.findViewById(R.id.emptyMsg).getVisibility() == View.VISIBLE);
        assertEquals("CS8501 Theory of Computation", text(qp, R.id.question_paper_subject_code));
        choose(qp, R.id.question_paper_year, "NOV-DEC");
        waitFor("CS8501 NOV-DEC papers", () -> cards(qp).equals(Arrays.asList("CS8501 Theory of Computation 2018")));
        assertEquals("NOV-DEC", text(qp, R.id.question_paper_year));

        // The file name is code + month + year: CS8501 + NOV-DEC + 2018 gives
        // CS8501NOV-DEC2018.pdf. Deleting it makes the first tap download again.
        File pdf = new File(Environment.getExternalStorageDirectory(), "CollegePortal/CS8501NOV-DEC2018.pdf");
        pdf.delete();
        RecyclerView list = qp.findViewById(R.id.question_paper_recycler_view);
        // no storage permission yet: it is asked for, nothing is downloaded
        list.getChildAt(0).performClick();
        // Without permission, the tap only requests both storage permissions and starts no
        // download.
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadowOf(qp).getLastRequestedPermission().requestedPermissions));
        assertNull(dialog("Downloading"));

        // Once granted, the tap shows a progress dialog with a maximum of 100. On completion it is
        // closed at 100, the file is on disk, and the positive button of "Download complete" opens
        // PdfViewer with the file's path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        list.getChildAt(0).performClick();
        MaterialDialog progress = dialog("Downloading");
        assertNotNull(progress);
        assertEquals(100, progress.getMaxProgress());
        waitFor("download complete", () -> dialog("Download complete") != null);
        assertFalse(progress.isShowing());
        assertEquals(100, progress.getCurrentProgress());
        assertTrue(pdf.length() > 0);
        dialog("Download complete").getActionButton(DialogAction.POSITIVE).performClick();
        PdfViewer viewer = next(PdfViewer.class);
        assertEquals(pdf.getPath(), viewer.getIntent().getStringExtra("pdfPath"));

        // tapped again, the downloaded paper opens straight away
        ShadowDialog.reset();
        // Clearing the shown dialogs first means a null result from dialog("Downloading") proves
        // no new download started.
        list.getChildAt(0).performClick();
        Intent again = shadowOf(qp).getNextStartedActivity();
        assertEquals(PdfViewer.class.getName(), again.getComponent().getClassName());
        assertEquals(pdf.getPath(), again.getStringExtra("pdfPath"));
        assertNull(dialog("Downloading"));
    }

    @Test
    public void papersOfBothMonthsOfOneYearOpenTheirOwnFiles() throws Exception {
        // APR-MAY comes twice so its second pass meets an already saved file. Both months show the
        // same card text, so a new adapter is what shows the list was refetched. Comparing bytes
        // with each month's stub file proves every month opens its own file.
        QuestionPapers qp = openPapers();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        RecyclerView list = qp.findViewById(R.id.question_paper_recycler_view);
        choose(qp, R.id.question_paper_subject_code, "CS8591 Computer Networks");
        for (String month : new String[]{"APR-MAY", "NOV-DEC", "APR-MAY"}) {
            Object before = list.getAdapter();
            choose(qp, R.id.question_paper_year, month);
            waitFor(month + " paper", () -> list.getAdapter() != before && cards(qp).equals(Arrays.asList("CS8591 Computer Networks 2019")));
            ShadowDialog.reset();
            list.getChildAt(0).performClick();
            // the first tap of each month downloads its paper; APR-MAY's second tap opens the saved one
            if (dialog("Downloading") != null) {
                waitFor("download complete", () -> dialog("Download complete") != null);
                dialog("Download complete").getActionButton(DialogAction.POSITIVE).performClick();
            }
            String path = next(PdfViewer.class).getIntent().getStringExtra("pdfPath");
            assertTrue(path, path.endsWith("/CollegePortal/CS8591" + month + "2019.pdf"));
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/files/papers/CS8591-" + month + "-2019.pdf")),
                    Files.readAllBytes(Paths.get(path)));
        }
    }

    @Test
    public void papersThatCannotBeFetchedSaySoAndHideTheOldList() {
        QuestionPapers qp = openPapers();
        choose(qp, R.id.question_paper_subject_code, "CS8591 Computer Networks");
        waitFor("CS8591 APR-MAY papers", () -> cards(qp).size() == 1);
        // The call fails only after the first list has loaded, so the old list is there to be
        // hidden when the month changes.
        PortalServer.failCall("getQuestionPaper", 500);
        choose(qp, R.id.question_paper_year, "NOV-DEC");
        waitFor("the message", () -> dialog("Please check you network connection.") != null);
        assertEquals(Arrays.asList(), cards(qp));
        assertFalse(progressShowing());
    }

    @Test
    public void refusedOrUnwritableStorageStopsTheDownload() throws Exception {
        QuestionPapers qp = openPapers();
        choose(qp, R.id.question_paper_subject_code, "CS8591 Computer Networks");
        waitFor("CS8591 APR-MAY papers", () -> cards(qp).size() == 1);
        RecyclerView list = qp.findViewById(R.id.question_paper_recycler_view);

        // refused once before: the reason is shown first, and its Ok asks again
        shadowOf(qp.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        // With the rationale flag set, the tap shows an explanation and requests nothing yet. Its
        // Ok button then requests both permissions once the looper has run.
        list.getChildAt(0).performClick();
        AlertDialog why = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(why).getMessage().toString().contains("need your permission"));
        assertNull(shadowOf(qp).getLastRequestedPermission());
        why.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadowOf(qp).getLastRequestedPermission().requestedPermissions));
        assertFalse(why.isShowing());

        // granted, but a file stands where the CollegePortal folder should be: the download fails and says so
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // A plain file is put where the folder should be, so the download cannot create it. The
        // folder is emptied first because File.delete does not remove a directory that still has
        // entries, and its parent is made so createNewFile can succeed.
        File folder = new File(Environment.getExternalStorageDirectory(), "CollegePortal");
        File[] inside = folder.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) inside[i].delete();
        folder.delete();
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        list.getChildAt(0).performClick();
        waitFor("failure message", () -> dialog("Download failed. Please check your network connection.") != null);
        // The Downloading dialog is still found among the shown dialogs, but it has been closed.
        assertFalse(dialog("Downloading").isShowing());
        // Every started activity is drained and none may be PdfViewer. An intent without a
        // component counts as not PdfViewer.
        for (Intent i; (i = shadowOf(qp).getNextStartedActivity()) != null; )
            assertFalse(String.valueOf(i), PdfViewer.class.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName()));
        // Deleting the file frees the CollegePortal path again, and assertTrue shows it was still
        // a plain file.
        assertTrue(folder.delete());
    }
}
