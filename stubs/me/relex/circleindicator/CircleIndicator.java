// Stand-in for the CircleIndicator widget (me.relex.circleindicator.CircleIndicator): one dot per page of a
// ViewPager's adapter, the current page's dot selected (and drawn opaque), following page changes.
package me.relex.circleindicator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class CircleIndicator extends LinearLayout {
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            select(position);
        }
    };
    private ViewPager viewPager;

    /**
     * No styling attributes are read, so each dot is a plain white circle switched by alpha, with
     * none of the library's size, drawable or animator settings.
     */
    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        removeAllViews();
        int pages = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        int size = Math.round(6 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < pages; i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(Color.WHITE);
            View view = new View(getContext());
            view.setBackground(dot);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(view, params);
        }
        pager.addOnPageChangeListener(pageListener);
        select(pager.getCurrentItem());
    }

    private void select(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
            getChildAt(i).setAlpha(i == position ? 1f : 0.5f);
        }
    }
}
