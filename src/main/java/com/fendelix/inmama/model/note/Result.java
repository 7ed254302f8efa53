/*
 * Wraps a list of CoterieTalks; getItems hands out the stored list itself, so callers' changes
 * show in it.
 */
package com.fendelix.inmama.model.note;

import java.util.ArrayList;

public class Result {
	private ArrayList<CoterieTalks> items = new ArrayList<CoterieTalks>();

	public ArrayList<CoterieTalks> getItems() {
		return items;
	}

	public void setItems(ArrayList<CoterieTalks> items) {
		this.items = items;
	}
}
