package com.fendelix.inmama.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image with rounded corners (a sixth of the shorter side).
 */
public class RoundedImageView extends ImageView {
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path mPath = new Path();
	private RectF mRect = new RectF();

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth(), height = getHeight();
		float radius = Math.min(width, height) / 6f;
		int layer = canvas.saveLayer(0, 0, width, height, null);
		super.onDraw(canvas);
		// Clears the corners outside the rounded rectangle.
		mRect.set(0, 0, width, height);
		mPath.reset();
		mPath.addRoundRect(mRect, radius, radius, Path.Direction.CW);
		mPath.setFillType(Path.FillType.INVERSE_WINDING);
		canvas.drawPath(mPath, mPaint);
		canvas.restoreToCount(layer);
	}
}
