package com.fendelix.inmama.view;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * An ImageView that shows its image with rounded corners (a sixth of the shorter side).
 */
public class RoundedImageView extends RoundImageView {
	private RectF mRect = new RectF();

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void addShape(Path path, int width, int height) {
		float radius = Math.min(width, height) / 6f;
		mRect.set(0, 0, width, height);
		path.addRoundRect(mRect, radius, radius, Path.Direction.CW);
	}
}
