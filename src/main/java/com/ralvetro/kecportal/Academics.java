/*
 * Shows the signed-in profile's subjects as grids split across year pages, with year tabs above.
 * onCreate wires the back button, then createYearTabs adds tabs from the current year down to Year
 * 1. loadAcademicPages shows a progress dialog while the application object loads the academics,
 * builds one grid page per year in the same descending order and hands the pages to
 * setupViewPager. Because tabs and pages share that order, tab position i and page i name the same
 * year. Profiles whose role is not "user" get a single page with every subject and no tab strip.
 */
package com.ralvetro.kecportal;

import android.graphics.Point;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;

import com.google.android.material.tabs.TabLayout;
import com.ralvetro.kecportal.adapter.AcademicsAdapter;
import com.ralvetro.kecportal.adapter.ViewListPagerAdapter;
import com.ralvetro.kecportal.helper.AppDelegate;
import com.ralvetro.kecportal.helper.AppUtils;
import com.ralvetro.kecportal.helper.BoolCallback;
import com.ralvetro.kecportal.model.Subject;
import com.ralvetro.kecportal.model.UserProfile;
import com.ralvetro.kecportal.ui.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Academics extends AppCompatActivity implements View.OnClickListener {

    private void setupBackButton() {
        findViewById(R.id.academics_back_btn).setOnClickListener(this);
    }
    /**
     * For role "user" the tab count equals the year of study, so a year of 3 gives Year 3, Year 2,
     * Year 1. Any other role gets only Year 1. With no profile loaded it asks the application to
     * load one and adds no tabs.
     */
    private void createYearTabs() {
        UserProfile u = ((AppDelegate)getApplication()).getUser();
        if ( u == null) {
            ((AppDelegate) getApplication()).loadProfile((BoolCallback) null);
            return;
        }
        int curr_year = 1;
        if (u.getRole().equals("user"))
            curr_year = u.getYearOfStudy();
        TabLayout tabLayout = findViewById(R.id.academics_tab_layout);
        // Tabs run from the current year down to year 1
        if (curr_year >= 4) {
            TabLayout.Tab tab1 = tabLayout.newTab();
            tab1.setText("Year 4");
            tabLayout.addTab(tab1);
        }
        if (curr_year >= 3) {
            TabLayout.Tab tab2 = tabLayout.newTab();
            tab2.setText("Year 3");
            tabLayout.addTab(tab2);
        }
        if (curr_year >= 2) {
            TabLayout.Tab tab3 = tabLayout.newTab();
            tab3.setText("Year 2");
            tabLayout.addTab(tab3);
        }
        if (curr_year >= 1) {
            TabLayout.Tab tab4 = tabLayout.newTab();
            tab4.setText("Year 1");
            tabLayout.addTab(tab4);
        }
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    }
    /**
     * The adapter shows the given page views in list order. The two listeners keep tab and page
     * selection in step in both directions. They are added only for role "user", since other roles
     * have a single page and the strip is hidden.
     */
    void setupViewPager(List<View> pages) {
        ViewPager viewPager = findViewById(R.id.academics_view_pager);
        // A limit of 4 keeps up to four pages on each side alive, so the grids for every year stay
        // built while swiping.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(new ViewListPagerAdapter(this, pages));
        TabLayout tabLayout = findViewById(R.id.academics_tab_layout);
        if (((AppDelegate)getApplication()).getUser().getRole().equals("user")) {
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        }
        else
            tabLayout.setVisibility(View.GONE);
    }


    @Override
    public void onClick(View v) {
        // When the back button is clicked, we close the activity
        if (v.getId() == R.id.academics_back_btn) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_academics);

        setupBackButton();

        createYearTabs();
        loadAcademicPages();
    }

    void loadAcademicPages() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.progress(true, 100);
        builder.content("Please wait. Fetching data...");
        MaterialDialog loadingDialog = builder.show();
        ((AppDelegate)getApplication()).loadAcademics(result -> {
            if (loadingDialog !=null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            runOnUiThread(() -> {
                AppDelegate app = (AppDelegate)getApplication();
                List<View> pages = new ArrayList<>();
                List<Subject> subjects = new ArrayList<>();

                Point screenSize = new Point();
                AppUtils.getScreenSize(this, screenSize);

                UserProfile u = ((AppDelegate)getApplication()).getUser();
                boolean isUser = u.getRole().equals("user");
                // Years count down from the year of study to 1 to match the tab order; non-users
                // run the loop once, with year 1.
                for (int year = isUser ? u.getYearOfStudy() : 1; year > 0; year--) {
                    subjects.clear();
                    View v = getLayoutInflater().inflate(R.layout.academics_recycler_view, null);
                    EmptyRecyclerView recyclerView = v.findViewById(R.id.academics_recycler_view);
                    recyclerView.setEmptyView(v.findViewById(R.id.empty));

                    int w = screenSize.x;
                    int itemWidth = AppUtils.dpToPx(this, 150), margin = AppUtils.dpToPx(this, 8);
                    // Column count is the usable width divided by a 150dp cell, rounded down. If
                    // 150dp is 450px and 8dp is 24px, a 1080px screen gives (1080 - 48) / 450 = 2
                    // columns.
                    recyclerView.setLayoutManager(new GridLayoutManager(this, (w - margin * 2) / itemWidth));

                    for (Map.Entry<String, Subject> subject : app.getAcademics().entrySet()) {
                        if (isUser) {
                            // A subject's year is held as a string, so the loop year is turned
                            // into text before comparing.
                            if (subject.getValue().getYear().equals(Integer.toString(year)))
                                subjects.add(subject.getValue());
                        }
                        else {
                            subjects.add(subject.getValue());
                        }
                    }
                    recyclerView.setAdapter(null);
                    // The adapter gets a copy because subjects is cleared and refilled for the
                    // next year; sharing it would leave every page with the same list.
                    recyclerView.setAdapter(new AcademicsAdapter(this, new ArrayList<>(subjects), new UnitClickListener(this)));
                    pages.add(v);
                }
                setupViewPager(pages);
            });
        });
    }

}
