/*
 * Shows and edits the user profile held by AppDelegate: name, about text, mobile number, date of
 * birth, points, skills, picture and a monthly activity chart. onCreate binds the clicks, fills
 * the views from the shared UserProfile, builds the skill chips, starts the chart load and locks
 * the text fields. The edit button unlocks the fields, and the save view writes them back through
 * AppDelegate.updateProfile. A picture change goes through a bottom sheet that opens the camera or
 * the gallery; onActivityResult turns the result into a scaled bitmap, and uploadProfileImage
 * posts it as Base64 JSON on a BackgroundTask. Background results always return to the main thread
 * before they touch the one shared progress dialog or show a message dialog.
 */
package com.ralvetro.kecportal;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;

import com.cocosw.bottomsheet.BottomSheet;
import com.flyco.roundview.RoundTextView;
import com.mikepenz.materialdrawer.Drawer;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.ralvetro.kecportal.helper.AppDelegate;
import com.ralvetro.kecportal.helper.AppUtils;
import com.ralvetro.kecportal.helper.BackgroundTask;
import com.ralvetro.kecportal.helper.BoolCallback;
import com.ralvetro.kecportal.helper.ClickDispatcher;
import com.ralvetro.kecportal.helper.JsonHttpClient;
import com.ralvetro.kecportal.helper.PermissionHelper;
import com.ralvetro.kecportal.helper.SideMenu;
import com.ralvetro.kecportal.helper.TaskCallback;
import com.ralvetro.kecportal.model.UserProfile;
import com.wefika.flowlayout.FlowLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so every view bound in bindClickListeners reaches the
 * onClick switch, which branches on the view id.
 */
public class Profile extends AppCompatActivity implements View.OnClickListener {

    /**
     * This drawer is built once in onCreate, and the menu button opens or closes it.
     */
    private Drawer sideMenu;
    /**
     * This holds the name view's background, taken in populateProfile. setEditTextState puts it
     * back on locked fields so they look like plain text.
     */
    private Drawable defaultBackground;
    /**
     * Saving and uploading share this one dialog. Each new dialog first dismisses any dialog that
     * is still showing, and every callback checks isShowing before it dismisses, so at most one is
     * on screen.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Stores the value 1 under "lastPage" in the private "App" preferences. apply writes it
        // asynchronously, so onCreate does not wait for the disk.
        SharedPreferences prefs = getSharedPreferences("App", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("lastPage", 1);
        editor.apply();

        sideMenu = new SideMenu(this).createSideMenu();

        bindClickListeners();
        // populateProfile must run before setFieldsEditable(false, false), because it captures
        // defaultBackground. Without it, locked fields would get a null background.
        populateProfile();
        renderSkills();
        loadChart();
        // Fields start locked and without focus; only the edit button unlocks them.
        setFieldsEditable(false, false);
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Registers this activity for each button. A click reaches onClick only if its id is also one
     * of the switch cases there.
     */
    private void bindClickListeners() {

        findViewById(R.id.profile_menu_btn).setOnClickListener(this);
        findViewById(R.id.profile_notification_btn).setOnClickListener(this);
        findViewById(R.id.profile_search_btn).setOnClickListener(this);
        findViewById(R.id.profile_update_password_btn).setOnClickListener(this);
        findViewById(R.id.profile_view_leaderboard_btn).setOnClickListener(this);

        findViewById(R.id.profile_edit_btn).setOnClickListener(this);
        findViewById(R.id.profile_add_skill_btn).setOnClickListener(this);
        findViewById(R.id.profile_change_dp_btn).setOnClickListener(this);
        findViewById(R.id.profile_save_text_view).setOnClickListener(this);
    }

    /**
     * Asks AppDelegate for the monthly activity log. The callback may arrive off the main thread,
     * so it is posted to the main looper before any view is touched.
     */
    private void loadChart() {

        AppDelegate appDelegate = (AppDelegate) getApplication();
        appDelegate.loadMonthlyActivity(data -> new Handler(Looper.getMainLooper()).post(() -> {
            if (data != null) {
                // Non-null data is cast to JSONArray and handed, with the chart view, to
                // MonthlyChart, which draws into it.
                new MonthlyChart(findViewById(R.id.chart1), this, (JSONArray) data);
            } else {
                try {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                    builder.content("Unable to fetch log data please check your network connection.");
                    // Exceptions from showing the dialog are ignored, for example when the
                    // activity has already finished and the window can no longer take a dialog.
                    builder.show();
                } catch (Exception ignore) {
                }
            }
        }));
    }



    /**
     * Rebuilds the chip row from scratch. It clears the holder first, so calling it again after an
     * add or a remove never leaves duplicate chips.
     */
    private void renderSkills() {

        AppDelegate appDelegate = (AppDelegate) getApplication();

        FlowLayout skillHolder = findViewById(R.id.profile_skill_holder);
        skillHolder.removeAllViews();

        LayoutInflater inflater = getLayoutInflater();
        // The user's skill list is iterated directly, so the chips always follow the current
        // contents of the shared UserProfile.
        for (String s : appDelegate.getUser().getSkillset()) {
            View view = inflater.inflate(R.layout.skill_cell, null);
            FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);

            TextView textView = view.findViewById(R.id.skill_text_view);
            textView.setText(s);

            // ClickDispatcher carries the skill string s to the callback as its object. The close
            // button then removes one entry equal to that string and rebuilds the row; if the list
            // held "Java" twice, one chip would remain.
            view.findViewById(R.id.skill_close_btn).setOnClickListener(new ClickDispatcher((v, object) -> {
                if (object != null && object instanceof String) {
                    appDelegate.getUser().getSkillset().remove(object);
                    renderSkills();
                }
            }, s));
            skillHolder.addView(view);
            skillHolder.invalidate();
        }
    }

    /**
     * Fills the views from the shared UserProfile. The picture source depends on dpUrl: an empty
     * value leaves the image view untouched, an existing local file is decoded directly, and
     * anything else is treated as a server-relative path.
     */
    private void populateProfile() {

        CircleImageView profileImageView = findViewById(R.id.profile_image_view);

        UserProfile userProfile = ((AppDelegate) getApplication()).getUser();

        if (!userProfile.getDpUrl().isEmpty()) {
            File f = new File(userProfile.getDpUrl());
            if (f.exists()) {
                // decodeFile returns null for a file that is not a decodable image, and then the
                // current image stays in place.
                Bitmap bitmap = BitmapFactory.decodeFile(userProfile.getDpUrl());

                if (bitmap != null) {
                    profileImageView.setImageBitmap(bitmap);
                }
            } else {
                // Not a local file: load the picture from the server
                String dpUrl = "http://www.portal.example:8200/" + userProfile.getDpUrl() + userProfile.getCacheBuster();

                // The cache buster is appended to the URL, so a changed value forces Picasso to
                // fetch again instead of reusing its cached picture. The placeholder shows until
                // the load completes.
                RequestCreator requestCreator = AppUtils.getPicasso(this).load(dpUrl);
                requestCreator.priority(Picasso.Priority.HIGH);
                requestCreator.placeholder(R.drawable.profile_empty);
                requestCreator.into(profileImageView);
            }
        }

        TextView nameView = findViewById(R.id.profile_name_text_view);
        // This runs on every populateProfile call, including the one after an upload. It reads the
        // name view, which setEditTextState never changes, so the stored background stays the
        // plain one.
        defaultBackground = nameView.getBackground();
        nameView.setText(userProfile.getFullName());

        TextView basicInfoTextView = findViewById(R.id.profile_basic_info_text_view);
        basicInfoTextView.setText(userProfile.getAbout());

        TextView mobileTextView = findViewById(R.id.profile_mobile_text_view);
        mobileTextView.setText(userProfile.getMobile());

        TextView dobTextView = findViewById(R.id.profile_date_of_birth_text_view);
        dobTextView.setText(userProfile.getDob());

        RoundTextView pointTextView = findViewById(R.id.profile_point_text_view);
        // The points value is formatted with the device locale and followed by the " Points"
        // label.
        pointTextView.setText(String.format(Locale.getDefault(), "%s %s", userProfile.getPoints(), " Points"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2001 is the gallery pick started in changeProfilePicture. The selected
        // content URI is resolved to a file path, so the path's extension can be sent with the
        // upload.
        if (resultCode == RESULT_OK && requestCode == 2001) {
            if (data != null) {
                Uri selectedImage = data.getData();
                if (selectedImage != null) {
                    // Image picked from the gallery
                    String imagePath = AppUtils.getPathFromUri(selectedImage, this);
                    File imageFile = new File(imagePath);
                    // The picked file is decoded through AppUtils.decodeScaledBitmap with the
                    // bounds 300 and 200 before it is uploaded, and a null bitmap stops the
                    // upload.
                    Bitmap bitmap = AppUtils.decodeScaledBitmap(imageFile, 300, 200);
                    if (bitmap != null) {
                        uploadProfileImage(bitmap, imagePath);
                    }
                }
            }
        }
        // Photo taken with the camera
        else if (requestCode == 2002 && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            Bundle extras = data.getExtras();
            assert extras != null;
            if (extras.get("data") != null) {

                Bitmap photo = (Bitmap) data.getExtras().get("data");

                File imgSrc = AppUtils.saveBitmapToFile(photo);
                Bitmap bitmap = AppUtils.decodeScaledBitmap(imgSrc, 300, 200);
                if (imgSrc != null) {
                    String filePath = imgSrc.getAbsolutePath();
                    uploadProfileImage(bitmap, filePath);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, Home.class));
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Locks the three fields and swaps the save view back to the edit button. It then
            // copies their text into the shared UserProfile before updateProfile is called, so the
            // request sees the edited values.
            case R.id.profile_save_text_view: {

                setEditTextState(findViewById(R.id.profile_basic_info_text_view), false, false);
                setEditTextState(findViewById(R.id.profile_mobile_text_view), false, false);
                setEditTextState(findViewById(R.id.profile_date_of_birth_text_view), false, false);

                setEditMode(false);

                AppDelegate appDelegate = (AppDelegate) getApplication();
                UserProfile userProfile = appDelegate.getUser();
                userProfile.setAbout(((EditText) findViewById(R.id.profile_basic_info_text_view)).getText().toString());
                userProfile.setMobile(((EditText) findViewById(R.id.profile_mobile_text_view)).getText().toString());
                userProfile.setDob(((EditText) findViewById(R.id.profile_date_of_birth_text_view)).getText().toString());

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = new ProgressDialog(Profile.this);
                progressDialog.setMessage("Please wait..");
                // The dialog cannot be cancelled or touched away, so the user waits on this screen
                // until updateProfile reports back.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                // The result may arrive on a worker thread. It is posted to the main looper, which
                // dismisses the dialog and reports either success or a network problem.
                appDelegate.updateProfile(new BoolCallback() {
                    @Override
                    public void onResult(boolean success) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                try {
                                    if (!success) {
                                        MaterialDialog.Builder builder = new MaterialDialog.Builder(Profile.this);
                                        builder.content("Please check your network connection.");
                                        builder.show();
                                    } else {
                                        MaterialDialog.Builder builder = new MaterialDialog.Builder(Profile.this);
                                        builder.content("Profile updated successfully.");
                                        builder.show();
                                    }
                                } catch (Exception ignore) {
                                }
                            }
                        });
                    }
                });

                break;
            }

            case R.id.profile_add_skill_btn:
                try {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                    builder.title("ADD NEW");
                    // allowEmpty is false, so the dialog does not accept empty input. The check
                    // below also drops input made only of spaces, for example "   ". Any other
                    // input is added exactly as typed, spaces included, and the chip row is
                    // rebuilt.
                    builder.input("Type here", null, false, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence charSequence) {
                            if (!charSequence.toString().replaceAll(" ", "").isEmpty()) {

                                AppDelegate appDelegate = (AppDelegate) getApplication();

                                appDelegate.getUser().getSkillset().add(charSequence.toString());
                                renderSkills();
                            }
                        }
                    });
                    builder.show();

                } catch (Exception ignore) {
                }

                break;

            case R.id.profile_menu_btn:
                if (sideMenu.isDrawerOpen()) {
                    sideMenu.closeDrawer();
                } else if (!sideMenu.isDrawerOpen()) {
                    sideMenu.openDrawer();
                }
                break;

            // Only the about field gets placeCursor true, so it takes focus and its cursor shows.
            // The mobile and date-of-birth fields become editable without focus.
            case R.id.profile_edit_btn:
                setEditTextState(findViewById(R.id.profile_basic_info_text_view), true, true);
                setEditTextState(findViewById(R.id.profile_mobile_text_view), true, false);
                setEditTextState(findViewById(R.id.profile_date_of_birth_text_view), true, false);

                setEditMode(true);
                break;

            case R.id.profile_change_dp_btn:
                changeProfilePicture();
                break;

            case R.id.profile_update_password_btn:
                new ChangePasswordDialog(this).show();
                break;
        }

    }

    /**
     * If the permission check with code 100 fails, the permissions are requested and no sheet is
     * shown, so the user has to tap again once they are granted.
     */
    void changeProfilePicture() {
        PermissionHelper permissionHelper = new PermissionHelper();
        if (permissionHelper.checkPermission(100, this)) {
            BottomSheet.Builder bottomSheet = new BottomSheet.Builder(this, R.style.BottomSheet_Dialog);
            bottomSheet.title("Choose");
            bottomSheet.grid();
            bottomSheet.sheet(R.menu.menu_bottom_sheet);
            bottomSheet.listener((dialog, which) -> {

                // The sheet item ids pick the request code. Camera uses 2002 and gallery uses
                // 2001, the codes that onActivityResult branches on.
                if (which == R.id.camera) {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(cameraIntent, 2002);
                } else if (which == R.id.gallery) {
                    Intent pickPhotoIntent = new Intent
                            (Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    try {
                        // If no app can handle the pick intent, the exception is ignored and
                        // nothing opens.
                        startActivityForResult(pickPhotoIntent, 2001);
                    }
                    catch (ActivityNotFoundException ignore){}
                }
            });
            bottomSheet.show();
        } else {
            permissionHelper.requestPermissions(this);
        }
    }

    /**
     * The edit button and the save view swap places. INVISIBLE rather than GONE keeps the space of
     * the hidden one, so the layout does not shift.
     */
    private void setEditMode(boolean editMode) {

        findViewById(R.id.profile_edit_btn).setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.profile_save_text_view).setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
    }

    private void setFieldsEditable(boolean editable, boolean placeCursor) {

        setEditTextState(findViewById(R.id.profile_basic_info_text_view), editable, placeCursor);
        setEditTextState(findViewById(R.id.profile_mobile_text_view), editable, placeCursor);
        setEditTextState(findViewById(R.id.profile_date_of_birth_text_view), editable, placeCursor);
    }

    /**
     * Cursor, clickability and touch focus all follow editable, so a locked field takes no input.
     */
    private void setEditTextState(EditText editText, boolean editable, boolean placeCursor) {
        editText.setCursorVisible(editable);
        editText.setClickable(editable);
        editText.setFocusableInTouchMode(editable);

        // Resolves the editTextBackground attribute from the AppTheme style on every call. The
        // attributes are recycled at once, as TypedArray requires.
        TypedArray a = getTheme().obtainStyledAttributes(R.style.AppTheme, new int[]{android.R.attr.editTextBackground});
        int attributeResourceId = a.getResourceId(0, 0);
        a.recycle();

        Drawable drawable = ContextCompat.getDrawable(this, attributeResourceId);
        // An editable field gets the theme's edit-text background. A locked one gets the name
        // view's plain background, so it reads like the other profile text.
        editText.setBackground(!editable ? defaultBackground : drawable);
        if (placeCursor)
            editText.requestFocus();
    }

    void uploadProfileImage(final Bitmap bitmap, final String path) {

        // A null bitmap returns before any dialog is shown, so no progress dialog is left open.
        if (bitmap == null) return;
        // Dialog handling goes through runOnUiThread, because this method is also reachable from
        // code that is not on the main thread.
        runOnUiThread(() -> {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            progressDialog = new ProgressDialog(Profile.this);
            progressDialog.setMessage("Please Wait..");
            progressDialog.show();
        });

        BackgroundTask task = new BackgroundTask(new TaskCallback() {

            @Override
            public void onWork() {
                // Convert bitmap to byte array
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The bitmap is always compressed as JPEG at quality 100. Base64.DEFAULT below
                // then turns the bytes into text with line breaks, so they can travel inside the
                // JSON body.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                byte[] bytes = bos.toByteArray();

                JSONObject jsonObject = new JSONObject();

                // The extension is the text after the last dot. For ".../IMG_1.jpg" it is "jpg",
                // and a path with no dot at all ends in the file-format message instead of a
                // request.
                if (path.contains(".")) {
                    String extension = path.substring(path.lastIndexOf(".") + 1);

                    try {
                        AppDelegate appDelegate = (AppDelegate) getApplication();
                        jsonObject.put("file", Base64.encodeToString(bytes, Base64.DEFAULT));
                        jsonObject.put("username", appDelegate.getUser().getUsername());
                        jsonObject.put("extention", extension);
                        jsonObject.put("type", "android");

                        JsonHttpClient client = new JsonHttpClient("http://www.portal.example:8200/controllers/updateProfilePic", appDelegate.getUser().getUsername(), appDelegate.getUser().getToken());

                        // The request is sent with no timeout, so this worker thread waits until
                        // the server answers or the connection fails.
                        JSONObject response = client.sendJsonNoTimeout(jsonObject, true);

                        if (response != null) {
                            // Only a "status" of "success" counts. A missing key or any other
                            // value takes the retry message branch.
                            if (response.has("status") && response.getString("status").equals("success")) {
                                // The stored picture path becomes server-relative. For user "u1"
                                // and extension "jpg" it is "uploads/users/u1.jpg", which
                                // populateProfile loads from the server because no local file has
                                // that path.
                                appDelegate.getUser().setDpUrl("uploads/users/" + appDelegate.getUser().getUsername() + "." + extension);

                                // The new dpUrl is saved through updateProfile. Its callback then
                                // dismisses the dialog, reports the result and calls
                                // populateProfile to show the uploaded picture.
                                appDelegate.updateProfile(success ->
                                        new Handler(getMainLooper()).post(() -> {
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }

                                            try {
                                                if (success) {
                                                    MaterialDialog.Builder builder = new MaterialDialog.Builder(Profile.this);
                                                    builder.content("Profile image updated successfully.");
                                                    builder.show();
                                                } else {
                                                    MaterialDialog.Builder builder = new MaterialDialog.Builder(Profile.this);
                                                    builder.content("Unable to update the profile image. Please try again.");
                                                    builder.show();
                                                }
                                            } catch (Exception ignore) {
                                            }

                                            populateProfile();
                                        }));

                            } else {
                                // A response without a success status only dismisses the dialog
                                // and reports failure. dpUrl is left unchanged.
                                new Handler(getMainLooper()).post(
                                        () -> {
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }

                                            try {
                                                MaterialDialog.Builder builder = new MaterialDialog.Builder(Profile.this);
                                                builder.content("Unable to update the profile image. Please try again.");
                                                builder.show();
                                            } catch (Exception ignore) {
                                            }
                                        });
                            }
                        } else {
                            // A null response is treated as a network failure.
                            new Handler(getMainLooper()).post(
                                    () -> {
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }

                                        try {
                                            MaterialDialog.Builder builder = new MaterialDialog.Builder(Profile.this);
                                            builder.content("Please check your network connection.");
                                            builder.show();
                                        } catch (Exception ignore) {
                                        }
                                    });
                        }
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                        runOnUiThread(
                                () -> {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }

                                    try {
                                        MaterialDialog.Builder builder = new MaterialDialog.Builder(Profile.this);
                                        builder.content("Please check your network connection.");
                                        builder.show();
                                    } catch (Exception ignore) {
                                    }
                                });
                    }

                } else {
                    runOnUiThread(() -> {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        try {
                            MaterialDialog.Builder builder = new MaterialDialog.Builder(Profile.this);
                            builder.content("Please check your file format.");
                            builder.show();
                        } catch (Exception ignore) {
                        }
                    });
                }
            }

            @Override
            public void onFinished() {
            }
        });
        // The upload work runs on BackgroundTask. onFinished is empty, so every outcome is
        // reported from inside onWork through the main thread.
        task.execute();
    }
}
