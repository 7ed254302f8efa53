// Stand-in for the ZrcListView library (zrc.widget, not served by any registry): the load-more
// footer.
package zrc.widget;

public interface Footable {
	/** On while load-more is armed: reaching the footer loads the next batch. */
	void setLoading(boolean loading);
}
