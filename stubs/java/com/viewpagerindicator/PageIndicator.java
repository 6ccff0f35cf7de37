/*
 * Stand-in for ViewPagerIndicator's PageIndicator (com.viewpagerindicator), which no registry
 * serves for an androidx ViewPager. Written from XmlFeedFragment's calls only.
 */
package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

/**
 * A view that follows the pages of a ViewPager.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    /** Follows the pager's pages, taking over its page change listener. */
    void setViewPager(ViewPager view);

    /** The listener hears the pager's page changes through the indicator. */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /** Redraws after the pager's adapter changed its page count. */
    void notifyDataSetChanged();
}
