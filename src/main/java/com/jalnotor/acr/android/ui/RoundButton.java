/*
 * Draws a filled circular button with a drop shadow and scales it with a Rebound spring on touch,
 * growing on press and returning on release. init sets the paint and attaches the listener to a
 * new spring, and onDraw paints the circle. hide and show slide the button down and back by
 * animating its translation.
 */
package com.jalnotor.acr.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.jalnotor.acr.android.R;
import com.facebook.rebound.BaseSpringSystem;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;

public class RoundButton extends FrameLayout {


	private class RoundSpringListener extends SimpleSpringListener {
		@Override
		public void onSpringUpdate(Spring spring) {
			// Maps spring values 0..1 to scale 1..1.1, so the press target 0.75 gives a scale of
			// 1.075.
			float mappedValue = (float) SpringUtil.mapValueFromRangeToRange(spring.getCurrentValue(), 0, 1, 1, 1.1);
			setScaleX(mappedValue);
			setScaleY(mappedValue);
		}
	}

	private static final int ANIMATION_DURATION = 200;
	private Paint mButtonPaint;
	private boolean mIsHidden = false;

	public RoundButton(Context context) {
		super(context);
		init(context.getResources().getColor(R.color.accentColor));
	}

	public RoundButton(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		init(context.getResources().getColor(R.color.accentColor));
	}

	public void setFabColor(int fabColor) {
		init(fabColor);
	}

	/**
	 * Field initializers run before the constructor body, so springSystem and springListener
	 * already exist when the constructors call init.
	 */
	private final BaseSpringSystem springSystem = SpringSystem.create();
	private final RoundSpringListener springListener = new RoundSpringListener();
	private Spring scaleSpring;

	/**
	 * Each call creates a new spring and paint, so setFabColor also replaces the spring that
	 * onTouchEvent drives.
	 */
	public void init(int fabColor) {
		scaleSpring = springSystem.createSpring();

		setWillNotDraw(false);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null); //this is required when using shadow context settings

		//set color of the button background
		mButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mButtonPaint.setColor(fabColor);
		mButtonPaint.setStyle(Paint.Style.FILL);

		//Set shadow
		mButtonPaint.setShadowLayer(10.0f, 0.0f, 3.5f, Color.argb(100, 0, 0, 0));

		scaleSpring.addListener(springListener);

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		setClickable(true);

		// The circle is centred in the view with radius width / 2.6; for example, a 104 px wide
		// view gets a 40 px radius.
		if (mButtonPaint != null) {
			//draw button background
			canvas.drawCircle(getWidth() / 2, getHeight() / 2, (float) (getWidth() / 2.6), mButtonPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Release or cancel sends the spring back to 0, which is scale 1, and a press targets
		// 0.75. Other actions, such as moves, leave the target unchanged.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			scaleSpring.setEndValue(0);
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			scaleSpring.setEndValue(0.75);
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Slides the button down by 300 px over 200 ms. The view stays visible, and mIsHidden changes
	 * at once, before the animation ends.
	 */
	public void hide() {
		mIsHidden = true;
		this
				.animate()
				.setDuration(ANIMATION_DURATION)
				.translationY(300);
	}

	/**
	 * Makes a GONE button visible before sliding it back to its resting position.
	 */
	public void show() {
		if (getVisibility() == GONE) {
			setVisibility(VISIBLE);
		}

		mIsHidden = false;
		this
				.animate()
				.setDuration(ANIMATION_DURATION)
				.translationY(0);
	}

	public void showWithScale() {
		show();

		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.show_fab);
		startAnimation(anim);
	}

	public boolean isHidden() {
		return mIsHidden;
	}

}
