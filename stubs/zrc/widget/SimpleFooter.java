// Stand-in for the ZrcListView library (zrc.widget, not served by any registry): a footer that
// shows "loading" behind a coloured dot while load-more is on, and takes no room otherwise.
package zrc.widget;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.widget.TextView;

public class SimpleFooter extends TextView implements Footable {

	public SimpleFooter(Context context) {
		super(context);
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		setCompoundDrawablePadding(pad);
		setGravity(Gravity.CENTER);
	}

	public void setCircleColor(int color) {
		ShapeDrawable circle = new ShapeDrawable(new OvalShape());
		circle.setIntrinsicWidth((int) getTextSize());
		circle.setIntrinsicHeight((int) getTextSize());
		circle.getPaint().setColor(color);
		setCompoundDrawablesWithIntrinsicBounds(circle, null, null, null);
	}

	@Override
	public void setLoading(boolean loading) {
		setText(loading ? "正在加载…" : "");
		// TextView skips a new layout when the line height stays, but the room taken changes.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (length() == 0) {
			setMeasuredDimension(getMeasuredWidth(), 0);
		}
	}
}
