/*
 * Holds a list of Fans_Bean items; the list starts empty rather than null unless setItems replaces
 * it.
 */
package com.fendelix.inmama.model.usercenter.bean;

import java.util.ArrayList;

public class Fans_Bean_Result {
	private ArrayList<Fans_Bean> items = new ArrayList<Fans_Bean>();

	public ArrayList<Fans_Bean> getItems() {
		return items;
	}

	public void setItems(ArrayList<Fans_Bean> items) {
		this.items = items;
	}

}
