/*
 * Shows a horizontally scrolling strip with one tab per ViewPager page, each tab's text taken from
 * the adapter's page title. setCustomTabView, if used, must be called before setViewPager, because
 * tabs are built only there; indicator colours may be set at any time. Pager scroll events feed
 * the TabStrip's position and offset, which its onDraw uses to slide a bar between neighbouring
 * tabs, while the scroll view keeps the moving point near its middle.
 */
package com.solvalor.plyr.mp3.black.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrolling row of tabs, one per ViewPager page title. A tap on a tab selects its page, and
 * the indicator under the selected tab follows the pager.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * 0 means no custom layout was given, so setViewPager makes plain centred TextViews.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private final TabStrip tabStrip;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip stretch to the full width when the tabs together are narrower than the
        // view.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setSelectedIndicatorColors(int... colors) {
        // Colours are used by page index in turn: with two colours, pages 0, 2 and 4 get the first
        // and pages 1 and 3 the second.
        tabStrip.colors = colors;
        tabStrip.invalidate();
    }

    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    /**
     * Each call clears and rebuilds every tab and adds one more page-change listener to the pager.
     */
    public void setViewPager(final ViewPager viewPager) {
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab;
            TextView title;
            if (tabViewLayoutId != 0) {
                tab = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                // The custom layout must contain a TextView with the id given to setCustomTabView,
                // since its text is set right below.
                title = (TextView) tab.findViewById(tabViewTextViewId);
            } else {
                title = new TextView(getContext());
                title.setGravity(Gravity.CENTER);
                tab = title;
            }
            title.setText(adapter.getPageTitle(i));
            final int page = i;
            tab.setOnClickListener(v -> viewPager.setCurrentItem(page));
            // Marks only the tab of the current page as selected, so a selector in the tab layout
            // can style it.
            tab.setSelected(i == viewPager.getCurrentItem());
            tabStrip.addView(tab);
        }
        // Lets the indicator draw under the current tab before any scroll event arrives.
        tabStrip.position = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                tabStrip.position = position;
                tabStrip.offset = positionOffset;
                tabStrip.invalidate();
                // The scroll below centres the point the indicator has reached: a tab at left 200
                // and width 100, offset 0.5 and a view 600 wide give scrollTo(200 + 50 - 250) = 0.
                View tab = tabStrip.getChildAt(position);
                // getChildAt returns null for a position past the last tab.
                if (tab != null)
                    scrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth())
                            - (getWidth() - tab.getWidth()) / 2, 0);
            }

            @Override
            public void onPageSelected(int position) {
                // Only the selected state moves here; the indicator follows onPageScrolled
                // instead.
                for (int i = 0; i < tabStrip.getChildCount(); i++)
                    tabStrip.getChildAt(i).setSelected(i == position);
            }
        });
    }

    /** Holds the tabs and draws the indicator under the selected one. */
    private static final class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final int thickness;
        int[] colors = {Color.WHITE};
        int position;
        float offset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; without this the indicator would never be
            // drawn.
            setWillNotDraw(false);
            // 3 dp in pixels, for example 6 px at a density of 2.
            thickness = (int) (3 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View tab = getChildAt(position);
            if (tab == null) return;
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(position + 1);
            // Slides both edges toward the next tab: with the tab at [0, 100], the next one at
            // [100, 300] and offset 0.25, the bar spans [25, 150].
            if (offset > 0f && next != null) {
                left += offset * (next.getLeft() - left);
                right += offset * (next.getRight() - right);
            }
            paint.setColor(colors[position % colors.length]);
            // The bar lies along the bottom edge of the strip, thickness pixels high.
            canvas.drawRect(left, getHeight() - thickness, right, getHeight(), paint);
        }
    }
}
