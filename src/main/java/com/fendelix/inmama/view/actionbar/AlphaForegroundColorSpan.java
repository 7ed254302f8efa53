package com.fendelix.inmama.view.actionbar;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

/**
 * A text colour whose opacity can be changed (0..1), e.g. to fade a title in.
 */
public class AlphaForegroundColorSpan extends ForegroundColorSpan {

	private float mAlpha = 1f;

	public AlphaForegroundColorSpan(int color) {
		super(color);
	}

	public void setAlpha(float alpha) {
		mAlpha = alpha;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		int color = getForegroundColor();
		ds.setColor(Color.argb((int) (Color.alpha(color) * mAlpha), Color.red(color), Color.green(color), Color.blue(color)));
	}
}
