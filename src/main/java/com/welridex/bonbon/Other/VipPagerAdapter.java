/*
 * Gives a ViewPager one centred TextView page per entry of the vip_benefits string array. Each
 * page is built on demand and removed when the pager lets it go.
 */
package com.welridex.bonbon.Other;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welridex.bonbon.R;

/**
 * Pages of the VIP dialog: one centered text per VIP benefit.
 */
public class VipPagerAdapter extends PagerAdapter {

    private Context context;
    private String[] benefits;

    public VipPagerAdapter(Context context) {
        this.context = context;
        this.benefits = context.getResources().getStringArray(R.array.vip_benefits);
    }

    @Override
    public int getCount() {
        // The page count follows the array, so adding a benefit string adds a page with no code
        // change.
        return benefits.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This identity check works because instantiateItem returns the page view itself as its
        // key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView page = new TextView(context);
        page.setText(benefits[position]);
        page.setGravity(Gravity.CENTER);
        // The one-argument setTextSize uses scaled pixels, so 18 follows the user's font size
        // setting.
        page.setTextSize(18);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
