/*
 * Backs a list where each row is a strip of up to four group tiles, each showing a name and a
 * thumbnail and opening that group's content list when tapped. The constructor and
 * notifyDataSetChanged both rebuild the displayed list as a fresh copy of
 * GroupManagerUtil.getCompareList(source), so rows index into that copy rather than into the
 * caller's list. getView maps a row position to four consecutive list indexes and passes each to
 * changeValue, which fills or hides one tile. setFlagBusy lets the caller pause image loading, and
 * clickListener reads the Coteries stored in each tile's tag.
 */
package com.fendelix.inmama.model.note;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendelix.inmama.R;
import com.fendelix.inmama.model.content.Group_Info_Content_List_Activity;
import com.fendelix.inmama.model.manger.Coteries;
import com.fendelix.inmama.util.image.ImageLoader;
import com.fendelix.inmama.util.note.GroupManagerUtil;

import java.util.ArrayList;
import java.util.List;

public class Content_Group_Adapter extends BaseAdapter {

	/**
	 * Display copy that every index in getView and changeValue refers to; the shown code replaces
	 * it wholesale and never edits it in place.
	 */
	private List<Coteries> list;

	// the caller's list, refilled by the caller (on the main thread) before notifyDataSetChanged;
	// rows show a copy taken on each notify
	private List<Coteries> source;

	private Context context;

	private LayoutInflater inflater = null;

	private ImageLoader loader;

	/**
	 * When true, setImageView skips loading, so tiles keep whatever image a recycled view already
	 * had until a redraw happens with the flag cleared.
	 */
	private boolean mBusy = false;

	GroupManagerUtil groupManagerUtil;
	
	public void setFlagBusy(boolean busy) {
		mBusy = busy;
	}

	public Content_Group_Adapter(Context context, List<Coteries> list) {
		this.context = context;
		groupManagerUtil = new GroupManagerUtil(context);
		// Rows index into the cached-first order of the caller's list.
		this.source = list;
		this.list = new ArrayList<Coteries>(groupManagerUtil.getCompareList(list));
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loader = new ImageLoader(context, 30);
	}

	@Override
	public void notifyDataSetChanged() {
		// The copy is taken before the super call so observers that respond by calling getCount
		// see the new size.
		list = new ArrayList<Coteries>(groupManagerUtil.getCompareList(source));
		super.notifyDataSetChanged();
	}

	// Each row shows up to four groups
	@Override
	public int getCount() {
		// Ceiling division: 9 groups give 9 / 4 + 1 = 3 rows, 8 give exactly 2, and an empty list
		// gives 0.
		return list == null ? 0
				: list.size() % 4 == 0 ? list.size() / 4 : list.size() / 4 + 1;
	}

	View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
		}
	};

	public Object getItem(int position) {
		// Returns the boxed row index, not a Coteries, since a row holds up to four groups.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ChildViewHolder holder = null;

		// A recycled row already carries its ChildViewHolder as the tag set below, so the twelve
		// lookups are skipped.
		if (convertView != null) {

			holder = (ChildViewHolder) convertView.getTag();

		} else {

			holder = new ChildViewHolder();
			convertView = inflater.inflate(
					R.layout.content_group_listview_item_new, null);

			holder.name_one = (TextView) convertView.findViewById(R.id.content_group_list_item_text_one);

			holder.icon_one = (ImageView) convertView.findViewById(R.id.content_group_list_item_icon_one);

			holder.view_one = (RelativeLayout) convertView.findViewById(R.id.content_group_list_item_layout_one);

			holder.name_two = (TextView) convertView.findViewById(R.id.content_group_list_item_text_two);

			holder.icon_two = (ImageView) convertView.findViewById(R.id.content_group_list_item_icon_two);

			holder.view_two = (RelativeLayout) convertView.findViewById(R.id.content_group_list_item_layout_two);

			holder.name_three = (TextView) convertView.findViewById(R.id.content_group_list_item_text_three);

			holder.icon_three = (ImageView) convertView.findViewById(R.id.content_group_list_item_icon_three);

			holder.view_three = (RelativeLayout) convertView.findViewById(R.id.content_group_list_item_layout_three);

			holder.name_four = (TextView) convertView.findViewById(R.id.content_group_list_item_text_four);

			holder.icon_four = (ImageView) convertView.findViewById(R.id.content_group_list_item_icon_four);

			holder.view_four = (RelativeLayout) convertView.findViewById(R.id.content_group_list_item_layout_four);
		}

		// Row 2 covers list indexes 8 to 11; indexes past the end are passed with isVisible false
		// so their tile is hidden instead of showing a recycled row's data. Any exception while
		// filling is swallowed and leaves the remaining tiles as they were.
		try {

			for (int i = position * 4; i < (position + 1) * 4; i++) {

				if (i < list.size()) {
					changeValue(i, i - position * 4, holder, true);

				} else {
					changeValue(i, i - position * 4, holder, false);

				}
			}

		} catch (Exception e) {
		}
		
		// The tag is set on both paths so the view keeps its holder for the next recycle.
		convertView.setTag(holder);
		
		return convertView;
	}

	/**
	 * i is the index into list, slot is the tile position 0 to 3 within the row, and isVisible is
	 * false only when i is past the end.
	 */
	void changeValue(int i, int slot, ChildViewHolder holder,
			boolean isVisible) {
		String url = "";
		// The guard keeps the URL empty for out-of-range indexes, which only ever reach slots 1 to
		// 3.
		if (i < this.list.size()) {
			url = this.list.get(i).getImageUrl();
			// Every ".jpg" becomes "_0.jpg", e.g. "a/b.jpg" becomes "a/b_0.jpg"; null and empty
			// URLs pass through unchanged.
			if (url != null && url.length() > 0)
				url = url.replace(".jpg", "_0.jpg");
		}
		switch (slot) {
		// Slot 0 is never hidden: getCount rounds up, so each row's first index is always within
		// the list.
		case 0:
			holder.name_one.setText(list.get(i).getCoterieName());
			setImageView(url, holder.icon_one);
			holder.view_one.setTag(list.get(i));
			// Storing the Coteries in the tile's tag is how the shared clickListener knows which
			// group was tapped.
			holder.view_one.setOnClickListener(clickListener);
			break;

		case 1:
			if (!isVisible) {
				holder.view_two.setVisibility(View.INVISIBLE);
				break;
			} else {
				holder.view_two.setVisibility(View.VISIBLE);
				holder.name_two.setText(list.get(i).getCoterieName());
				setImageView(url, holder.icon_two);
				
				holder.view_two.setTag(list.get(i));
				holder.view_two.setOnClickListener(clickListener);
			}
			break;

		case 2:
			if (!isVisible) {
				holder.view_three.setVisibility(View.INVISIBLE);
				break;
			} else {
				holder.view_three.setVisibility(View.VISIBLE);
				holder.name_three.setText(list.get(i).getCoterieName());
				setImageView(url, holder.icon_three);
				
				holder.view_three.setTag(list.get(i));
				holder.view_three.setOnClickListener(clickListener);
			}
			break;

		case 3:
			if (!isVisible) {
				holder.view_four.setVisibility(View.INVISIBLE);
				break;
			} else {
				holder.view_four.setVisibility(View.VISIBLE);
				holder.name_four.setText(list.get(i).getCoterieName());
				setImageView(url, holder.icon_four);
				
				holder.view_four.setTag(list.get(i));
				holder.view_four.setOnClickListener(clickListener);
			}
			break;
		}
	}

	void setImageView(String url, View view) {
		if (!mBusy) {
			try {
				loader.DisplayImage(url, (ImageView) view, false);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Caches the text, image and container views of the four tiles so findViewById runs once per
	 * inflated row.
	 */
	class ChildViewHolder {
		public TextView name_one;
		public ImageView icon_one;
		public RelativeLayout view_one;

		public TextView name_two;
		public ImageView icon_two;
		public RelativeLayout view_two;

		public TextView name_three;
		public ImageView icon_three;
		public RelativeLayout view_three;

		public TextView name_four;
		public ImageView icon_four;
		public RelativeLayout view_four;
	}

	/**
	 * Shared by every tile; it does nothing when the tag is missing or the group id is 0.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Coteries ITEM = (Coteries) v.getTag();

			if (ITEM != null && ITEM.getCoterieId() != 0) {

				Intent intent = new Intent(context,
						Group_Info_Content_List_Activity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// putExtra takes the Coteries object directly, so Coteries must be Serializable or
				// Parcelable for this to compile.
				intent.putExtra("coteries", ITEM);
				context.startActivity(intent);

			}
		}
	};
}
