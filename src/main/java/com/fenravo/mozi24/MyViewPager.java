/*
 * A ViewPager with only the two-argument constructor, the one layout inflation calls with the XML
 * attributes.
 */
package com.fenravo.mozi24;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The movie pager, inflated from activity_screen_slide.
 */
public class MyViewPager extends ViewPager {

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
