/*
 * Builds a navigation drawer as wide as the screen around a custom layout and drives it for the
 * host activity. createSideMenu builds the drawer, then wires the close and logout buttons, fills
 * the profile header from the application's user and sets up the navigation list. The header is
 * refreshed on every drawer slide, so it shows current user data. A list tap maps its title to a
 * code and starts the matching activity. The buttons come back through onAction via
 * ClickDispatcher, and logout ends on the Login screen after clearing stored credentials and the
 * session.
 */
package com.ralvetro.kecportal.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import com.flyco.roundview.RoundTextView;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.ralvetro.kecportal.Academics;
import com.ralvetro.kecportal.Forum;
import com.ralvetro.kecportal.Home;
import com.ralvetro.kecportal.Login;
import com.ralvetro.kecportal.MyNotes;
import com.ralvetro.kecportal.Profile;
import com.ralvetro.kecportal.QuestionPapers;
import com.ralvetro.kecportal.R;
import com.ralvetro.kecportal.model.UserProfile;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.Locale;

public class SideMenu implements ClickDispatcher.ActionListener {

    /**
     * The host activity supplies the inflater, the window size and the application, and it is the
     * one that starts or finishes screens on navigation and logout.
     */
    private Activity activity;

    /**
     * Set by createSideMenu; the slide listener reads it whenever the drawer moves.
     */
    private  Drawer drawer;

    public SideMenu(Activity activity) {
        this.activity = activity;
    }

    /**
     * The user comes from AppDelegate; dpUrl is tried first as a local file path and otherwise
     * loaded as a path on the portal server.
     */
    private void updateHeader(View view,Drawer drawer) {
        CircleImageView profileImage = view.findViewById(R.id.profile_image_view);

        AppDelegate application = (AppDelegate) activity.getApplication();
        UserProfile user = application.getUser();
        // An empty dpUrl leaves the image view as it was.
        if(!user.getDpUrl().isEmpty()) {
            File photo = new File(user.getDpUrl());
            if(!photo.exists()) {
                Picasso picasso = AppUtils.getPicasso(activity);

                // The user's cache-buster value is appended right after the path. The placeholder
                // shows until the download ends, and high priority lets Picasso run this load
                // ahead of normal ones.
                RequestCreator requestCreator = picasso.load("http://portal.example:8200/"+user.getDpUrl()+user.getCacheBuster());
                requestCreator.priority(Picasso.Priority.HIGH);

                requestCreator.placeholder(R.drawable.profile_empty);
                requestCreator.into(profileImage);
            }else{
                Bitmap photoBmp = BitmapFactory.decodeFile(user.getDpUrl());
                // A file that fails to decode leaves the current image untouched.
                if(photoBmp != null) {
                    profileImage.setImageBitmap(photoBmp);
                }
            }
        }
        TextView profileName = view.findViewById(R.id.side_menu_profile_name);
        profileName.setText(user.getDisplayName());

        RoundTextView pointTextView = view.findViewById(R.id.side_menu_point_text);
        // E.g. 120 points shows as "120 Points".
        pointTextView.setText(String.format(Locale.getDefault(),"%s %s",application.getUser().getPoints(),"Points"));
    }

    /**
     * Returns the built drawer; each call inflates a fresh layout and builds a new drawer,
     * replacing the drawer field.
     */
    public Drawer createSideMenu() {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        // Inflated without a parent; the drawer builder attaches it as the custom view.
        View menuView = layoutInflater.inflate(R.layout.custom_profile_side_menu,null);

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The drawer takes the full display width, e.g. 1080 px on a screen 1080 pixels wide.
        int width = size.x;

        DrawerBuilder builder = new DrawerBuilder();
        builder.withActivity(activity);
        builder.withDrawerWidthPx(width);
        builder.withTranslucentStatusBar(true);
        // No action bar toggle is attached to this drawer.
        builder.withActionBarDrawerToggle(false);
        builder.withDisplayBelowStatusBar(true);
        builder.withCustomView(menuView);
        builder.withOnDrawerListener(new Drawer.OnDrawerListener() {
            @Override
            public void onDrawerSlide(View view, float v) {
                // Refresh the header while the menu is being dragged open
                updateHeader(menuView,drawer);
            }

            @Override
            public void onDrawerOpened(View view) {

            }

            @Override
            public void onDrawerClosed(View view) {

            }
        });

        // Assigned before bindButtons so the close and logout dispatchers receive the built drawer
        // as their tag.
        drawer = builder.build();
        bindButtons(menuView,drawer);
        updateHeader(menuView,drawer);
        setupList(menuView);
        return drawer;

    }

    /**
     * Both buttons share this SideMenu as listener and the drawer as tag; onAction tells them
     * apart by view id.
     */
    private void bindButtons(View view,Drawer drawer) {
        view.findViewById(R.id.side_menu_close_img).setOnClickListener(new ClickDispatcher(this,drawer));
        view.findViewById(R.id.side_menu_logout_btn).setOnClickListener(new ClickDispatcher(this, drawer));
    }

    private void setupList(View view) {
        final ListView listView;
        final String[] titles;

        // On Profile, the list starts with Home and has no Profile entry; elsewhere it has no Home
        // entry and ends with Profile.
        listView = view.findViewById(R.id.side_menu_listview);
        if (activity instanceof Profile) {
              titles = new String[]{"Home", "Academics", "Previous Year Question Papers", "Forum","My Tags"};
        } else {
              titles = new String[]{"Academics", "Previous Year Question Papers", "Forum", "My Tags", "Profile"};
        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, R.layout.simple_text_layout, R.id.text1, titles);
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Titles are matched to codes by their text, so a title renamed in the arrays
                // above must also be renamed here; otherwise it falls to -1 and the tap does
                // nothing.
                String title = titles[position];
                int intTitle;
                switch (title) {
                    case "Home":
                        intTitle = 0;
                        break;
                    case "Academics":
                        intTitle = 1;
                        break;
                    case "Forum":
                        intTitle = 3;
                        break;
                    case "My Tags":
                        intTitle = 4;
                        break;
                    case "Leaderboard":
                        intTitle = 6;
                        break;
                    case "Previous Year Question Papers":
                        intTitle = 2;
                        break;
                    case "Profile":
                        intTitle = 5;
                        break;
                    default:
                        intTitle = -1;
                }
                // E.g. on Profile, position 0 is "Home" with code 0, so Home starts and Profile is
                // finished; elsewhere, position 4 is "Profile" with code 5.
                switch (intTitle) {
                    case 0:
                        Intent homePage = new Intent(activity, Home.class);
                        activity.startActivity(homePage);
                        // Only Profile is finished when going Home; from other hosts, the host
                        // stays on the back stack.
                        if(activity instanceof Profile) {
                            activity.finish();
                        }
                        break;
                    case 1:
                        // Academics, Forum and My Tags do nothing when the host is already that
                        // screen; Question Papers always starts a new one.
                        if(!(activity instanceof Academics)) {
                            Intent academicsPage = new Intent(activity, Academics.class);
                            activity.startActivity(academicsPage);
                        }
                        break;
                    case 2:
                        Intent qPapersPage = new Intent(activity, QuestionPapers.class);
                        activity.startActivity(qPapersPage);
                        break;
                    case 3:
                        if(!(activity instanceof Forum)) {
                            Intent intent = new Intent(activity, Forum.class);
                            activity.startActivity(intent);
                        }
                        break;
                    case 4:
                        if(!(activity instanceof MyNotes)) {
                            Intent intent = new Intent(activity, MyNotes.class);
                            activity.startActivity(intent);
                        }
                        break;
                    case 5:
                        // Opening Profile finishes the host, so going back from Profile does not
                        // return to it.
                        if(!(activity instanceof Profile)) {
                            Intent profilePage = new Intent(activity, Profile.class);
                            activity.startActivity(profilePage);
                            activity.finish();
                        }
                        break;
                }
            }
        });
    }

    /**
     * The param is the drawer set in bindButtons; for the close button a param of any other
     * type is ignored.
     */
    @Override
    public void onAction(View view, Object param) {
        int id = view.getId();
        switch (id) {
            case R.id.side_menu_close_img:
                if(param instanceof Drawer) {
                    Drawer drawer = (Drawer) param;
                    // Nothing happens if the drawer is already closed.
                    if(drawer.isDrawerOpen()) {
                        drawer.closeDrawer();
                    }
                }
                break;
            case R.id.side_menu_logout_btn:
                MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
                builder.content("Please wait");
                builder.progress(true, 0);
                builder.cancelable(false);
                builder.canceledOnTouchOutside(false);
                // The non-cancelable progress dialog blocks input until logout reports back.
                MaterialDialog loader = builder.show();

                AppDelegate app = ((AppDelegate) activity.getApplication());
                // The result is posted to the main looper, so the dialog and activity calls run on
                // the UI thread whichever thread reports it.
                app.logout(new BoolCallback() {
                    @Override
                    public void onResult(final boolean success) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (loader.isShowing()) {
                                    loader.dismiss();
                                }
                                if (success) {
                                    // On success, the saved "u", "p" and "lastPage" entries are
                                    // removed from the "App" preferences, and apply writes them in
                                    // the background. Then the session is cleared and Login
                                    // replaces the host.
                                    SharedPreferences preferences = activity.getSharedPreferences("App", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor edit = preferences.edit();
                                    edit.remove("u");
                                    edit.remove("p");
                                    edit.remove("lastPage");
                                    edit.apply();

                                    ((AppDelegate) activity.getApplication()).clearSession();
                                    Intent intent = new Intent(activity, Login.class);
                                    activity.startActivity(intent);
                                    activity.finish();

                                } else {
                                    // On failure the user stays logged in and sees an error
                                    // dialog; if showing it throws, e.g. because the activity is
                                    // gone, the exception is ignored.
                                    try {
                                        MaterialDialog.Builder errorBuilder = new MaterialDialog.Builder(activity);
                                        errorBuilder.content("Something wrong try again");
                                        errorBuilder.show();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        });


                    }
                });
                break;
        }
    }
}
