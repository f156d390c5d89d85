package com.fenravo.mozi24;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image of the list rows, inflated from the layouts.
 */
public class CustomImageView extends ImageView {

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
