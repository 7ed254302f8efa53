package com.fendelix.inmama.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image cut to the largest circle that fits the view.
 */
public class RoundImageView extends ImageView {
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path mPath = new Path();

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth(), height = getHeight();
		int layer = canvas.saveLayer(0, 0, width, height, null);
		super.onDraw(canvas);
		// Clears everything outside the shape.
		mPath.reset();
		addShape(mPath, width, height);
		mPath.setFillType(Path.FillType.INVERSE_WINDING);
		canvas.drawPath(mPath, mPaint);
		canvas.restoreToCount(layer);
	}

	protected void addShape(Path path, int width, int height) {
		path.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
	}
}
