package com.ralvetro.kecportal;

import android.graphics.Point;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import c.a.a.f;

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
    private void createYearTabs() {
        UserProfile u = ((AppDelegate)getApplication()).getUser();
        if ( u == null) {
            ((AppDelegate) getApplication()).loadProfile((BoolCallback) null);
            return;
        }
        int curr_year = 1;
        if (u.getRole().equals("user"))
            curr_year = u.getYearOfStudy();
        TabLayout tabLayout = (TabLayout) findViewById(R.id.academics_tab_layout);
        // Tabs run from the current year down to year 1
        if (curr_year >= 4) {
            TabLayout.g tab1 = tabLayout.b();
            tab1.b("Year 4");
            tabLayout.a(tab1);
        }
        if (curr_year >= 3) {
            TabLayout.g tab2 = tabLayout.b();
            tab2.b("Year 3");
            tabLayout.a(tab2);
        }
        if (curr_year >= 2) {
            TabLayout.g tab3 = tabLayout.b();
            tab3.b("Year 2");
            tabLayout.a(tab3);
        }
        if (curr_year >= 1) {
            TabLayout.g tab4 = tabLayout.b();
            tab4.b("Year 1");
            tabLayout.a(tab4);
        }
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    }
    void setupViewPager(List<View> pages) {
        ViewPager viewPager = (ViewPager) findViewById(R.id.academics_view_pager);
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(new ViewListPagerAdapter(this, pages));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.academics_tab_layout);
        if (((AppDelegate)getApplication()).getUser().getRole().equals("user")) {
            viewPager.a(new TabLayout.h(tabLayout));
            tabLayout.a(new TabLayout.d_2() {
                @Override
                public void a(TabLayout.g tab) {

                }

                @Override
                public void b(TabLayout.g tab) {
                    viewPager.setCurrentItem(tab.c());
                }

                @Override
                public void c(TabLayout.g tab) {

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
        f.e builder = new f.e(this);
        builder.a(true, 100);
        builder.a("Please wait. Fetching data...");
        f loadingDialog = builder.c();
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
                for (int year = isUser ? u.getYearOfStudy() : 1; year > 0; year--) {
                    subjects.clear();
                    View v = getLayoutInflater().inflate(R.layout.academics_recycler_view, null);
                    EmptyRecyclerView recyclerView = (EmptyRecyclerView) v.findViewById(R.id.academics_recycler_view);
                    recyclerView.setEmptyView(v.findViewById(R.id.empty));

                    int w = screenSize.x;
                    int itemWidth = AppUtils.dpToPx(this, 150), margin = AppUtils.dpToPx(this, 8);
                    recyclerView.setLayoutManager(new GridLayoutManager(this, (w - margin * 2) / itemWidth));

                    for (Map.Entry<String, Subject> subject : app.getAcademics().entrySet()) {
                        if (isUser) {
                            if (subject.getValue().getYear().equals(Integer.toString(year)))
                                subjects.add(subject.getValue());
                        }
                        else {
                            subjects.add(subject.getValue());
                        }
                    }
                    recyclerView.setAdapter(null);
                    recyclerView.setAdapter(new AcademicsAdapter(this, new ArrayList<>(subjects), new ItemClickListener(this)));
                    pages.add(v);
                }
                setupViewPager(pages);
            });
        });
    }

}
