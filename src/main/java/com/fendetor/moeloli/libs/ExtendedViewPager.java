package com.fendetor.moeloli.libs;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of PhotoActivity. Before a drag turns the page, ViewPager asks the view under it
 * whether it can scroll that way: a zoomed TouchImageView that can still pan says so, and pans.
 */
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
