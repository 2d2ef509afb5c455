/*
 * Pages are built on demand. Page p shows the month that lies p months after mFirstMonth, which is
 * the current month 100 years back, so the middle page is the current month. Every page is a fresh
 * set of views that reads the shared highlight list when it is built and the listener fields when
 * it is tapped. onPageSelected compares each newly selected page with mCurrentPage to decide
 * whether the forward or the previous listener fires.
 */
package com.ralvetro.kecportal.materialcalendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralvetro.kecportal.materialcalendarview.exceptions.OutOfDateRangeException;
import com.ralvetro.kecportal.materialcalendarview.listeners.OnCalendarPageChangeListener;
import com.ralvetro.kecportal.materialcalendarview.listeners.OnDayClickListener;
import com.ralvetro.kecportal.materialcalendarview.listeners.OnMonthClickListener;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/* The app's calendar widget: month pages in a ViewPager, each with a month title, weekday names and a
   grid of days. */
public class CalendarView extends LinearLayout {

    /**
     * The number of years reachable on each side of the current month.
     */
    private static final int YEARS = 100;
    /**
     * 2401 pages: 1200 months back, the current month, and 1200 months forward.
     */
    private static final int PAGES = 2 * YEARS * 12 + 1;
    /**
     * Height of every row, in dp.
     */
    private static final int ROW_DP = 40;
    /**
     * Fill colour of the oval drawn behind highlighted days.
     */
    private static final int ACCENT = 0xFF3F51B5;

    public ViewPager viewPager;

    /**
     * Day 1 at midnight, so every month worked out from it also starts on day 1 at midnight.
     */
    private final Calendar mFirstMonth;
    private List<Calendar> mHighlightedDays = new ArrayList<>();
    private OnDayClickListener mOnDayClickListener;
    private OnMonthClickListener mOnMonthClickListener;
    private OnCalendarPageChangeListener mOnPreviousPageChangeListener;
    private OnCalendarPageChangeListener mOnForwardPageChangeListener;
    /**
     * Starts at 1200, the current month, and is kept up to date in onPageSelected.
     */
    private int mCurrentPage = PAGES / 2;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        mFirstMonth = firstOfMonth(Calendar.getInstance());
        mFirstMonth.add(Calendar.YEAR, -YEARS);

        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        viewPager.setAdapter(new MonthPagerAdapter());
        // Set before the listener is added, so no forward or previous callback fires at startup.
        viewPager.setCurrentItem(mCurrentPage);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Compared before mCurrentPage is updated. A jump across several pages fires the
                // listener once, and selecting the same page again fires nothing.
                if (position > mCurrentPage && mOnForwardPageChangeListener != null)
                    mOnForwardPageChangeListener.onChange();
                else if (position < mCurrentPage && mOnPreviousPageChangeListener != null)
                    mOnPreviousPageChangeListener.onChange();
                mCurrentPage = position;
            }
        });
        /* 1 title row + 1 weekday row + 6 week rows */
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, dp(ROW_DP * 8)));
    }

    public void setDate(Date date) throws OutOfDateRangeException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // For example, with the current month November and a date in February of the next year:
        // mFirstMonth is November 100 years back, so (101 * 12) + 1 - 10 gives page 1203, three
        // pages after the middle one.
        int page = (calendar.get(Calendar.YEAR) - mFirstMonth.get(Calendar.YEAR)) * 12
                + calendar.get(Calendar.MONTH) - mFirstMonth.get(Calendar.MONTH);
        // The valid pages are 0 to 2400, i.e. up to 100 years back or forward.
        if (page < 0 || page >= PAGES)
            throw new OutOfDateRangeException("Date is out of the calendar's range");
        // Goes through onPageSelected, so the forward or previous listener fires when the page
        // changes.
        viewPager.setCurrentItem(page);
    }

    public void setHighlightedDays(List<Calendar> highlightedDays) {
        // Kept by reference, and null means nothing is highlighted. Pages already built keep their
        // old marks until the adapter of viewPager is notified of a change.
        mHighlightedDays = highlightedDays;
    }

    public void setOnDayClickListener(OnDayClickListener listener) {
        mOnDayClickListener = listener;
    }

    public void setOnMonthClickListener(OnMonthClickListener listener) {
        mOnMonthClickListener = listener;
    }

    public void setOnPreviousPageChangeListener(OnCalendarPageChangeListener listener) {
        mOnPreviousPageChangeListener = listener;
    }

    public void setOnForwardPageChangeListener(OnCalendarPageChangeListener listener) {
        mOnForwardPageChangeListener = listener;
    }

    public Calendar getCurrentPageDate() {
        // The first day of the shown month, at midnight.
        return monthOf(viewPager.getCurrentItem());
    }

    private Calendar monthOf(int page) {
        // Cloned so that mFirstMonth itself never moves.
        Calendar month = (Calendar) mFirstMonth.clone();
        month.add(Calendar.MONTH, page);
        return month;
    }

    private static Calendar firstOfMonth(Calendar calendar) {
        Calendar first = (Calendar) calendar.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.set(Calendar.HOUR_OF_DAY, 0);
        first.set(Calendar.MINUTE, 0);
        first.set(Calendar.SECOND, 0);
        first.set(Calendar.MILLISECOND, 0);
        return first;
    }

    private boolean isHighlighted(Calendar day) {
        if (mHighlightedDays == null)
            return false;
        for (Calendar c : mHighlightedDays) {
            // Only the year, month and day fields are compared, so the time of day is ignored.
            if (c.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                    && c.get(Calendar.MONTH) == day.get(Calendar.MONTH)
                    && c.get(Calendar.DAY_OF_MONTH) == day.get(Calendar.DAY_OF_MONTH))
                return true;
        }
        return false;
    }

    private int dp(int value) {
        // The same dp-to-pixel rounding as AppUtils.dpToPx.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView cell(String text) {
        TextView cell = new TextView(getContext());
        cell.setText(text);
        cell.setGravity(Gravity.CENTER);
        // Zero width with weight 1 makes the cells of a row share its width equally.
        cell.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return cell;
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dp(ROW_DP)));
        return row;
    }

    private View buildPage(int page) {
        Calendar month = monthOf(page);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(VERTICAL);
        layout.setTag(page);

        LinearLayout header = row();
        TextView previous = cell("\u2039");
        previous.setOnClickListener(v -> viewPager.setCurrentItem(page - 1));
        TextView title = cell(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime()));
        // Weight 5 against 1 for each arrow gives the title 5/7 of the header.
        title.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 5));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(18);
        title.setOnClickListener(v -> {
            if (mOnMonthClickListener != null)
                mOnMonthClickListener.onClick();
        });
        TextView next = cell("\u203A");
        next.setOnClickListener(v -> viewPager.setCurrentItem(page + 1));
        header.addView(previous);
        header.addView(title);
        header.addView(next);
        layout.addView(header);

        int firstDayOfWeek = month.getFirstDayOfWeek();
        String[] weekdays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        LinearLayout names = row();
        for (int i = 0; i < 7; i++) {
            // getShortWeekdays holds the names at indexes 1 to 7, Sunday first. With Monday as the
            // first day of the week (2), i = 0 gives index 2 for Monday and i = 6 gives (7 % 7) +
            // 1 = 1 for Sunday.
            TextView name = cell(weekdays[(firstDayOfWeek - 1 + i) % 7 + 1]);
            name.setTextColor(Color.GRAY);
            names.addView(name);
        }
        layout.addView(names);

        // The number of blank cells before day 1. A month that starts on a Wednesday (4), in a
        // week starting on Monday (2), gives (4 - 2 + 7) % 7 = 2.
        int offset = (month.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Six rows of seven cells give 42 slots, enough for the largest offset of 6 plus 31 days;
        // unused slots stay blank.
        for (int week = 0; week < 6; week++) {
            LinearLayout weekRow = row();
            for (int i = 0; i < 7; i++) {
                int dayOfMonth = week * 7 + i - offset + 1;
                if (dayOfMonth < 1 || dayOfMonth > days) {
                    weekRow.addView(cell(""));
                    continue;
                }
                // Each cell gets its own Calendar, so the click lambdas do not share one.
                Calendar day = (Calendar) month.clone();
                day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                TextView dayCell = cell(String.valueOf(dayOfMonth));
                if (isHighlighted(day)) {
                    GradientDrawable mark = new GradientDrawable();
                    mark.setShape(GradientDrawable.OVAL);
                    mark.setColor(ACCENT);
                    dayCell.setBackground(mark);
                    dayCell.setTextColor(Color.WHITE);
                    dayCell.setTypeface(Typeface.DEFAULT_BOLD);
                }
                dayCell.setOnClickListener(v -> {
                    if (mOnDayClickListener != null)
                        mOnDayClickListener.onDayClick(new EventDay((Calendar) day.clone()));
                });
                weekRow.addView(dayCell);
            }
            layout.addView(weekRow);
        }
        return layout;
    }

    private class MonthPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return PAGES;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Built fresh each time, since destroyed pages are removed and never reused.
            View page = buildPage(position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /* pages are rebuilt on notifyDataSetChanged, so new highlighted days show */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
