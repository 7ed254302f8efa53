// Stand-in for the ZrcListView library (zrc.widget, not served by any registry): a header that
// shows the refresh state as text behind a coloured dot, and takes no room at rest.
package zrc.widget;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.widget.TextView;

public class SimpleHeader extends TextView implements Headable {

	public SimpleHeader(Context context) {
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
	public void setState(int state, String msg) {
		switch (state) {
		case STATE_PULL:
			setText("下拉刷新");
			break;
		case STATE_RELEASE:
			setText("松开刷新");
			break;
		case STATE_LOADING:
			setText("正在刷新…");
			break;
		case STATE_SUCCESS:
			setText(msg == null || msg.length() == 0 ? "刷新成功" : msg);
			break;
		case STATE_FAIL:
			setText(msg == null || msg.length() == 0 ? "刷新失败" : msg);
			break;
		default:
			setText("");
		}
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
