/*
 * Draws a bitmap dial turned to an angle and lets the user rotate it by dragging inside a circle
 * about its centre, exposing the angle as a scale of roughly 0 to 1. onTouchEvent turns touch
 * points into angles with calculateAngle and stores them in mAngle, which onDraw applies as the
 * canvas rotation. Every change, from a drag or from setAngle, reaches the OnChangeListener with a
 * flag telling whether the user caused it.
 */
package com.valnera.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import zddz.smarttravel.R;

public class CCTScaleButton extends View{
	/**
	 * 0.5 is the angle setScale(0) produces, so the dial starts at the low end.
	 */
	private float mAngle = 0.5f;
	private boolean mDown = false;
	private int mRotateSource; // 切换旋转源图片
	private Bitmap mRotateBitmap; // 图片
	private float mSide;
	private Paint mPaint;
	/**
	 * Compared with each new touch angle to catch a jump across the seam below the centre; the -1
	 * is replaced on the first press inside the circle.
	 */
	private double mLastAngle = -1;
	
	public CCTScaleButton(Context context) {
		this(context, null);
	}
	public CCTScaleButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public CCTScaleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,R.styleable.CustomView, defStyle, 0);
		try {
			mRotateSource = a.getResourceId(R.styleable.CustomView_rotate_bitmap, R.drawable.scale_rotate);
		} finally {
			a.recycle();
		}
		mRotateBitmap = BitmapFactory.decodeResource(getResources(), mRotateSource);
		mSide = mRotateBitmap.getWidth();
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure specs are ignored, so the view is always a square as wide as the bitmap.
		setMeasuredDimension((int) mSide,(int) mSide);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 对当前画布进行保存
		canvas.save();
		// 旋转画布
		canvas.rotate(mAngle, mSide / 2, mSide / 2);
		// Source and destination are the same rect, so the bitmap is drawn unscaled at the
		// top-left and turned about the square's centre.
		Rect rect = new Rect(0, 0, mRotateBitmap.getWidth(), mRotateBitmap.getHeight());
		// 画图片
		canvas.drawBitmap(mRotateBitmap, rect, rect, mPaint);
		// 对当前画布进行恢复
		canvas.restore();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		if(this.isEnabled()){
			final float x = event.getX();
			final float y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A press outside the circle leaves mDown false, so that gesture sends no start or
				// stop event.
				if (checkXY(x, y)) {
					mDown = true;
					mLastAngle = calculateAngle(x, y);
					mAngle = calculateAngle(x, y);
					mListener.onStartTrackingTouch(this);
					invalidate();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (checkXY(x, y)) {
					final double thisAngle = calculateAngle(x, y);
					double diff = thisAngle - mLastAngle;
					// A drop of 270 or more means the finger crossed the seam from the high side,
					// e.g. 350 to 5 gives -345, so the dial pins at 359.5 instead of wrapping;
					// while it stays pinned, onChanged is not sent again.
					if (diff <= -270) {
						diff = 359.5f;
						if (mLastAngle != diff)
							mListener.onChanged(this, true);
					} else if (diff >= 270) {
						diff = 0.5f;
						if (mLastAngle != diff)
							mListener.onChanged(this, true);
					} else {
						diff = thisAngle;
						mListener.onChanged(this, true);
					}
					mLastAngle = diff;
					mAngle = (float) mLastAngle;
					invalidate();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (mDown) {
					mDown = false;
					mListener.onStopTrackingTouch(this);
				}
				break;
			}
		}
		// Returning true keeps the rest of the gesture coming to this view, even when it is
		// disabled.
		return true;
	}

	/**
	 * True only inside a circle of radius (mSide - 10) / 2 about the centre, e.g. 45 for a
	 * 100-pixel bitmap.
	 */
	private boolean checkXY(float x, float y) {
		// 计算半径
		float dx = x - mSide / 2;
		float dy = y - mSide / 2;
		float dis = dx * dx + dy * dy;
		if (dis < ((mSide - 10) * (mSide - 10)) / 4) {
			return true;
		}
		return false;
	}

	/**
	 * Gives degrees in [0, 360), clockwise on screen from straight below the centre: below 0, left
	 * 90, above 180, right 270.
	 */
	private float calculateAngle(float x, float y) {
		// 计算旋转角度
		float dx = x - mSide / 2;
		float dy = y - mSide / 2;
		// 用反正切函数求弧度，然后换算为角度
		if (dy < 0) {
			return (float) (270 + (Math.atan2(dy, dx) / Math.PI) * 180);
		} else if (dy > 0) {
			if (dx > 0) {
				return (float) (270 + (Math.atan2(dy, dx) / Math.PI) * 180);
			} else {
				return (float) (-90 + Math.atan2(dy, dx) / Math.PI * 180);
			}
		} else {
			if (dx < 0) {
				return 90;
			} else {
				return 270;
			}
		}
	}
	/**
	 * @return 缩放比例
	 */
	public float getScale() {
		// Divides by 359 to mirror setScale, which maps 0..1 onto 0.5..359.5.
		return mAngle / 359;
	}
	public void setScale(float scale) {
		if(scale>=0&&scale<=1){
			setAngle(scale * 359 + 0.5f);
		}
	}
	public void setAngle(double angle) {
		if(mAngle != (float) angle){
			mAngle =  (float) angle;
			mListener.onChanged(this, false);
			invalidate();
		}
	}
	public double getAngle(){
		return mAngle;
	}
	/**
	 * A no-op default lets the touch and setter paths call the listener without a null check.
	 */
	private OnChangeListener mListener = new OnChangeListener() {
		@Override
		public void onStopTrackingTouch(CCTScaleButton scaleButton) {}
		@Override
		public void onStartTrackingTouch(CCTScaleButton scaleButton) {}
		@Override
		public void onChanged(CCTScaleButton scaleButton,boolean fromuser) {}
	};
	public void setOnChangeListener(OnChangeListener onChangeListener){
		mListener = onChangeListener;
	}
	public interface OnChangeListener {
		void onChanged(CCTScaleButton scaleButton, boolean fromuser);
		void onStartTrackingTouch(CCTScaleButton scaleButton);
		void onStopTrackingTouch(CCTScaleButton scaleButton);
	}
}
