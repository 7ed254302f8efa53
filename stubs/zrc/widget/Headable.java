// Stand-in for the ZrcListView library (zrc.widget, not served by any registry): what a
// pull-to-refresh header shows.
package zrc.widget;

public interface Headable {
	int STATE_REST = 0, STATE_PULL = 1, STATE_RELEASE = 2, STATE_LOADING = 3, STATE_SUCCESS = 4,
			STATE_FAIL = 5;

	/** msg, when not empty, replaces the text of a success or fail state. */
	void setState(int state, String msg);
}
