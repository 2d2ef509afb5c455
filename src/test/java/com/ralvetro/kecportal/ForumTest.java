/*
 * Drives the Forum list, New Thread and View Thread screens under Robolectric. The Config
 * qualifier makes the screen 3000dp tall, so the RecyclerView lays out every row at once, which
 * rows relies on because it reads only attached children. Helpers open the forum through Home,
 * read rows and replies as text, tap a row by its title, pick an autocomplete suggestion from its
 * pop-up window and wait for a MaterialDialog with given content. Tests post, reply, edit and
 * thank through taps, then reopen screens to check what the portal stored.
 */
package com.ralvetro.kecportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import portalstub.PortalServer;


/** Forum, New thread and View thread, driven through the screens against the portal stand-in. */
@Config(qualifiers = "w400dp-h3000dp")
public class ForumTest extends PortalHarness {

    /**
     * Usernames of two seeded student accounts: the first asked UDP, the second asked DFA.
     */
    static final String PRIYA = "737619104042", ARUN = "737619104015";
    /**
     * Seeded thread titles, matched against row and header text.
     */
    static final String UDP = "When should UDP be used instead of TCP?", DFA = "Is every DFA also an NFA?",
            SEARCH = "Good resources for search algorithms?", DIAGRAM = "Sequence vs collaboration diagram",
            ASSIGNMENT = "Assignment 2 posted", INCLUDE = "Include vs extend in use case diagrams";

    /** Signs in and opens the Forum through Home's SEE MORE under the latest threads. */
    static Forum openForum(String user, String password) {
        return forumFrom(signIn(user, password));
    }

    static Forum forumFrom(Home home) {
        ViewGroup holder = home.findViewById(R.id.home_forum_holder);
        // Home's holder ends with a Button, SEE MORE, only once its threads have loaded, so that
        // is the wait condition.
        waitFor("home threads", () -> holder.getChildCount() > 0 && holder.getChildAt(holder.getChildCount() - 1) instanceof Button);
        holder.getChildAt(holder.getChildCount() - 1).performClick();
        return next(Forum.class);
    }

    /** The rows the forum list shows: each thread's title, or SEE MORE / SPINNER for the footer. */
    static List<String> rows(Forum forum) {
        // Rows are told apart by view type: a Button is the SEE MORE footer, a ProgressBar is the
        // loading footer, and anything else is a thread card.
        RecyclerView list = forum.findViewById(R.id.forum_recycler_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof Button) out.add(((Button) row).getText().toString());
            else if (row instanceof ProgressBar) out.add("SPINNER");
            else out.add(((TextView) row.findViewById(R.id.title_textview)).getText().toString());
        }
        return out;
    }

    /** Taps the forum row with the given title and returns the View thread screen it opens. */
    static ViewThread openThread(Forum forum, String title) {
        ViewThread view = tapThread(forum, title);
        // Waits until the most recent dialog is no longer showing before the thread's views are
        // read.
        waitFor("thread loaded", () -> !ShadowDialog.getLatestDialog().isShowing());
        return view;
    }

    static ViewThread tapThread(Forum forum, String title) {
        // rows lists children in order, so the title's index in it is also the child's index in
        // the RecyclerView.
        waitFor("row " + title, () -> rows(forum).contains(title));
        RecyclerView list = forum.findViewById(R.id.forum_recycler_view);
        list.getChildAt(rows(forum).indexOf(title)).findViewById(R.id.thread_cardView).performClick();
        return next(ViewThread.class);
    }

    /** Taps the suggestion that starts with the code in the box's drop-down list. */
    static void pickSuggestion(AutoCompleteTextView box, String code) {
        // Robolectric does not drop the list down by itself when the filter completes; the device does.
        box.showDropDown();
        // A one-element array lets the lambda store the list it finds, since a captured local must
        // be effectively final.
        ListView[] list = new ListView[1];
        waitFor("suggestion list", () -> {
            // The drop-down lives in its own window, so every window root is searched for a
            // ListView that shares the box's adapter and has rows.
            for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
                for (View v : all(root)) {
                    if (v instanceof ListView && ((ListView) v).getAdapter() == box.getAdapter() && ((ListView) v).getChildCount() > 0) list[0] = (ListView) v;
                }
            }
            return list[0] != null;
        });
        for (int i = 0; i < list[0].getChildCount(); i++) {
            // The trailing space stops a code from matching a longer code that shares its prefix.
            if (list[0].getItemAtPosition(i).toString().startsWith(code + " ")) {
                // performItemClick goes through the list's item click path, as a tap on the
                // suggestion would.
                list[0].performItemClick(list[0].getChildAt(i), i, list[0].getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError(code + " not offered");
    }

    static List<View> all(View v) {
        // Depth-first and pre-order, with the root view first.
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    static MaterialDialog dialogSaying(String content) {
        waitFor("dialog " + content, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The dialog must be a showing MaterialDialog whose content equals the text exactly.
            return d instanceof MaterialDialog && d.isShowing()
                    && ((MaterialDialog) d).getContentView().getText().toString().equals(content);
        });
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Each reply shown: author | content. */
    static List<String> replies(ViewThread view) {
        ViewGroup holder = view.findViewById(R.id.replies_holder);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < holder.getChildCount(); i++) {
            View cell = holder.getChildAt(i);
            // Each reply cell yields "author | content", in the order the holder shows them.
            out.add(((TextView) cell.findViewById(R.id.replies_asked_by_textview)).getText() + " | "
                    + ((TextView) cell.findViewById(R.id.replies_content_textview)).getText());
        }
        return out;
    }

    @Test
    public void forumPagesThroughSubjectThreadsThenMyThreads() {
        Forum forum = openForum(PRIYA, "student123");
        // Third-year CSE subjects only (Stack vs queue is a second-year subject), newest first, four a page.
        waitFor("first page", () -> rows(forum).equals(Arrays.asList(SEARCH, UDP, DIAGRAM, DFA, "SEE MORE")));

        RecyclerView list = forum.findViewById(R.id.forum_recycler_view);
        // Child 4 is the SEE MORE footer on the first page.
        list.getChildAt(4).performClick();
        // Measuring and laying out by hand makes the RecyclerView rebind straight away, so the
        // footer already shows the spinner when checked.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        assertEquals("SPINNER", rows(forum).get(4));
        // The second page adds two threads and no footer, so it is the last page.
        waitFor("second page, the last", () -> rows(forum).equals(Arrays.asList(SEARCH, UDP, DIAGRAM, DFA, ASSIGNMENT, INCLUDE)));

        forum.findViewById(R.id.forum_my_thread_radio_btn).performClick();
        // Only threads asked by the signed-in user, still newest first.
        waitFor("my threads", () -> rows(forum).equals(Arrays.asList(SEARCH, UDP, INCLUDE)));

        forum.findViewById(R.id.forum_new_thread_btn).performClick();
        // Reaching New Thread from the forum shows the form with its New Thread title.
        assertEquals("New Thread", text(next(NewThread.class), R.id.new_thread_title));
    }

    @Test
    public void newThreadChecksItsFieldsOffersSubjectsAndPosts() {
        Home home = signIn(PRIYA, "student123");
        Forum forum = forumFrom(home);
        forum.findViewById(R.id.forum_new_thread_btn).performClick();
        NewThread form = next(NewThread.class);
        EditText question = form.findViewById(R.id.question);
        AutoCompleteTextView subject = form.findViewById(R.id.subject_code);

        form.findViewById(R.id.post_question).performClick();
        // Fields are checked in order: the question error comes first, and the subject code is
        // checked only once a question is given.
        assertEquals("Question cannot be empty.", question.getError().toString());
        question.setText("Is a majority half plus one?");
        form.findViewById(R.id.post_question).performClick();
        assertEquals("Subject Code cannot be empty.", subject.getError().toString());

        ListAdapter offered = subject.getAdapter();
        List<String> codes = new ArrayList<>();
        // The code is the first word of each suggestion; the codes are sorted before comparing, so
        // the adapter's order does not matter.
        for (int i = 0; i < offered.getCount(); i++) codes.add(offered.getItem(i).toString().split(" ")[0]);
        assertEquals(Arrays.asList("CS8351", "CS8391", "CS8392", "CS8501", "CS8591", "CS8592", "CS8691", "GE8151", "MA8151", "PH8151"),
                codes.stream().sorted().collect(java.util.stream.Collectors.toList()));
        subject.requestFocus();
        subject.setText("CS859");
        // Filtering on CS859 leaves two suggestions, CS8591 and CS8592.
        waitFor("suggestions", () -> subject.getAdapter().getCount() == 2);
        pickSuggestion(subject, "CS8591");
        ((EditText) form.findViewById(R.id.detail_if_any)).setText("Is 50% + 1 of votes a majority?");
        form.findViewById(R.id.post_question).performClick();
        // Accepting the success dialog closes the form, as the next assertion checks.
        dialogSaying("Question posted successfully").getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(form.isFinishing());

        forum.findViewById(R.id.forum_back_btn).performClick();
        // Reopening the forum reloads it, and the new thread heads the list, newest first.
        Forum again = forumFrom(home);
        waitFor("new thread on top", () -> rows(again).equals(Arrays.asList("Is a majority half plus one?", SEARCH, UDP, DIAGRAM, DFA, "SEE MORE")));
        ViewThread view = openThread(again, "Is a majority half plus one?");
        assertEquals("CS8591", text(view, R.id.subject_code_textview));
        assertEquals("Is 50% + 1 of votes a majority?", text(view, R.id.thread_cell_content).trim());
    }

    @Test
    public void aSubjectCodeTypedWithoutPickingIsPostedWithTheThread() {
        Home home = signIn(PRIYA, "student123");
        Forum forum = forumFrom(home);
        forum.findViewById(R.id.forum_new_thread_btn).performClick();
        NewThread form = next(NewThread.class);
        ((EditText) form.findViewById(R.id.question)).setText("Which layer does ARP work in?");
        ((EditText) form.findViewById(R.id.subject_code)).setText("CS8591");
        form.findViewById(R.id.post_question).performClick();
        dialogSaying("Question posted successfully").getActionButton(DialogAction.POSITIVE).performClick();
        forum.findViewById(R.id.forum_back_btn).performClick();
        assertEquals("CS8591", text(openThread(forumFrom(home), "Which layer does ARP work in?"), R.id.subject_code_textview));
    }

    @Test
    public void aThreadThatCannotBeLoadedSaysSo() {
        Forum forum = openForum(PRIYA, "student123");
        // The portal's getThread call fails with status 500 from here on.
        PortalServer.failCall("getThread", 500);
        // tapThread is used because openThread's wait for the loading dialog to close would not
        // fit a failed load.
        tapThread(forum, UDP);
        waitFor("the message", () -> QuestionPaperTest.dialog("Please check your network connection.") != null);
        // The failure also leaves no progress indicator showing.
        assertFalse(progressShowing());
    }

    @Test
    public void viewThreadShowsRepliesTakesOneThenEditsAndThanks() {
        Forum forum = openForum(PRIYA, "student123");
        ViewThread view = openThread(forum, UDP);
        assertEquals(UDP, text(view, R.id.title_textview));
        assertEquals("CS8591", text(view, R.id.subject_code_textview));
        // The user's own thread shows "Asked by You" instead of a name.
        assertEquals("Asked by You", text(view, R.id.asked_by_textview));
        assertFalse(text(view, R.id.posted_time_textview).isEmpty());
        // The body is shown as rendered text, without the HTML tags the edit form holds.
        assertEquals("Can someone explain when to prefer UDP over TCP?", text(view, R.id.thread_cell_content).trim());
        assertEquals(Arrays.asList(
                "Meena Sundaram | Use UDP when low latency matters more than reliability, e.g. streaming and DNS.",
                "Arun Kumar | Online games use UDP too."), replies(view));

        EditText reply = view.findViewById(R.id.detail_edittext);
        view.findViewById(R.id.reply_btn).performClick();
        // An empty reply is refused with a field error and nothing is posted.
        assertEquals("Reply cannot be empty.", reply.getError().toString());
        reply.setText("So 100% + reliable means TCP?");
        view.findViewById(R.id.reply_btn).performClick();
        waitFor("my reply", () -> replies(view).size() == 3);
        // The % and + come back unchanged in the shown reply, and the reply is appended after the
        // existing two.
        assertEquals("Priya Raman | So 100% + reliable means TCP?", replies(view).get(2));
        // The reply counter follows the new total of three.
        assertEquals("3", text(view, R.id.reply_textview));

        assertTrue(view.findViewById(R.id.thread_edit_btn).isShown());
        view.findViewById(R.id.thread_edit_btn).performClick();
        NewThread form = next(NewThread.class);
        assertEquals("Update Thread", text(form, R.id.new_thread_title));
        assertEquals(UDP, text(form, R.id.question));
        assertEquals("CS8591", text(form, R.id.subject_code));
        // The edit form is prefilled with the stored body as raw HTML.
        assertEquals("<p>Can someone explain when to prefer <b>UDP</b> over TCP?</p>", text(form, R.id.detail_if_any));
        ((EditText) form.findViewById(R.id.question)).setText("UDP or TCP?");
        ((EditText) form.findViewById(R.id.detail_if_any)).setText("<p>When is UDP 100% better?</p>");
        form.findViewById(R.id.post_question).performClick();
        dialogSaying("Thread updated successfully.").getActionButton(DialogAction.POSITIVE).performClick();

        // The forum list is not reloaded, so its row still carries the old title.
        ViewThread edited = openThread(forum, UDP);
        // After an edit the thread shows an edited mark along with the new title and body.
        waitFor("edited mark", () -> edited.findViewById(R.id.edited_text).isShown());
        assertEquals("UDP or TCP?", text(edited, R.id.title_textview));
        assertEquals("When is UDP 100% better?", text(edited, R.id.thread_cell_content).trim());

        assertTrue(edited.findViewById(R.id.thank_btn).isShown());
        edited.findViewById(R.id.thank_btn).performClick();
        // Thanking marks the thread answered; the edit and thank buttons then hide and the reply
        // area empties.
        waitFor("answered", () -> edited.findViewById(R.id.forum_status_text).isShown());
        assertFalse(edited.findViewById(R.id.thread_edit_btn).isShown());
        assertFalse(edited.findViewById(R.id.thank_btn).isShown());
        assertEquals(0, ((ViewGroup) edited.findViewById(R.id.reply_holder)).getChildCount());
    }

    @Test
    public void onlyTheAuthorOfAnUnansweredThreadCanReplyThankOrEdit() {
        Forum forum = openForum(ARUN, "student456");
        ViewThread other = openThread(forum, UDP);
        assertEquals("Priya Raman", text(other, R.id.asked_by_textview));
        // A user who is not the author sees the not-author message in place of the reply box, and
        // no edit or thank buttons.
        assertTrue(screenText(other).contains("You cannot reply! | You are not author of the thread"));
        assertFalse(other.findViewById(R.id.thread_edit_btn).isShown());
        assertFalse(other.findViewById(R.id.thank_btn).isShown());

        // The second user's own thread that is already answered also offers no reply, edit or
        // thank, even to its author.
        ViewThread answered = openThread(forum, DFA);
        assertEquals("Asked by You", text(answered, R.id.asked_by_textview));
        assertTrue(answered.findViewById(R.id.forum_status_text).isShown());
        assertEquals(0, ((ViewGroup) answered.findViewById(R.id.reply_holder)).getChildCount());
        assertFalse(answered.findViewById(R.id.thread_edit_btn).isShown());
        assertFalse(answered.findViewById(R.id.thank_btn).isShown());
    }
}
