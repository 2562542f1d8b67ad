/*
 * Draws a ring of rounded bars around the centre that fade step by step and, while running, turns
 * the ring one bar further every 100 ms as a spinning loader. start queues the first frame and
 * sets run; each onDraw advances tCount and queues the next frame only while run is true, so stop
 * ends the loop after at most one more frame.
 */
package com.valnera.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import zddz.smarttravel.R;

/**
 * 环状旋转Loading进度条
 */
public class ProgressView extends View {

	private Paint paint;
	private int mCount;
	private float mDegrees;
	private int tCount = 0;
	private boolean run = false;
	private int mRadius ;
	private RectF rectF;
	public ProgressView(Context context) {
		this(context, null);
	}
	public ProgressView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public ProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ProgressView);
		try {
			mRadius = a.getDimensionPixelOffset(R.styleable.ProgressView_pv_radius, 60);
			mCount = a.getInteger(R.styleable.ProgressView_pv_count, 8);
		} finally {
			a.recycle();
		}
		// Integer division: the default 8 bars gives 45 degrees each.
		mDegrees = 360/mCount;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		// With the default radius 60 this is a bar from x 51 to 69 and y 5 to 45, straight above
		// the centre.
		rectF = new RectF(mRadius-9, 5, mRadius+9, mRadius-15);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(mRadius*2, mRadius*2);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.rotate(tCount * mDegrees, mRadius, mRadius);
		for (int i = 0; i < mCount; i++) {
			// The first bar is opaque and each next one 20 lower, so with 8 bars the last has
			// alpha 115.
			paint.setAlpha(255 - i * 20);
			canvas.drawRoundRect(rectF, 10f, 10f, paint);
			canvas.rotate(mDegrees, mRadius, mRadius);
		}
		tCount++;
		if (tCount == mCount) {
			tCount = 0;
		}
		if (run) {
			postInvalidateDelayed(100);
		}
	}

	public void start() {
		if (!run) {
			postInvalidateDelayed(100);
			run = true;
		}
	}

	public void stop() {
		run = false;
	}

	public void setColor(int color) {
		paint.setColor(color);
	}
}
