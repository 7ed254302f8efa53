package com.fendelix.inmama.view.actionbar;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;

import java.util.Random;

/**
 * A header background that shows the given images in turn, each fading in over the previous one
 * and slowly zooming and panning (the "Ken Burns" effect), animated with nineoldandroids.
 */
public class KenBurnsSupportView extends FrameLayout {
	private static final int SWAP_MILLIS = 10000;
	private static final int FADE_MILLIS = 500;
	private static final float MAX_SCALE = 1.5f;

	private final Handler mHandler = new Handler();
	private final Random mRandom = new Random();
	private final ImageView[] mImageViews = new ImageView[2];
	private int[] mResourceIds;
	private int mIndex = -1;
	private int mActive = 0;

	private Runnable mSwapImage = new Runnable() {
		@Override
		public void run() {
			mIndex = (mIndex + 1) % mResourceIds.length;
			mActive = 1 - mActive;
			ImageView next = mImageViews[mActive];
			// Resources.getDrawable also takes colour resources.
			next.setImageDrawable(getResources().getDrawable(mResourceIds[mIndex]));
			next.bringToFront();
			ObjectAnimator.ofFloat(next, "alpha", 0f, 1f).setDuration(FADE_MILLIS).start();
			float fromScale = 1 + mRandom.nextFloat() * (MAX_SCALE - 1), toScale = 1 + mRandom.nextFloat() * (MAX_SCALE - 1);
			ObjectAnimator.ofPropertyValuesHolder(next,
					PropertyValuesHolder.ofFloat("scaleX", fromScale, toScale),
					PropertyValuesHolder.ofFloat("scaleY", fromScale, toScale),
					PropertyValuesHolder.ofFloat("translationX", pan(fromScale, getWidth()), pan(toScale, getWidth())),
					PropertyValuesHolder.ofFloat("translationY", pan(fromScale, getHeight()), pan(toScale, getHeight())))
					.setDuration(SWAP_MILLIS + FADE_MILLIS).start();
			mHandler.postDelayed(this, SWAP_MILLIS);
		}
	};

	public KenBurnsSupportView(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int i = 0; i < mImageViews.length; i++) {
			mImageViews[i] = new ImageView(context);
			mImageViews[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
			addView(mImageViews[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	/** Starts showing these drawable or colour resources in turn, from the first. */
	public void setResourceIds(int... resourceIds) {
		mResourceIds = resourceIds;
		mIndex = -1;
		mHandler.removeCallbacks(mSwapImage);
		mSwapImage.run();
	}

	/** A random offset that keeps an image scaled by scale covering a side of this size. */
	private float pan(float scale, int size) {
		return (mRandom.nextFloat() - 0.5f) * (scale - 1) * size;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mHandler.removeCallbacks(mSwapImage);
	}
}
