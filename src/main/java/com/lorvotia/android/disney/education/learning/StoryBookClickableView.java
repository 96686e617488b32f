/*
 * A plain View with the three standard constructors, so it can be created in code or inflated from
 * a layout; it adds no behaviour of its own.
 */
package com.lorvotia.android.disney.education.learning;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class StoryBookClickableView extends View {

	public StoryBookClickableView(Context context) {
		super(context);
	}

	public StoryBookClickableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StoryBookClickableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
}
