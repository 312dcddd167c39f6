package com.raltetix.libs.components;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The loading indicator of the app's screens.
 */
public class ProgressBar extends android.widget.ProgressBar {

	public ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
