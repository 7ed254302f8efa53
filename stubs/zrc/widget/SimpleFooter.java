// Stand-in for the ZrcListView library (zrc.widget, not served by any registry): a footer that
// shows "loading" behind a coloured dot while load-more is on, and takes no room otherwise.
package zrc.widget;

import android.content.Context;

public class SimpleFooter extends SimpleHeader implements Footable {

	public SimpleFooter(Context context) {
		super(context);
	}

	@Override
	public void setLoading(boolean loading) {
		setText(loading ? "正在加载…" : "");
		// TextView skips a new layout when the line height stays, but the room taken changes.
		requestLayout();
	}
}
