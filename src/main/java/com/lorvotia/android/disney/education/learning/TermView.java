/*
 * Draws a term number in white at the centre of the view, with a filled circle in the term's
 * colour behind it only while the view is selected. onSizeChanged sizes the circle, so it must run
 * before the first onDraw.
 */
package com.lorvotia.android.disney.education.learning;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class TermView extends View {
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int radius = 25;
	private int color;
	private int num;
	private Paint.FontMetrics mFontMetrics;
	
	private boolean selected;
	private RectF oval;

	public TermView(Context context, int color, int num) {
		super(context);
		
		mPaint.setTextSize(30);
		mPaint.setTextAlign(Paint.Align.CENTER);

		this.color = color;
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		mFontMetrics = mPaint.getFontMetrics();
		this.num = num;
	}
	
	@Override
	public boolean isSelected() {
		return selected;
	}
	
	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
		invalidate();
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int width = this.getWidth();
		int height = this.getHeight();
		// With width 100 and height 80, the radius is 25 and the centre is (50, 40), giving an
		// oval from (25, 15) to (75, 65); cy uses integer division of the height.
		radius = width / 4;
		float cx = width / 2.0f;
		float cy = height / 2;
		oval = new RectF(cx -radius, cy -radius, cx + radius, cy + radius);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (selected) {
			mPaint.setColor(color);
			canvas.drawArc(oval, 0, 360, true, mPaint);
		}
		
		mPaint.setColor(Color.WHITE);
		
		float x = oval.centerX();
		// Ascent is negative and descent positive, so subtracting half their sum moves the
		// baseline down until the text's middle sits on the circle's centre.
		float y = oval.centerY() - ((mFontMetrics.ascent + mFontMetrics.descent) / 2);
		
		canvas.drawText("" + num, x, y, mPaint);
	}
}
