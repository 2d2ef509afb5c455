/*
 * Drives the question bank screens end to end against the stub portal. Academics lists subjects by
 * year; a subject opens Units, which shows per-part counts; a unit opens Notes, whose four parts
 * (Part A, Part B, Part C, Summary) can be filtered; star, read-later, complete and tag actions
 * are sent to the server. The static helpers navigate by tapping real views and read each card
 * through its texts, so every test starts from signIn and moves forward with next. Pager pages are
 * read from the adapter's own list, so a page can be inspected whether or not the pager has it
 * attached. The very tall screen set by @Config lets each RecyclerView lay out all its cards, so
 * getChildCount and getChildAt cover the whole list.
 */
package com.ralvetro.kecportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralvetro.kecportal.adapter.ViewListPagerAdapter;
import com.ralvetro.kecportal.helper.AppDelegate;
import com.ralvetro.kecportal.helper.HtmlImageGetter;
import com.ralvetro.kecportal.helper.HtmlTextView;
import com.ralvetro.kecportal.helper.ImageViewerDialog;
import com.ralvetro.kecportal.model.Subject;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import portalstub.PortalServer;

/** The question bank: Academics, Units, Notes (the four parts), per-question actions and tags. */
@Config(qualifiers = "w400dp-h3000dp")
public class QuestionBankTest extends PortalHarness {

    /**
     * Student id used by most tests, always with the password student123. Its year-3 subjects fill
     * the first Academics page.
     */
    static final String PRIYA = "737619104042";

    // ---- ways to drive the screens ----

    static Academics openAcademics(Home home) {
        // Subjects arrive asynchronously, so the helper returns only once the pager has an adapter
        // with at least one page.
        home.findViewById(R.id.home_academics_btn).performClick();
        Academics academics = next(Academics.class);
        ViewPager pager = academics.findViewById(R.id.academics_view_pager);
        waitFor("academic pages", () -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        return academics;
    }

    /** Opens Units of one of Priya's year-3 subjects through Academics. */
    static ActivityController<Units> openUnits(Home home, String code) {
        ActivityController<Units> units = tapSubject(home, code);
        // Waits for exactly five unit cards so callers can index them straight away. The
        // controller is returned, not the activity, so a test can later pause and resume Units.
        waitFor("unit cards", () -> ((RecyclerView) units.get().findViewById(R.id.units_recycler_view)).getChildCount() == 5);
        return units;
    }

    static ActivityController<Units> tapSubject(Home home, String code) {
        // Always picks from the first pager page, which for a student is Year 3, so code must be a
        // year-3 subject. It does not wait for unit cards, which lets the failure test check the
        // error instead.
        Academics academics = openAcademics(home);
        RecyclerView list = pages(academics.findViewById(R.id.academics_view_pager)).get(0).findViewById(R.id.academics_recycler_view);
        card(list, code).performClick();
        return nextController(Units.class);
    }

    /** Taps a unit card (1..5) and returns the Notes it opens, once its pages are built. */
    static Notes openUnit(Units units, int unit) {
        ((RecyclerView) units.findViewById(R.id.units_recycler_view)).getChildAt(unit - 1).performClick();
        // unit is 1-based: unit 2 taps child 1. The returned Notes is already loaded.
        return loaded(next(Notes.class));
    }

    /**
     * Notes is ready only when its pager holds all four part pages. The same wait is used when a
     * tag, rather than a unit, opens Notes.
     */
    static Notes loaded(Notes notes) {
        ViewPager pager = notes.findViewById(R.id.notes_view_pager);
        waitFor("question pages", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
        return notes;
    }

    static List<View> pages(ViewPager pager) {
        try {
            // Reads the private "views" list of ViewListPagerAdapter. If that field is renamed,
            // every helper built on pages fails with an AssertionError.
            Field f = ViewListPagerAdapter.class.getDeclaredField("views");
            f.setAccessible(true);
            @SuppressWarnings("unchecked") List<View> views = (List<View>) f.get(pager.getAdapter());
            return views;
        } catch (ReflectiveOperationException e) {
            // A reflection failure is turned into an AssertionError, so the test fails without
            // declaring a checked exception.
            throw new AssertionError(e);
        }
    }

    /** The first text of each card shown on a page (subject codes, unit titles, questions). */
    static List<String> firstTexts(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // Takes element 0 of each card's texts, so a card without any text would throw
        // IndexOutOfBoundsException.
        for (int i = 0; i < list.getChildCount(); i++) out.add(texts(list.getChildAt(i)).get(0));
        return out;
    }

    /**
     * Matches the card's first text exactly. When nothing matches, the failure message lists every
     * first text on the page.
     */
    static View card(RecyclerView list, String firstText) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).get(0).equals(firstText)) return list.getChildAt(i);
        throw new AssertionError(firstText + " not in " + firstTexts(list));
    }

    static RecyclerView part(Notes notes, int index) {
        // Each Notes page reuses the academics_recycler_view id for its list, so the id alone
        // finds the list of part index 0 to 3.
        return pages(notes.findViewById(R.id.notes_view_pager)).get(index).findViewById(R.id.academics_recycler_view);
    }

    /** The questions each of the four parts shows, Part A to Summary. */
    static List<List<String>> parts(Notes notes) {
        // Runs pending main-looper work first, so a filter change and the adapter updates it
        // triggers are applied before the cards are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < 4; i++) out.add(firstTexts(part(notes, i)));
        return out;
    }

    /** Taps the anchor of a popup menu and then the menu item with the title. */
    static void choose(View anchor, String title) {
        // Clicking the anchor opens a popup whose content view is taken to be a ListView. Items
        // are matched by toString. After the click the looper is idled so the choice takes effect;
        // no match throws.
        anchor.performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(title)) {
                menu.performItemClick(null, i, 0);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(title + " not in the menu");
    }

    static List<String> menuItems(View anchor) {
        anchor.performClick();
        // Opens the popup and only reads its items, leaving it open without choosing anything.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) out.add(menu.getAdapter().getItem(i).toString());
        return out;
    }

    static MyNotes openMyTags(Home home) {
        ListView menu = home.getWindow().getDecorView().findViewById(R.id.side_menu_listview);
        // The side-menu position comes from a fixed list of entry titles ("My Tags" gives 3). That
        // list must follow the menu's real order, or another screen opens.
        menu.performItemClick(null, Arrays.asList("Academics", "Previous Year Question Papers", "Forum", "My Tags", "Profile").indexOf("My Tags"), 0);
        return next(MyNotes.class);
    }

    static int resId(Drawable d) {
        // Gives the resource id a drawable was created from, so icon states can be compared as ids
        // such as R.drawable.star_on_xxhdpi.
        return shadowOf(d).getCreatedFromResId();
    }

    // ---- 1. Academics ----

    @Test
    public void academicsHasAYearTabPerYearDownToOneAndASubjectOpensUnits() {
        // Year tabs run from the highest year down to Year 1. Each page lists that year's subject
        // codes in the portal's order.
        Academics academics = openAcademics(signIn(PRIYA, "student123"));
        TabLayout tabs = academics.findViewById(R.id.academics_tab_layout);
        ViewPager pager = academics.findViewById(R.id.academics_view_pager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        assertEquals(Arrays.asList("Year 3", "Year 2", "Year 1"), titles);
        List<View> pages = pages(pager);
        assertEquals(Arrays.asList("CS8591", "CS8501", "CS8592", "CS8691"), firstTexts(pages.get(0).findViewById(R.id.academics_recycler_view)));
        assertEquals(Arrays.asList("CS8351", "CS8391", "CS8392"), firstTexts(pages.get(1).findViewById(R.id.academics_recycler_view)));
        assertEquals(Arrays.asList("MA8151", "PH8151", "GE8151"), firstTexts(pages.get(2).findViewById(R.id.academics_recycler_view)));

        // Selecting tab 2 moves the pager to index 2. Units receives the chosen Subject as the
        // serializable "unit" extra and titles itself "code name".
        tabs.getTabAt(2).select();
        assertEquals(2, pager.getCurrentItem());
        card(pages.get(2).findViewById(R.id.academics_recycler_view), "PH8151").performClick();
        Units units = next(Units.class);
        assertEquals("PH8151", ((Subject) units.getIntent().getSerializableExtra("unit")).getSubjectCode());
        assertEquals("PH8151 Engineering Physics", ((TextView) units.findViewById(R.id.units_title_text_view)).getText().toString());
    }

    @Test
    public void staffAcademicsIsOnePageOfTheirSubjectsWithoutTabs() {
        // A staff account gets a single page of its own subjects, and the tab layout is GONE
        // rather than showing one tab.
        Academics academics = openAcademics(signIn("kecstaff01", "staff123"));
        List<View> pages = pages(academics.findViewById(R.id.academics_view_pager));
        assertEquals(1, pages.size());
        assertEquals(View.GONE, academics.findViewById(R.id.academics_tab_layout).getVisibility());
        assertEquals(Arrays.asList("CS8591", "CS8501"), firstTexts(pages.get(0).findViewById(R.id.academics_recycler_view)));
    }

    // ---- 2. Units ----

    @Test
    public void unitsShowObtainedOverTotalPerPartAndAUnitOpensItsQuestions() {
        // Each unit card gives its title, then label and count pairs whose labels keep a trailing
        // space. A count reads completed/total: Unit I Part A "1/2" becomes "2/2" once its pending
        // question is completed in the toggle test.
        Units units = openUnits(signIn(PRIYA, "student123"), "CS8591").get();
        RecyclerView list = units.findViewById(R.id.units_recycler_view);
        assertEquals(Arrays.asList("Unit I", "Unit II", "Unit III", "Unit IV", "Unit V"), firstTexts(list));
        assertEquals(Arrays.asList("Unit I", "Part A ", "1/2", "Part B ", "0/1", "Part C ", "0/1", "Summary", "1/1"), texts(list.getChildAt(0)));
        assertEquals(Arrays.asList("Unit II", "Part A ", "0/1", "Part B ", "1/1", "Part C ", "0/0", "Summary", "0/1"), texts(list.getChildAt(1)));
        // Element 2 is the Part A count; Unit V has no Part A questions, so it shows "0/0".
        assertEquals("0/0", texts(list.getChildAt(4)).get(2));

        Notes notes = openUnit(units, 2);
        // The default of true means this check passes only when Units really sends isNotes false.
        assertFalse(notes.getIntent().getBooleanExtra("isNotes", true));
        assertEquals("CS8591", notes.getIntent().getStringExtra("SubjectCode"));
        // position carries the 1-based unit number: 2 for Unit II.
        assertEquals(2, notes.getIntent().getIntExtra("position", 0));
        assertEquals("Unit II", ((TextView) notes.findViewById(R.id.notes_title)).getText().toString());
        assertEquals("1. What is the purpose of ARP?", parts(notes).get(0).get(0));
    }

    @Test
    public void unitCountsThatCannotBeLoadedSaySo() {
        // The stub answers UnitWiseCount with status 500. tapSubject is used instead of openUnits,
        // which would wait for cards that never arrive. The error dialog must appear and the
        // progress must be hidden again.
        PortalServer.failCall("UnitWiseCount", 500);
        tapSubject(signIn(PRIYA, "student123"), "CS8591");
        waitFor("the message", () -> QuestionPaperTest.dialog("Unable to load the units.") != null);
        assertFalse(progressShowing());
    }

    // ---- 3. Notes ----

    @Test
    public void notesShowEachPartAndTheFilterMenuFiltersThem() {
        Notes notes = openUnit(openUnits(signIn(PRIYA, "student123"), "CS8591").get(), 1);
        TabLayout tabs = notes.findViewById(R.id.notes_tab_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(texts(tabs.getTabAt(i).getCustomView()).get(0));
        assertEquals(Arrays.asList("Part A", "Part B", "Part C", "Summary"), titles);
        assertEquals("CS8591 Computer Networks", ((TextView) notes.findViewById(R.id.filter_subject)).getText().toString());
        assertEquals(Arrays.asList(
                Arrays.asList("1. What is a protocol?", "2. Define bandwidth."),
                Arrays.asList("1. Explain the OSI reference model with a neat diagram."),
                Arrays.asList("1. Design the network of a college campus with three blocks."),
                Arrays.asList("1. Unit I summary")), parts(notes));

        // Filtering renumbers what it keeps: under Completed, Part A shows "1. Define bandwidth.",
        // which is number 2 under Show All, and the selected filter's name replaces the label.
        View filter = notes.findViewById(R.id.filter_other_holder);
        assertEquals(Arrays.asList("Show All", "Completed", "Pending", "Starred", "Read Later"), menuItems(filter));
        choose(filter, "Completed");
        assertEquals("Completed", ((TextView) notes.findViewById(R.id.filter_other)).getText().toString());
        List<List<String>> shown = parts(notes);
        assertEquals(Arrays.asList("1. Define bandwidth."), shown.get(0));
        assertTrue(shown.get(1).isEmpty() && shown.get(2).isEmpty());
        choose(filter, "Pending");
        shown = parts(notes);
        assertEquals(Arrays.asList("1. What is a protocol?"), shown.get(0));
        // Pending keeps the questions not completed: Part A's first question, one Part B question
        // and the Part C question.
        assertEquals(1, shown.get(1).size());
        assertEquals(Arrays.asList("1. Design the network of a college campus with three blocks."), shown.get(2));
        choose(filter, "Starred");
        assertEquals(Arrays.asList("1. What is a protocol?"), parts(notes).get(0));
        // Read Later keeps Part C's question and none of Part A's. Show All then brings back both
        // Part A questions.
        choose(filter, "Read Later");
        shown = parts(notes);
        assertTrue(shown.get(0).isEmpty());
        assertEquals(1, shown.get(2).size());
        choose(filter, "Show All");
        assertEquals(2, parts(notes).get(0).size());

        // the subject filter lists the subjects and opens Units of the chosen one
        waitFor("subjects", () -> ((AppDelegate) notes.getApplication()).getSubjects().size() == 10);
        View subject = notes.findViewById(R.id.filter_subject);
        List<String> subjects = menuItems(subject);
        assertEquals("Show All Subjects", subjects.get(0));
        assertTrue(subjects.contains("CS8501 Theory of Computation"));
        choose(subject, "CS8501 Theory of Computation");
        Units other = next(Units.class);
        assertEquals("CS8501 Theory of Computation", ((TextView) other.findViewById(R.id.units_title_text_view)).getText().toString());
        assertTrue(notes.isFinishing());
    }

    @Test
    public void aCardExpandsItsAnswerAndOpensTheAnswerPageImagesAndVideos() {
        // Tapping the Part B card toggles its answer holder open and shut. The answer is HTML
        // rendered with one ImageSpan, and that span's bounds change once the image has loaded.
        Notes notes = openUnit(openUnits(signIn(PRIYA, "student123"), "CS8591").get(), 1);
        View card = part(notes, 1).getChildAt(0);
        TextView answer = card.findViewById(R.id.webView);
        View holder = card.findViewById(R.id.notes_data_webView_holder);
        assertFalse(holder.isShown());
        card.performClick();
        assertTrue(holder.isShown());
        assertTrue(answer.getText().toString().contains("The OSI model has seven layers:"));
        ImageSpan[] images = ((Spanned) answer.getText()).getSpans(0, answer.length(), ImageSpan.class);
        assertEquals(1, images.length);
        waitFor("inline image", () -> images[0].getDrawable().getBounds().width() == 240); // the PNG's width
        card.performClick();
        assertFalse(holder.isShown());

        // A long click opens WebViewActivity. The "data" extra holds the answer HTML
        // percent-encoded, so "<p>" appears as "%3Cp%3E".
        card.performLongClick();
        WebViewActivity page = next(WebViewActivity.class);
        assertTrue(page.getIntent().getStringExtra("data").startsWith("%3Cp%3EThe%20OSI%20model"));

        ImageView image = card.findViewById(R.id.reference_cell_image_view);
        // The reference image counts as loaded once its drawable is a BitmapDrawable. Tapping it
        // shows an ImageViewerDialog.
        waitFor("reference image", () -> image.getDrawable() instanceof BitmapDrawable);
        image.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ImageViewerDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ((View) card.findViewById(R.id.youtube_cell_image_view).getParent()).performClick();
        // The video row is the parent of the YouTube thumbnail. Tapping it starts the player with
        // the video's "id" extra.
        YoutubePlayerActivity player = next(YoutubePlayerActivity.class);
        assertEquals("kecOSI00001", player.getIntent().getStringExtra("id"));
        waitFor("video", () -> screenText(player).contains("Video kecOSI00001"));

        // started without a video, the player closes at once
        ActivityController<YoutubePlayerActivity> none = Robolectric.buildActivity(YoutubePlayerActivity.class).create();
        assertTrue(none.get().isFinishing());
        none.destroy();
    }

    @Test
    public void anInlineImageStillArrivesWhenMemoryIsCollectedWhileItLoads() {
        // Invalidating the image in Picasso's cache forces a fresh load. The two gc calls run
        // while that load is pending, so the test passes only if the load's target stays reachable
        // until the image arrives.
        Notes notes = openUnit(openUnits(signIn(PRIYA, "student123"), "CS8591").get(), 1);
        Picasso.with(notes).invalidate("http://portal.example:8200/images/notes/osi-layers.png");
        HtmlTextView answer = new HtmlTextView(notes, null);
        answer.setHtml("<p>OSI</p><img src=\"images/notes/osi-layers.png\"/>", new HtmlImageGetter(answer, notes), "");
        ImageSpan image = ((Spanned) answer.getText()).getSpans(0, answer.length(), ImageSpan.class)[0];
        System.gc(); // Picasso holds its targets weakly
        System.gc();
        waitFor("inline image", () -> image.getDrawable().getBounds().width() == 240);
    }

    // ---- 4. Star, read later, complete ----

    @Test
    public void togglesFlipTheirIconsWhenTheServerAgreesAndUnitCountsFollow() {
        // Units is kept as a controller so it can be resumed at the end. Each star click must
        // change its icon, which shows the server accepted that part's type.
        ActivityController<Units> unitsScreen = openUnits(signIn(PRIYA, "student123"), "CS8591");
        Notes notes = openUnit(unitsScreen.get(), 1);
        for (int p = 0; p < 4; p++) { // each part sends its own type; a wrong one finds no question
            int index = p;
            ImageView star = part(notes, index).getChildAt(0).findViewById(R.id.favourite_img);
            int before = resId(star.getDrawable());
            star.performClick();
            waitFor("star of part " + p, () -> resId(((ImageView) part(notes, index).getChildAt(0).findViewById(R.id.favourite_img)).getDrawable()) != before);
        }
        // Part A's first question was starred (the Starred filter showed it), so one flip turns it
        // off; Part B's was not, so it turns on.
        assertEquals(R.drawable.star_off_xxhdpi, resId(((ImageView) part(notes, 0).getChildAt(0).findViewById(R.id.favourite_img)).getDrawable()));
        assertEquals(R.drawable.star_on_xxhdpi, resId(((ImageView) part(notes, 1).getChildAt(0).findViewById(R.id.favourite_img)).getDrawable()));

        ((Button) part(notes, 1).getChildAt(0).findViewById(R.id.read_later_btn)).performClick();
        // Read-later flips in the same way: Part B's first question turns on, and Part C's, which
        // the Read Later filter showed, turns off.
        waitFor("read later", () -> resId(((Button) part(notes, 1).getChildAt(0).findViewById(R.id.read_later_btn)).getCompoundDrawables()[0]) == R.drawable.read_on_xxhdpi);
        ((Button) part(notes, 2).getChildAt(0).findViewById(R.id.read_later_btn)).performClick();
        waitFor("read later off", () -> resId(((Button) part(notes, 2).getChildAt(0).findViewById(R.id.read_later_btn)).getCompoundDrawables()[0]) == R.drawable.read_off_xxhdpi);

        // Part A's pending first question becomes complete, and the Summary question, counted
        // earlier as 1/1, becomes incomplete; these two changes are what the Units counts must
        // then reflect.
        part(notes, 0).getChildAt(0).findViewById(R.id.complete_btn).performClick();
        waitFor("complete", () -> resId(((Button) part(notes, 0).getChildAt(0).findViewById(R.id.complete_btn)).getCompoundDrawables()[0]) == R.drawable.complete_on_xxhdpi);
        part(notes, 3).getChildAt(0).findViewById(R.id.complete_btn).performClick();
        waitFor("complete off", () -> resId(((Button) part(notes, 3).getChildAt(0).findViewById(R.id.complete_btn)).getCompoundDrawables()[0]) == R.drawable.complete_off_xxhdpi);

        // back on Units the counts of unit I follow: Part A 2/2, Summary 0/1
        unitsScreen.pause().resume();
        // Units is expected to fetch its counts again when it resumes after the pause, so the test
        // waits for the new values rather than reading them at once.
        RecyclerView list = unitsScreen.get().findViewById(R.id.units_recycler_view);
        waitFor("new counts", () -> texts(list.getChildAt(0)).equals(Arrays.asList("Unit I", "Part A ", "2/2", "Part B ", "0/1", "Part C ", "0/1", "Summary", "0/1")));
    }

    // ---- 5. Tags ----

    @Test
    public void tagDialogCreatesAddsAndRemovesAndMyTagsListsDeletesAndOpens() {
        // The tag dialog lists the existing tags "Exam revision" and "Doubts". Typing a new name
        // and pressing add creates the tag, adds the question to it, closes the dialog and puts a
        // chip with that name on the card.
        Home home = signIn(PRIYA, "student123");
        Notes notes = openUnit(openUnits(home, "CS8591").get(), 1);
        View bandwidth = part(notes, 0).getChildAt(1);
        bandwidth.findViewById(R.id.add_notes_btn).performClick();
        Dialog tagDialog = ShadowDialog.getLatestDialog();
        ListView tagList = tagDialog.findViewById(R.id.note_list_view);
        assertEquals("Exam revision", tagList.getAdapter().getItem(0));
        assertEquals("Doubts", tagList.getAdapter().getItem(1));
        assertEquals(2, tagList.getAdapter().getCount());
        ((EditText) tagDialog.findViewById(R.id.note_edit_text)).setText("Networks");
        tagDialog.findViewById(R.id.add_note_btn).performClick();
        waitFor("added", () -> dialogText().contains("Question added to tag successfully."));
        assertFalse(tagDialog.isShowing());
        waitFor("chip", () -> texts(part(notes, 0).getChildAt(1)).contains("Networks"));

        // The first question already carries "Exam revision". Its dialog now lists "Networks"
        // third, and tapping a tag the question already has removes it from that tag.
        View protocol = part(notes, 0).getChildAt(0);
        assertTrue(texts(protocol).contains("Exam revision"));
        protocol.findViewById(R.id.add_notes_btn).performClick();
        ListView again = ShadowDialog.getLatestDialog().findViewById(R.id.note_list_view);
        assertEquals("Networks", again.getAdapter().getItem(2));
        again.performItemClick(null, 0, 0);
        waitFor("removed", () -> dialogText().contains("Question removed from selected tag successfully."));
        waitFor("chip gone", () -> !texts(part(notes, 0).getChildAt(0)).contains("Exam revision"));

        // My Tags shows one card per tag with its name and a count; the count reads "<n>
        // questions" even for 1.
        MyNotes myTags = openMyTags(home);
        RecyclerView tags = myTags.findViewById(R.id.my_notes_recycler_view);
        waitFor("tags", () -> tags.getChildCount() == 3);
        assertEquals(Arrays.asList("Exam revision", "2 questions"), texts(tags.getChildAt(0)).subList(0, 2));
        assertEquals(Arrays.asList("Doubts", "1 questions"), texts(tags.getChildAt(1)).subList(0, 2));
        assertEquals(Arrays.asList("Networks", "1 questions"), texts(tags.getChildAt(2)).subList(0, 2));

        // Deleting a tag first asks for confirmation. Only the positive action removes it, leaving
        // "Exam revision" and "Networks".
        tags.getChildAt(1).findViewById(R.id.notes_cell_delete_btn).performClick();
        assertTrue(dialogText().contains("Do you want to remove the tag."));
        ((com.afollestad.materialdialogs.MaterialDialog) ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        waitFor("tag removed", () -> dialogText().contains("Tag removed successfully"));
        waitFor("two tags", () -> firstTexts(tags).equals(Arrays.asList("Exam revision", "Networks")));

        // Opening a tag shows Notes titled with the tag's name, with the subject filter INVISIBLE
        // and only the tagged question, in Part A.
        tags.getChildAt(1).performClick();
        Notes tagged = loaded(next(Notes.class));
        assertEquals("Networks", ((TextView) tagged.findViewById(R.id.notes_title)).getText().toString());
        assertEquals(View.INVISIBLE, tagged.findViewById(R.id.filter_subject).getVisibility());
        List<List<String>> shown = parts(tagged);
        assertEquals(Arrays.asList("1. Define bandwidth."), shown.get(0));
        assertTrue(shown.get(1).isEmpty() && shown.get(2).isEmpty() && shown.get(3).isEmpty());
    }

    @Test
    public void aTagChangeTheServerRefusesShowsAnErrorAndKeepsTheCard() {
        // After PortalServer.reset the session no longer exists, so removing a tag fails. The
        // error is shown, the progress is hidden and the card keeps its chip.
        Notes notes = openUnit(openUnits(signIn(PRIYA, "student123"), "CS8591").get(), 1);
        PortalServer.reset(); // the session is gone: the server refuses what follows
        View protocol = part(notes, 0).getChildAt(0);
        protocol.findViewById(R.id.add_notes_btn).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.note_list_view)).performItemClick(null, 0, 0);
        waitFor("error", () -> dialogText().contains("Something wrong for add to notes try again."));
        assertFalse(progressShowing());
        assertTrue(texts(part(notes, 0).getChildAt(0)).contains("Exam revision"));

        // nor is a new tag made
        protocol.findViewById(R.id.add_notes_btn).performClick();
        // Creating a tag is refused in the same way, with its own message.
        Dialog tagDialog = ShadowDialog.getLatestDialog();
        ((EditText) tagDialog.findViewById(R.id.note_edit_text)).setText("Networks");
        tagDialog.findViewById(R.id.add_note_btn).performClick();
        waitFor("refusal", () -> dialogText().contains("Unable to create the tag."));
        assertFalse(progressShowing());
    }

    @Test
    public void myTagsOfAUserWithoutTagsShowsTheEmptyList() {
        // The staff account has no tags. The list still gets an adapter, with zero items, and the
        // empty view is shown; the wait is for the adapter because the list loads asynchronously.
        MyNotes myTags = openMyTags(signIn("kecstaff01", "staff123"));
        RecyclerView tags = myTags.findViewById(R.id.my_notes_recycler_view);
        waitFor("the list", () -> tags.getAdapter() != null);
        assertEquals(0, tags.getAdapter().getItemCount());
        assertTrue(myTags.findViewById(R.id.empty).isShown());
    }
}
