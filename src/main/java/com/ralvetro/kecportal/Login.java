/*
 * Signs a user in, either automatically with credentials kept in the "App" shared preferences or
 * through a form. onCreate ends at once if the activity was brought to the front. Otherwise, when
 * both "u" and "p" are stored, it posts them as JSON from a BackgroundTask. On a "success" status
 * it builds a UserProfile, hands it to AppDelegate and loads the profile before opening Home.
 * Every failure falls back to showLoginLayout, which inflates the form. The form path validates
 * input, shows a progress dialog through DialogManager and sends the username with an md5 digest
 * of the password. On success it saves both for the next automatic login.
 */
package com.ralvetro.kecportal;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvetro.kecportal.helper.AppDelegate;
import com.ralvetro.kecportal.helper.AppUtils;
import com.ralvetro.kecportal.helper.BackgroundTask;
import com.ralvetro.kecportal.helper.JsonHttpClient;
import com.ralvetro.kecportal.helper.TaskCallback;
import com.ralvetro.kecportal.model.UserProfile;
import com.ralvetro.kecportal.ui.DialogManager;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The content view is only ever set by showLoginLayout, so the form views, including sign_in_btn,
 * exist only after it has run. A successful automatic login never shows them.
 */
public class Login extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds the most recent form login task, so that a new attempt can cancel one that is still
     * running.
     */
    private BackgroundTask loginTask;

    /**
     * The return type drives generic inference on findViewById. The result is null if the id is
     * not in the current layout.
     */
    EditText findEditTextById(int id) {
        return findViewById(id);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Only the sign-in button is registered with this listener, in setupSignInButton.
        if (id == R.id.sign_in_btn) {
            Animation shakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake);

            EditText loginUserName = findEditTextById(R.id.login_user_name);
            EditText loginPassword = findEditTextById(R.id.login_password);

            // replaceAll(" ", "") strips spaces only, so a value made only of spaces counts as
            // empty. The username is checked first: if both fields are empty, only the username
            // shows an error.
            if (findEditTextById(R.id.login_user_name).getText().toString().replaceAll(" ", "").isEmpty()) {
                loginUserName.setError("Username cannot be empty.");
                loginUserName.requestFocus();
                loginUserName.startAnimation(shakeAnim);
            }
            else if (findEditTextById(R.id.login_password).getText().toString().replaceAll(" ", "").isEmpty()) {
                loginPassword.setError("Password cannot be empty.");
                loginPassword.requestFocus();
                loginPassword.startAnimation(shakeAnim);
            }
            else {
                // The dialog is registered with DialogManager so that dismissLoader can close it
                // later. A failure to show it is swallowed, and the login attempt still goes
                // ahead.
                try {
                    DialogManager.getInstance().addDialog(DialogManager.getInstance().createDialogBuilder(Login.this)
                            .cancelable(false)
                            .canceledOnTouchOutside(false)
                            .content("Please wait...")
                            .progress(true, 0)
                            .show());
                }
                catch (Exception e) {
                    // ignore
                }
                attemptLogin();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An intent carrying FLAG_ACTIVITY_BROUGHT_TO_FRONT finishes this instance without setting
        // any content view.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        }
        else {
            final SharedPreferences prefs = getSharedPreferences("App", MODE_PRIVATE);
            // Log in automatically with the stored credentials
            if (prefs.contains("u") && prefs.contains("p")) {
                // All outcomes are handled inside onWork, and onFinished is left empty. Each
                // failure branch calls showLoginLayout, which posts to the main looper so it can
                // be called from here.
                BackgroundTask task = new BackgroundTask(new TaskCallback() {
                    @Override
                    public void onWork() {
                        JsonHttpClient client = new JsonHttpClient("http://campus-portal.example:8200/controllers/login", "", "");
                        JSONObject json = new JSONObject();
                        try {
                            // The "null" default string is only used if the key is missing despite
                            // the contains check above.
                            json.put("userName", prefs.getString("u", "null"));
                            // The form path writes the md5 digest under "p", so the stored value
                            // is sent as it is, with no second hashing.
                            json.put("password", prefs.getString("p", "null"));
                            JSONObject result = null;
                            try {
                                result = client.sendJson(json);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                            }

                            // A null result, after an IOException was printed, shows the form
                            // without any message.
                            if (result != null) {
                                // Only a "status" field equal to "success" counts. A missing
                                // status or any other value shows the form.
                                if (result.has("status") && result.getString("status").equals("success")) {
                                    final AppDelegate appDelegate = (AppDelegate) getApplication();

                                    UserProfile u = new UserProfile();
                                    u.parseFromJson(result, false);
                                    appDelegate.setUser(u);
                                    // When the profile loads, Home is opened. It receives
                                    // openAlerts=true whenever the launching intent has that key,
                                    // whatever the key's value. If the profile fails to load,
                                    // clearSession runs before the form is shown, so the user set
                                    // just above is not left behind.
                                    appDelegate.loadProfile(isSuccess -> {
                                        if (isSuccess) {
                                            finish();
                                            Intent i = new Intent(Login.this, Home.class);
                                            if (getIntent() != null && getIntent().getExtras() != null) {
                                                if (getIntent().getExtras().containsKey("openAlerts")) {
                                                    i.putExtra("openAlerts", true);
                                                }
                                            }
                                            startActivity(i);
                                        }
                                        else {
                                            appDelegate.clearSession();
                                            showLoginLayout();
                                        }
                                    });
                                }
                                else {
                                    showLoginLayout();
                                }
                            }
                            else {
                                showLoginLayout();
                            }

                        }
                        catch (JSONException e) {
                            // A malformed response or request also falls back to the form.
                            e.printStackTrace();
                            showLoginLayout();
                        }
                    }

                    @Override
                    public void onFinished() {
                    }
                });
                task.execute();
            }
            else {
                // With no stored credentials, the form is shown straight away.
                showLoginLayout();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dialogs registered through DialogManager are closed before the activity is torn down.
        dismissLoader();
        super.onDestroy();
    }

    public void dismissLoader() {
        // Closes everything registered with the DialogManager singleton, including the progress
        // dialog shown in onClick.
        DialogManager.getInstance().dismissAll();
    }

    void setupSignInButton() {
        findViewById(R.id.sign_in_btn).setOnClickListener(this);
    }

    void attemptLogin() {
        // The only guard here is a non-empty, untrimmed username; onClick has already done the
        // space-stripped checks.
        if (!findEditTextById(R.id.login_user_name).getText().toString().isEmpty()) {
            // Cancels any earlier login task that is not already cancelled, so that only the
            // newest attempt proceeds.
            if (loginTask != null && !loginTask.isCancelled()) {
                loginTask.cancelTask();
            }

            loginTask = new BackgroundTask(new TaskCallback() {
                @Override
                public void onWork() {

                    final AppDelegate appDelegate = (AppDelegate) getApplication();

                    JsonHttpClient client = new JsonHttpClient("http://campus-portal.example:8200/controllers/login", "", "");
                    JSONObject json = new JSONObject();
                    try {
                        json.put("userName", findEditTextById(R.id.login_user_name).getText().toString());
                        // The password is sent as AppUtils.md5 of the field text. The same digest
                        // is stored on success, which is what the automatic login resends.
                        json.put("password", AppUtils.md5(findEditTextById(R.id.login_password).getText().toString()));
                        JSONObject result = null;
                        try {
                            result = client.sendJson(json);
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            // Every failure path posts to the main looper, dismisses the loader
                            // and shows a message dialog. The return here skips parsing a result
                            // that was never received.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                dismissLoader();
                                try {
                                    DialogManager.getInstance().addDialog(DialogManager.getInstance().createDialogBuilder(Login.this)
                                            .content("Unable to login please check your network.")
                                            .show());
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            });
                            return;
                        }
                        if (result != null) {
                            if (result.has("status") && result.getString("status").equals("success")) {
                                UserProfile u = new UserProfile();
                                u.parseFromJson(result, false);
                                appDelegate.setUser(u);
                                // When the profile loads, the username and password digest are
                                // saved under "u" and "p", the keys onCreate checks on the next
                                // launch.
                                appDelegate.loadProfile(isSuccess -> {
                                    if (isSuccess) {
                                        SharedPreferences prefs = getSharedPreferences("App", MODE_PRIVATE);
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("u", findEditTextById(R.id.login_user_name).getText().toString());
                                        editor.putString("p", AppUtils.md5(findEditTextById(R.id.login_password).getText().toString()));
                                        // apply writes in the background, so Home can be started
                                        // without waiting for the preferences to reach disk.
                                        editor.apply();

                                        dismissLoader();

                                        Intent i = new Intent(Login.this, Home.class);
                                        if (getIntent() != null && getIntent().getExtras() != null) {
                                            if (getIntent().getExtras().containsKey("openAlerts")) {
                                                i.putExtra("openAlerts", true);
                                            }
                                        }
                                        startActivity(i);
                                        // Finishing after startActivity removes Login from the
                                        // back stack.
                                        finish();
                                    }
                                    else {
                                        new Handler(Looper.getMainLooper()).post(() -> {
                                            dismissLoader();
                                            try {
                                                DialogManager.getInstance().addDialog(DialogManager.getInstance().createDialogBuilder(Login.this)
                                                        .content("Unable to login please check your network.")
                                                        .show());
                                            }
                                            catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        });
                                    }
                                });
                            }
                            else {
                                // The server answered but without a "success" status, so the
                                // message points at the credentials.
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    dismissLoader();
                                    try {
                                        DialogManager.getInstance().addDialog(DialogManager.getInstance().createDialogBuilder(Login.this)
                                                .content("Unable to login please check your credentials.")
                                                .show());
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                            }
                        }
                        else {
                            // A null result means no usable response, so the message points at the
                            // network.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                dismissLoader();
                                try {
                                    DialogManager.getInstance().addDialog(DialogManager.getInstance().createDialogBuilder(Login.this)
                                            .content("Check your network connection.")
                                            .show());
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        // A JSONException gets the same network message. Failures showing this
                        // dialog are ignored.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            dismissLoader();
                            try {
                                DialogManager.getInstance().addDialog(DialogManager.getInstance().createDialogBuilder(Login.this)
                                        .content("Check your network connection.")
                                        .show());
                            }
                            catch (Exception ex) {
                                // ignore
                            }
                        });
                    }
                }

                @Override
                public void onFinished() {

                }
            });

            loginTask.execute();
        }
    }

    void showLoginLayout() {
        // Posting lets this be called from any thread. Inflating must come before
        // setupSignInButton, because the button only exists once activity_login is set.
        new Handler(getMainLooper()).post(() -> {
            setContentView(R.layout.activity_login);
            setupSignInButton();
        });
    }

    /**
     * Back does nothing, so the login screen can only be left by signing in.
     */
    @Override
    public void onBackPressed() {
        // Don't go back
    }

}
