/*
 * Pages through a fixed list of ready-made views in a ViewPager. Each view is added to the
 * container when its page is created and removed when the page is destroyed. The view itself is
 * the page's key object, so isViewFromObject compares by identity. Page titles are empty, and the
 * context argument is not kept.
 */
package com.ralvetro.kecportal.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class ViewListPagerAdapter extends PagerAdapter{

    private List<View> views;

    public ViewListPagerAdapter(Context context, List<View> views) {
        this.views = views;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        // A null list gives no pages.
        return views != null ? views.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }
}
