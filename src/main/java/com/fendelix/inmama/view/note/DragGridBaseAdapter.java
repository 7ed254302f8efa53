package com.fendelix.inmama.view.note;

/**
 * Adapter side of {@link DragGridView}: moves an entry and hides the cell being dragged.
 */
public interface DragGridBaseAdapter {

	/** Moves the entry at oldPosition to newPosition, shifting the ones in between. */
	void reorderItems(int oldPosition, int newPosition);

	/** Draws the cell at hidePosition invisible; -1 hides none. */
	void setHideItem(int hidePosition);
}
