/*
 * Robolectric tests of the Profile screen, each reaching it as a user would: sign in, open Home's
 * side menu, then choose Profile. They check what is shown against seeded server data, then
 * exercise editing, adding and removing skills, choosing a picture by camera or gallery, and the
 * messages shown when PortalServer calls fail. Stored state is read back through call with the
 * signed-in user's name and token, so assertions cover what the server kept, not only what the
 * screen shows. Dialogs are found by their text, and ShadowDialog.reset runs between steps that
 * would otherwise find an earlier dialog.
 */
package com.ralvetro.kecportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.Entry;
import com.ralvetro.kecportal.helper.AppDelegate;
import com.ralvetro.kecportal.helper.JsonHttpClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import portalstub.PortalServer;


public class ProfileTest extends PortalHarness {

    /**
     * Username of the seeded student account used by every test. Its seeded picture file is named
     * after it.
     */
    static final String PRIYA = "737619104042";

    /** Signs in and opens Profile from the side menu of Home. */
    static Profile openProfile(String user, String password) {
        Home home = signIn(user, password);
        AppDelegate app = (AppDelegate) home.getApplication();
        // Home loads the user asynchronously. Waiting for a non-empty full name ensures the
        // profile is loaded before Profile opens.
        waitFor("profile", () -> !app.getUser().getFullName().isEmpty());
        home.findViewById(R.id.home_menu_btn).performClick();
        ListView menu = home.findViewById(R.id.side_menu_listview);
        int at = 0;
        while (!"Profile".equals(menu.getAdapter().getItem(at))) at++;
        // The position doubles as the item id. No view is passed because only the click listener
        // matters.
        menu.performItemClick(null, at, at);
        return next(Profile.class);
    }

    /** Calls the portal as the signed-in app user does. */
    static JSONObject call(Activity a, String name, JSONObject body) throws Exception {
        AppDelegate app = (AppDelegate) a.getApplication();
        // Goes through the app's own JsonHttpClient with the stored username and token, so the
        // server sees the same client as the app.
        return new JsonHttpClient("http://portal.example:8200/controllers/" + name, app.getUser().getUsername(), app.getUser().getToken()).sendJson(body);
    }

    static List<String> skills(Profile p) {
        // This relies on each skill chip's only shown text being the skill name, as the expected
        // lists show.
        return texts(p.findViewById(R.id.profile_skill_holder));
    }

    static MaterialDialog dialog(String text) {
        return QuestionPaperTest.dialog(text);
    }

    @Test
    public void profileShowsServerDataPictureSkillsAndChart() throws Exception {
        Profile p = openProfile(PRIYA, "student123");
        assertEquals("Priya Raman", text(p, R.id.profile_name_text_view));
        assertEquals("Third year CSE student.", text(p, R.id.profile_basic_info_text_view));
        assertEquals("9876543210", text(p, R.id.profile_mobile_text_view));
        assertEquals("14/6/2001", text(p, R.id.profile_date_of_birth_text_view));
        assertEquals("120  Points", text(p, R.id.profile_point_text_view));
        assertEquals(Arrays.asList("Java", "Python"), skills(p));
        ImageView picture = p.findViewById(R.id.profile_image_view);
        // The picture is fetched in the background, so the test polls until the view holds a
        // bitmap that matches the seeded file.
        waitFor("picture", () -> looksLike(picture, BitmapFactory.decodeFile("stubs/data/files/images/users/737619104042.png")));

        CombinedChart chart = p.findViewById(R.id.chart1);
        waitFor("chart data", () -> chart.getData() != null);
        // The expected counts come from the server for the current year. They are compared in
        // order with the Y values of the chart's first line data set, so the chart must plot
        // exactly these twelve monthly values.
        JSONArray counts = call(p, "getMonthlyActivity", new JSONObject().put("username", PRIYA)
                .put("year", Calendar.getInstance().get(Calendar.YEAR))).getJSONArray("counts");
        List<Float> want = new ArrayList<>(), got = new ArrayList<>();
        for (int i = 0; i < 12; i++) want.add((float) counts.getInt(i));
        for (Entry e : chart.getData().getLineData().getDataSets().get(0).getValues()) got.add(e.getY());
        assertEquals(want, got);
    }

    @Test
    public void editThenSaveSendsUpdateProfileAndKeepsValues() throws Exception {
        Profile p = openProfile(PRIYA, "student123");
        // Edit switches the screen to edit mode, in which the save control is shown.
        p.findViewById(R.id.profile_edit_btn).performClick();
        assertTrue(p.findViewById(R.id.profile_save_text_view).isShown());
        ((EditText) p.findViewById(R.id.profile_basic_info_text_view)).setText("Final year now.");
        ((EditText) p.findViewById(R.id.profile_mobile_text_view)).setText("9000000001");
        ((EditText) p.findViewById(R.id.profile_date_of_birth_text_view)).setText("15/7/2001");
        p.findViewById(R.id.profile_save_text_view).performClick();
        waitFor("saved", () -> dialog("Profile updated successfully.") != null);
        // After saving, the screen is back in view mode with the edit button shown, and it keeps
        // the edited text.
        assertTrue(p.findViewById(R.id.profile_edit_btn).isShown());
        assertEquals("Final year now.", text(p, R.id.profile_basic_info_text_view));
        JSONObject stored = call(p, "getProfile", new JSONObject().put("username", PRIYA)).getJSONObject("data");
        assertEquals("Final year now.", stored.getString("about"));
        assertEquals("9000000001", stored.getString("mobile"));
        // The date typed as 15/7/2001 is stored split into parts, so here date is "15" and month
        // is "7".
        assertEquals("15", stored.getJSONObject("dob").getString("date"));
        assertEquals("7", stored.getJSONObject("dob").getString("month"));
    }

    @Test
    public void reloadingTheProfileKeepsEachSkillOnce() {
        Profile p = openProfile(PRIYA, "student123");
        AppDelegate app = (AppDelegate) p.getApplication();
        boolean[] done = {false};
        // A second loadProfile merges into a user that already holds skills. The list must stay
        // Java, Python with no repeats.
        app.loadProfile(ok -> done[0] = ok); // as opening Academics does
        waitFor("profile reload", () -> done[0]);
        assertEquals(Arrays.asList("Java", "Python"), app.getUser().getSkillset());
    }

    @Test
    public void addingASkillIgnoresEmptyInputAndRemovingOneDropsIt() throws Exception {
        Profile p = openProfile(PRIYA, "student123");
        // The whitespace-only entry comes first to show that blank input is dropped.
        // ShadowDialog.reset forgets the shown dialogs, so the next round's lookup finds the new
        // add dialog.
        for (String typed : new String[]{"   ", "Docker"}) {
            p.findViewById(R.id.profile_add_skill_btn).performClick();
            MaterialDialog add = dialog("ADD NEW");
            add.getInputEditText().setText(typed);
            add.getActionButton(DialogAction.POSITIVE).performClick();
            ShadowDialog.reset();
        }
        // Only Docker was added. The three-space entry left the list at its two seeded skills.
        assertEquals(Arrays.asList("Java", "Python", "Docker"), skills(p));
        ViewGroup holder = p.findViewById(R.id.profile_skill_holder);
        // Closing the first chip removes Java and leaves the rest in order.
        holder.getChildAt(0).findViewById(R.id.skill_close_btn).performClick();
        assertEquals(Arrays.asList("Python", "Docker"), skills(p));
    }

    /** Taps the change-picture button and chooses Camera or Gallery from the sheet it opens. */
    static Intent pick(Profile p, String source) {
        p.findViewById(R.id.profile_change_dp_btn).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet lists its options in an AbsListView of menu items, and the first one found in
        // the sheet is used.
        AbsListView grid = find(sheet.getWindow().getDecorView(), AbsListView.class);
        int at = 0;
        while (!source.equals(String.valueOf(((android.view.MenuItem) grid.getAdapter().getItem(at)).getTitle()))) at++;
        grid.performItemClick(null, at, grid.getAdapter().getItemId(at));
        // Choosing an option starts an activity for a result. Its intent is returned so the test
        // can answer it with receiveResult.
        return shadowOf(p).getNextStartedActivityForResult().intent;
    }

    /** Whether the image view shows a bitmap of the same size and (allowing for JPEG) middle colour. */
    static boolean looksLike(ImageView view, Bitmap want) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap got = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Sizes must match exactly, then only the centre pixel is compared, each channel within
        // 23. For example, red 200 against 220 passes, but 200 against 224 fails.
        if (got.getWidth() != want.getWidth() || got.getHeight() != want.getHeight()) return false;
        int a = got.getPixel(got.getWidth() / 2, got.getHeight() / 2), b = want.getPixel(want.getWidth() / 2, want.getHeight() / 2);
        return Math.abs(Color.red(a) - Color.red(b)) < 24 && Math.abs(Color.green(a) - Color.green(b)) < 24 && Math.abs(Color.blue(a) - Color.blue(b)) < 24;
    }

    static <T extends View> T find(View v, Class<T> type) {
        // Depth-first pre-order search that returns the first view of the type, or null when there
        // is none.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    @Test
    public void choosingAPictureUploadsAndShowsIt() throws Exception {
        Profile p = openProfile(PRIYA, "student123");
        // Storage is granted first. Without it, tapping the button only requests the permission
        // and opens no sheet.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(QuestionPaperTest.STORAGE);
        ImageView picture = p.findViewById(R.id.profile_image_view);
        Bitmap priya = BitmapFactory.decodeFile("stubs/data/files/images/users/737619104042.png");
        waitFor("the seeded picture", () -> looksLike(picture, priya));

        File chosen = new File(Environment.getExternalStorageDirectory(), "pick.png");
        chosen.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/data/files/images/users/737619104015.png"), chosen.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Intent gallery = pick(p, "Gallery");
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The gallery answers with a file URI. After upload the stored path moves from
        // images/users to uploads/users and keeps the chosen file's .png extension.
        shadowOf(p).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        waitFor("gallery upload", () -> dialog("Profile image updated successfully.") != null);
        assertEquals("uploads/users/" + PRIYA + ".png", call(p, "getProfile", new JSONObject().put("username", PRIYA)).getJSONObject("data").getString("dp"));
        Bitmap arun = BitmapFactory.decodeFile(chosen.getPath());
        waitFor("the chosen picture", () -> looksLike(picture, arun));

        ShadowDialog.reset();
        Intent camera = pick(p, "Camera");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera answer is a bitmap in the "data" extra and is stored as .jpg. A solid colour
        // keeps the centre-pixel check stable despite JPEG loss.
        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        shadowOf(p).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        waitFor("camera upload", () -> dialog("Profile image updated successfully.") != null);
        assertEquals("uploads/users/" + PRIYA + ".jpg", call(p, "getProfile", new JSONObject().put("username", PRIYA)).getJSONObject("data").getString("dp"));
        waitFor("the photo", () -> looksLike(picture, photo));
    }

    @Test
    public void pictureNeedsStorageAndAFileNameWithAnExtension() throws Exception {
        Profile p = openProfile(PRIYA, "student123");
        // The latest dialog is noted before the tap, so the test can show that no new sheet
        // appeared.
        Dialog shown = ShadowDialog.getLatestDialog();
        p.findViewById(R.id.profile_change_dp_btn).performClick();
        assertEquals(Arrays.asList(QuestionPaperTest.STORAGE), Arrays.asList(shadowOf(p).getLastRequestedPermission().requestedPermissions));
        assertTrue("no sheet without the permission", shown == ShadowDialog.getLatestDialog());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(QuestionPaperTest.STORAGE);
        File chosen = new File(Environment.getExternalStorageDirectory(), "pick");
        chosen.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/data/files/images/users/737619104015.png"), chosen.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // No dot may appear anywhere in the path, which is the case the format refusal covers.
        assertFalse(chosen.getPath(), chosen.getPath().contains("."));
        Intent gallery = pick(p, "Gallery");
        shadowOf(p).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        waitFor("refusal", () -> dialog("Please check your file format.") != null);
        // The refused upload leaves the seeded images/users path unchanged.
        assertEquals("images/users/" + PRIYA + ".png", call(p, "getProfile", new JSONObject().put("username", PRIYA)).getJSONObject("data").getString("dp"));

        // a camera that comes back without a photo changes nothing
        ShadowDialog.reset();
        // A null result intent carries no photo, so nothing is uploaded and the stored path stays
        // as seeded.
        shadowOf(p).receiveResult(pick(p, "Camera"), Activity.RESULT_OK, null);
        assertEquals("images/users/" + PRIYA + ".png", call(p, "getProfile", new JSONObject().put("username", PRIYA)).getJSONObject("data").getString("dp"));
    }

    @Test
    public void failedChartSaveAndPictureUpdatesAreReported() throws Exception {
        // Both failures are set before the screen opens, so the chart fetch made at open already
        // meets them.
        PortalServer.failCall("getMonthlyActivity", 200);
        PortalServer.failCall("updateProfile", 200);
        Profile p = openProfile(PRIYA, "student123");
        waitFor("chart message", () -> dialog("Unable to fetch log data") != null);
        p.findViewById(R.id.profile_edit_btn).performClick();
        // Save is tapped with unchanged fields. The failed update must give only the network
        // message, never the success dialog.
        p.findViewById(R.id.profile_save_text_view).performClick();
        waitFor("save message", () -> dialog("Please check your network connection.") != null);
        assertNull(dialog("Profile updated successfully."));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(QuestionPaperTest.STORAGE);
        Intent camera = pick(p, "Camera");
        // A small blank bitmap is enough here, because only the failure message is checked.
        shadowOf(p).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888)));
        waitFor("picture message", () -> dialog("Unable to update the profile image.") != null);
        assertNull(dialog("Profile image updated successfully."));
    }
}
