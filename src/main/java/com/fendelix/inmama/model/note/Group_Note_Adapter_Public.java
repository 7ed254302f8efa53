/*
 * Shows a single thread of CoterieTalks: position 0 uses a header layout with the talk image and
 * title, and every later position uses a reply layout with avatar, title, relative time, content,
 * reply and like counters, group name and an image. getItemViewType and getViewTypeCount tell the
 * ListView there are two layouts, so a recycled view is only offered to a row of the same type and
 * the holder cast in getView matches. The caller's list is held by reference, not copied, so its
 * changes show on the next redraw. The adapter also acts as a click listener that opens a cached
 * image file.
 */
package com.fendelix.inmama.model.note;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendelix.inmama.R;
import com.fendelix.inmama.util.StringValues;
import com.fendelix.inmama.util.image.ImageLoader;
import com.fendelix.inmama.view.RoundedImageView;

import java.util.List;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

public class Group_Note_Adapter_Public extends BaseAdapter implements View.OnClickListener{


	private Context context;

	/**
	 * Same list object the caller passed in; getCount and both setValues methods read it directly.
	 */
	private List<CoterieTalks> list;

	private LayoutInflater inflater = null;

	private ImageLoader loader;

	/**
	 * While true, setImageView loads nothing, leaving recycled image views with their previous
	 * picture.
	 */
	private boolean mBusy = false;

	// 楼主
	public static final int VALUE_LOUZHU = 0;
	// 回贴
	public static final int VALUE_REPLY = 1;
	// 共计类型数量
	public static final int VALUE_NUMBER = 2;
	
	private PrettyTime pt_zh;

	public void setFlagBusy(boolean busy) {
		mBusy = busy;
	}

	public Group_Note_Adapter_Public(Context context, List<CoterieTalks> list) {

		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
		loader = new ImageLoader(context);
		// Chinese-locale formatter for the relative creation time shown in reply rows.
		pt_zh = new PrettyTime(new Locale("zh"));
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	public int getItemViewType(int position) {
		// Only position 0 is the header; position 5, for example, returns VALUE_REPLY.
		switch (position) {
		// 楼主本人
		case 0:
			return VALUE_LOUZHU;
			// 回复楼主
		default:
			return VALUE_REPLY;
		}
	}

	public int getViewTypeCount() {

		return VALUE_NUMBER;

	}

	@Override
	public Object getItem(int position) {
		
		// Returns null for every position, so no CoterieTalks can be reached through getItem.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		int type = getItemViewType(position);

		// A non-null convertView comes from the same view type, so its tag already holds the
		// matching holder class.
		if (convertView != null) {

			switch (type) {

			case VALUE_LOUZHU:

				// 楼主的
				ChildViewHolder_LouZhu holder_1 = (ChildViewHolder_LouZhu) convertView
						.getTag();
				setValuesForLouZhu(position, holder_1);
				break;
			case VALUE_REPLY:

				// 通用的
				ChildViewHolder_Reply holder_2 = (ChildViewHolder_Reply) convertView
						.getTag();
				setValuesForReply(position, holder_2);

				break;
			}

		} else {

			switch (type) {

			case VALUE_LOUZHU:

				// 楼主自身view
				ChildViewHolder_LouZhu holder_1 = new ChildViewHolder_LouZhu();
				convertView = inflater.inflate(
						R.layout.fragment_note_adapter_1, null);
				holder_1.img = (ImageView) convertView
						.findViewById(R.id.fragment_note_adapter_img);
				holder_1.Name = (TextView) convertView
						.findViewById(R.id.fragment_note_adapter_text_buk);
				setValuesForLouZhu(position, holder_1);
				// Tagged after filling so the next recycle of this view finds its holder.
				convertView.setTag(holder_1);
				break;

			case VALUE_REPLY:

				// 回复用户
				ChildViewHolder_Reply holder_2 = new ChildViewHolder_Reply();
				convertView = inflater.inflate(
						R.layout.fragment_note_adapter_2, null);
				holder_2.Name = (TextView) convertView
						.findViewById(R.id.fragment_note_adapter_layout2_title);
				holder_2.Icon = (RoundedImageView) convertView
						.findViewById(R.id.fragment_note_adapter_layout2_icon);
				holder_2.img = (ImageView) convertView
						.findViewById(R.id.fragment_note_adapter_layout2_img);
				holder_2.Reply = (TextView) convertView
						.findViewById(R.id.fragment_note_adapter_layout2_content);
				holder_2.Time = (TextView) convertView
						.findViewById(R.id.fragment_note_adapter_layout2_content_time_3);
				holder_2.replyNumber = (TextView) convertView
						.findViewById(R.id.fragment_note_adapter_layout2_content_logo2_reply);
				holder_2.replyCount = (RelativeLayout) convertView
						.findViewById(R.id.fragment_note_adapter_layout2_content_layout1);
				holder_2.likeCount = (RelativeLayout) convertView
						.findViewById(R.id.fragment_note_adapter_layout2_content_layout);
				holder_2.like = (TextView) convertView
						.findViewById(R.id.fragment_note_adapter_layout2_content_text1);
				holder_2.from = (TextView) convertView
						.findViewById(R.id.fragment_note_adapter_layout2_content_layout_From);
				setValuesForReply(position, holder_2);
				convertView.setTag(holder_2);
				break;
			}
		}

		return convertView;
	}

	// 设置楼主view的值
	private void setValuesForLouZhu(int position, ChildViewHolder_LouZhu holder) {
		// Any exception, such as an index past the end, is swallowed and leaves the header
		// unchanged.
		try {
			setImageView(StringValues.valueOf(list.get(position).getTalkImgUrl()), holder.img);
			holder.Name.setText(StringValues.valueOf(list.get(position).getTalkTitle()));
		} catch (Exception ex) {

		}
	}

	// 设置回复view的值
	private void setValuesForReply(int position,
			ChildViewHolder_Reply holder) {
		// All steps share one try, so an exception stops at that field and every later field keeps
		// the values of a recycled row.
		try {
			setImageView(StringValues.valueOf(list.get(position).getTalkerImageUrl()), holder.Icon);
			holder.Name.setText(StringValues.valueOf(list.get(position).getTalkTitle()));
			
			// PrettyTime's output with every space removed.
			String time = pt_zh.format(list.get(position).getCreateTime());
			holder.Time.setText(time.replace(" ", ""));
			holder.Reply.setText(StringValues.valueOf(list.get(position).getTalkContent()));
			holder.replyNumber.setText(StringValues.valueOf(list.get(position).getReplyCount()));
			// The reply block is hidden only when the text is exactly "0"; both branches set
			// visibility because the row may be recycled from one in the other state.
			if("0".equals(StringValues.valueOf(list.get(position).getReplyCount()))){
				holder.replyCount.setVisibility(View.GONE);
			}else{
				holder.replyCount.setVisibility(View.VISIBLE);
			}
			holder.like.setText(StringValues.valueOf(list.get(position).getFavTimes()));
			if("0".equals(StringValues.valueOf(list.get(position).getFavTimes()))){
				holder.likeCount.setVisibility(View.GONE);
			}else{
				holder.likeCount.setVisibility(View.VISIBLE);
			}
			holder.from.setText(StringValues.valueOf(list.get(position).getCoterieName()));
			setImageView(StringValues.valueOf(list.get(position).getTalkImgUrl()), holder.img);
			
		} catch (Exception ex) {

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
	 * Holder for the header layout; only its image and title are filled.
	 */
	class ChildViewHolder_LouZhu {
		public ImageView img;
		public TextView Name;
	}

	/**
	 * Holder for the reply layout; the two RelativeLayouts are the counter blocks that
	 * setValuesForReply hides at zero.
	 */
	class ChildViewHolder_Reply {
		public TextView Name;
		public RoundedImageView Icon;
		public TextView Reply;
		public TextView Time;
		public TextView replyNumber;
		public TextView like;
		public TextView from;
		public RelativeLayout likeCount;
		public RelativeLayout replyCount;
		public ImageView img;
	}

	// Opens the cached copy of the tagged image URL in an external viewer
	@Override
	public void onClick(View v) {
		// Expects the clicked view's tag to be a URL String; any other tag type throws
		// ClassCastException.
		String url = (String)v.getTag();
		String localpath=loader.fileCache.getSavePath(url);
		Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://"+localpath), "image/*");
        context.startActivity(intent);
		
	}
}
