/*
 * Lays out a four-column drag grid by flattening two caller lists of map items, canMoveList and
 * canAddList, into one list. changeGroupSortArray gives each non-empty section a title cell, three
 * filler cells and invisible padding, so titles and items start on fresh rows of four. Each map's
 * "targetId" picks the cell kind in getView; any map whose id is not one of the reserved ones
 * holds a Coteries under "target". changePosition moves a map between the two caller lists and
 * rebuilds the grid, while reorderItems and setHideItem serve dragging.
 */
package com.fendelix.inmama.model.note;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendelix.inmama.R;
import com.fendelix.inmama.model.manger.Coteries;
import com.fendelix.inmama.util.DensityUtil;
import com.fendelix.inmama.util.image.ImageLoader;
import com.fendelix.inmama.view.note.DragGridBaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Group_Note_Manager_Adapter extends BaseAdapter implements DragGridBaseAdapter {
	/**
	 * Flattened cells shown by the grid, rebuilt from the two source lists by
	 * changeGroupSortArray.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> canMoveList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> canAddList = new ArrayList<Map<String, Object>>();
	private Context context;
	/**
	 * -1 hides no cell; any other value makes that inflated cell invisible in getView.
	 */
	private int mHidePosition = -1;
	private ImageLoader loader;
	private int width = 0;
	/**
	 * While true, setImageView loads nothing, so icons stay unset until the cell is drawn again.
	 */
	private boolean mBusy = false;

	public Group_Note_Manager_Adapter(Context context, List<Map<String, Object>> canMoveList, List<Map<String, Object>> canAddList, int width) {
		this.context = context;
		// Kept by reference: changePosition and changeGroupSortArray change these caller lists and
		// their maps.
		this.canMoveList = canMoveList;
		this.canAddList = canAddList;
		loader = new ImageLoader(context, 30);
		this.width = width;
		changeGroupSortArray(canMoveList, canAddList);
	}

	public void setFlagBusy(boolean busy) {
		this.mBusy = busy;
	}

	public List<Map<String, Object>> getAllList() {
		return list;
	};

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (list.get(position).get("targetId").equals("canMove") || list.get(position).get("targetId").equals("canAdd")) {
			TextView tv = new TextView(context);
			tv.setGravity(Gravity.CENTER);
			tv.setHeight(DensityUtil.dp2px(context, 40));
			tv.setText(list.get(position).get("name").toString());
			tv.setTextSize(16);
			tv.setTextColor(context.getResources().getColor(R.color.black585d63));
			tv.setBackgroundColor(context.getResources().getColor(android.R.color.white));
			tv.setTag("unable");
			return tv;
		} else if (list.get(position).get("targetId").equals("oneEmpty")) {
			TextView tv = new TextView(context);
			tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			tv.setText("(单击增删)");
			tv.setTextSize(14);
			tv.setHeight(DensityUtil.dp2px(context, 40));
			tv.setTextColor(context.getResources().getColor(R.color.grey8a9199));
			tv.setBackgroundColor(context.getResources().getColor(android.R.color.white));
			tv.setTag("unable");
			return tv;
		} else if (list.get(position).get("targetId").equals("empty")) {
			TextView tv = new TextView(context);
			tv.setGravity(Gravity.CENTER);
			tv.setHeight(DensityUtil.dp2px(context, 40));
			tv.setTextColor(context.getResources().getColor(android.R.color.black));
			tv.setBackgroundColor(context.getResources().getColor(android.R.color.white));
			tv.setTag("unable");
			return tv;
		} else {

			view = LayoutInflater.from(context).inflate(R.layout.group_note_manager_item_view, null);
			ImageView mImageView = (ImageView) view.findViewById(R.id.content_group_list_item_icon_one);
			TextView mTextView = (TextView) view.findViewById(R.id.content_group_list_item_text_one);
			if (list.get(position).get("name").equals("已关注")) {
				view.setTag("canable");
			} else {
				view.setTag("unable");
			}
			// Padding cells stay invisible but keep their grid slot.
			if (list.get(position).get("targetId").equals("AddEmpty")) {
				view.setVisibility(View.INVISIBLE);
			} else {
				Coteries coteries = (Coteries) list.get(position).get("target");
				String url = coteries.getImageUrl();
				if (url != null && url.length() > 0) {
					// Asks for a variant of the image: "a.jpg" becomes "a_0.jpg", and every ".jpg"
					// in the URL is replaced.
					url = url.replace(".jpg", "_0.jpg");
					setImageView(url, mImageView);
				}
				mTextView.setText(coteries.getCoterieName());
			}
			if (position == mHidePosition) {
				view.setVisibility(View.INVISIBLE);
			}
		}
		return view;
	}

	@Override
	public void reorderItems(int oldPosition, int newPosition) {
		Map<String, Object> temp = list.get(oldPosition);
		if (oldPosition < newPosition) {
			for (int i = oldPosition; i < newPosition; i++) {
				Collections.swap(list, i, i + 1);
			}
		} else if (oldPosition > newPosition) {
			for (int i = oldPosition; i > newPosition; i--) {
				Collections.swap(list, i, i - 1);
			}
		}
		list.set(newPosition, temp);
	}

	@Override
	public void setHideItem(int hidePosition) {
		this.mHidePosition = hidePosition;
		// Redraws at once so the hidden cell disappears or reappears.
		notifyDataSetChanged();
	}

	void setImageView(String url, View imageView) {
		if (!mBusy) {
			try {
				loader.DisplayImage(url, (ImageView) imageView, false);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A null or empty source list adds no section. For example, 5 followed items give 1 title, 3
	 * fillers, 5 items and 3 padding cells, which is 12 cells in three rows of four.
	 */
	public void changeGroupSortArray(List<Map<String, Object>> canMoveList, List<Map<String, Object>> canAddList) {
		list.clear();
		if (canMoveList != null && canMoveList.size() != 0) {
			Map<String, Object> maps = new HashMap<String, Object>();
			maps.put("name", "已关注");
			maps.put("targetId", "canMove");
			list.add(maps);
			// 空出一行
			for (int j = 0; j < 3; j++) {
				Map<String, Object> maps1 = new HashMap<String, Object>();
				maps1.put("name", "已关注");
				if (j == 0) {
					maps1.put("targetId", "oneEmpty");
				} else {
					maps1.put("targetId", "empty");
				}
				list.add(maps1);
			}

			for (int i = 0; i < canMoveList.size(); i++) {
				// Writes the section label into the caller's maps, overriding any name set by
				// changePosition.
				canMoveList.get(i).put("name", "已关注");
			}
			list.addAll(canMoveList);
			int cc = canMoveList.size();
			// Pads the item count up to a multiple of four: 8 items need no padding, and 6 need
			// two cells.
			while (cc % 4 != 0) {
				Map<String, Object> maps1 = new HashMap<String, Object>();
				maps1.put("name", "已关注");
				maps1.put("targetId", "AddEmpty");
				list.add(maps1);
				cc++;
			}

		}

		if (canAddList != null && canAddList.size() != 0) {
			Map<String, Object> maps = new HashMap<String, Object>();
			maps.put("name", "未关注");
			maps.put("targetId", "canAdd");
			list.add(maps);
			for (int j = 0; j < 3; j++) {
				Map<String, Object> maps1 = new HashMap<String, Object>();
				maps1.put("name", "未关注");
				if (j == 0) {
					maps1.put("targetId", "oneEmpty");
				} else {
					maps1.put("targetId", "empty");
				}
				list.add(maps1);
			}

			for (int i = 0; i < canAddList.size(); i++) {
				canAddList.get(i).put("name", "未关注");
			}
			list.addAll(canAddList);
			int zz = canAddList.size();
			while (zz % 4 != 0) {
				Map<String, Object> maps1 = new HashMap<String, Object>();
				// These padding cells also carry "已关注", so getView tags them "canable" like the
				// first section's cells.
				maps1.put("name", "已关注");
				maps1.put("targetId", "AddEmpty");
				list.add(maps1);
				zz++;
			}
		}

		this.notifyDataSetChanged();
	}

	public void changePosition(boolean isMoveTop, String targetId) {
		// true moves the first map with this targetId from canMoveList to canAddList, and false
		// does the reverse. With no match the lists stay the same, but the grid is still rebuilt.
		if (isMoveTop) {
			for (int i = 0; i < canMoveList.size(); i++) {
				Map<String, Object> moveMap = canMoveList.get(i);
				if (moveMap.get("targetId").equals(targetId)) {
					moveMap.put("name", "已关注");
					canAddList.add(moveMap);
					// The break ends the loop right after removal, before the shifted indices are
					// reached.
					canMoveList.remove(i);
					break;
				}
			}
		} else {
			for (int i = 0; i < canAddList.size(); i++) {
				Map<String, Object> moveMap = canAddList.get(i);
				if (moveMap.get("targetId").equals(targetId)) {
					moveMap.put("name", "未关注");
					canMoveList.add(moveMap);
					canAddList.remove(i);
					break;
				}
			}
		}
		changeGroupSortArray(canMoveList, canAddList);
	}
}
