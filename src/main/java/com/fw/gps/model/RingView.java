/*
 * Draws a translucent filled circle with a darker outline, centred in the view. onDraw reads the
 * radius field on every draw, so callers set it and then resize or invalidate the view.
 */
package com.fw.gps.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The zone ring: a circle of radius pixels drawn at the view's centre, its stroke inside the view.
 */
public class RingView extends View {
	/**
	 * In pixels. onDraw caps it at half the view's smaller side, so a view smaller than twice the
	 * radius shrinks the ring instead of clipping it.
	 */
	public double radius;
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RingView(Context context) {
		super(context);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.argb(60, 33, 150, 243));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(3);
		strokePaint.setColor(Color.rgb(21, 101, 192));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The stroke is centred on the circle, so half its width is kept inside the view's edges.
		float r = (float) Math.min(radius, Math.min(cx, cy))
				- strokePaint.getStrokeWidth() / 2;
		// The fill is drawn first and the 3 px stroke on top, so the outline stays fully visible
		// over the translucent fill.
		canvas.drawCircle(cx, cy, r, fillPaint);
		canvas.drawCircle(cx, cy, r, strokePaint);
	}
}
