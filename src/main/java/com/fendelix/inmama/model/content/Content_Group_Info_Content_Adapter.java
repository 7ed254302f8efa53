/*
 * Feeds a list of talk posts to a ListView, with the opening post at position 0 and a reply at
 * every later position, each kind with its own row layout. getView inflates a row or reuses a
 * recycled one, keeps its child views in a holder stored as the row tag, fills it from the Talk at
 * that position, and tags the avatar with the position. This adapter is the click listener for
 * every avatar and image: an avatar opens the talker's profile screen, and an image opens its
 * cached local file in an external viewer. While the busy flag is set, rows get their text but no
 * image is requested.
 */
package com.fendelix.inmama.model.content;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendelix.inmama.MyApplication;
import com.fendelix.inmama.R;
import com.fendelix.inmama.model.usercenter.Other_Info_Activity;
import com.fendelix.inmama.util.EmptyViewUtil;
import com.fendelix.inmama.util.StringValues;
import com.fendelix.inmama.util.image.ImageLoader;
import com.fendelix.inmama.view.RoundedImageView;

import java.util.List;

public class Content_Group_Info_Content_Adapter extends BaseAdapter implements View.OnClickListener{
	public final static int VALUE_LOUZHU = 0;
	public final static int VALUE_REPLY = 1;
	/**
	 * Count of row kinds reported to the ListView; it must match the number of values
	 * getItemViewType can return, or recycled rows could carry the wrong holder type.
	 */
	public final static int VALUE_NUMBER =2;
	private ImageLoader loader;
	private Context context;
	private List<Talk> list;
	private LayoutInflater inflater=null;
	public Content_Group_Info_Content_Adapter(Context context,
			List<Talk> list) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
		// One loader per adapter; its file cache is also read in onClick to find where an image
		// was saved.
		loader= new ImageLoader(context);
	}
	/**
	 * When true, setImageView does nothing, so a row bound during that time keeps whatever image
	 * its recycled ImageView already showed.
	 */
	private boolean mBusy = false;
	  public void setFlagBusy (boolean flag) {
	        this.mBusy = flag;
	    }
	@Override
	public int getCount() {
		// A null list gives zero rows rather than an exception.
		return list != null ? list.size() : 0;
	}
	
	@Override
	public int getItemViewType(int position) {
		int type = 0;
		// Only position 0 is the opening post; for example, position 3 falls to the default and
		// gets VALUE_REPLY.
		switch (position) {
		case 0:
			type = VALUE_LOUZHU;
			break;

		default:
			type = VALUE_REPLY;
			break;
		}
		return type;
	}
	
	@Override
	public int getViewTypeCount() {
		return VALUE_NUMBER;
	}

	@Override
	public Object getItem(int position) {
		// Rows are read through list.get(position) directly, so nothing here uses getItem.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChildViewHolder_Reply holder_reply=null;
		ChildViewHolder_LouZhu holder_LouZhu = null;
		
		int type = getItemViewType(position);
		// The ListView only passes back a row of the same view type, so the tag cast below matches
		// the holder that row was built with.
		if (convertView != null) {
			switch (type) {
			case VALUE_LOUZHU:
				// On reuse, the empty-reply tip is always hidden; it can only show on a freshly
				// inflated opening-post row.
				convertView.findViewById(R.id.llEmpty).setVisibility(
						View.GONE);
				holder_LouZhu = (ChildViewHolder_LouZhu) convertView.getTag();
				setValuesForLouZhu(position, holder_LouZhu);
				break;
			case VALUE_REPLY:
				holder_reply = (ChildViewHolder_Reply) convertView.getTag();
				setValuesForReply(position, holder_reply);
				break;
			}
	
		} else {
			switch (type) {
			case VALUE_LOUZHU:
				holder_LouZhu = new ChildViewHolder_LouZhu();
				convertView = inflater.inflate(
						R.layout.content_group_info_content_listview_item_louzhu, null);
				
				holder_LouZhu.Icon = (RoundedImageView) convertView.findViewById(R.id.group_info_content_listview_item_icon_louzhu);
				
				
				holder_LouZhu.Date = (TextView) convertView
						.findViewById(R.id.content_group_info_content_listview_item_reply_time_louzhu);
				holder_LouZhu.Name = (TextView) convertView
						.findViewById(R.id.group_info_content_listview_item_icon_title_nickname_louzhu);
				holder_LouZhu.Reply = (TextView) convertView
						.findViewById(R.id.content_group_info_content_listview_item_reply_text_louzhu);
				holder_LouZhu.img = (ImageView) convertView.findViewById(R.id.group_info_content_listview_item_Img_louzhu);
				holder_LouZhu.Title = (TextView) convertView
						.findViewById(R.id.content_group_info_content_listview_item_reply_title_c_louzhu_layout2);
				
				holder_LouZhu.img.setOnClickListener(this);
				View note = convertView.findViewById(R.id.llEmpty);
				
				// A count of 1 means the list holds the opening post and no replies, so the empty
				// tip is shown in the llEmpty area.
				if(getCount()==1){
				 EmptyViewUtil.showEmptyMSG(context, note, R.string.empty_sofa_tip,R.drawable.icon_pl_empty);
				}
				
				
				holder_LouZhu.Icon.setOnClickListener(this);
				
				setValuesForLouZhu(position, holder_LouZhu);
				// The holder is stored on the row so the reuse branch can fetch it instead of
				// searching the views again.
				convertView.setTag(holder_LouZhu);
				break;
			case VALUE_REPLY:
				holder_reply = new ChildViewHolder_Reply();
				convertView = inflater.inflate(
						R.layout.content_group_info_content_listview_item, null);
				
				holder_reply.Icon = (RoundedImageView) convertView
						.findViewById(R.id.group_info_content_listview_item_icon_);
				holder_reply.Name = (TextView) convertView
						.findViewById(R.id.group_info_content_listview_item_name_);
				holder_reply.Content = (TextView) convertView
						.findViewById(R.id.group_info_content_listview_item_content);
				holder_reply.img = (ImageView) convertView
						.findViewById(R.id.group_info_content_listview_item_Img);
				holder_reply.img2 = (ImageView) convertView.findViewById(R.id.group_info_content_listview_item_Img2);
				holder_reply.Time=(TextView) convertView.findViewById(R.id.content_group_info_content_listview_item_reply_time);
				// img2 sits inside this container, so showing or hiding imgView controls whether
				// img2 is seen.
				holder_reply.imgView=convertView.findViewById(R.id.group_info_content_listview_item_layout);
				holder_reply.img.setOnClickListener(this);
				
				holder_reply.img2.setOnClickListener(this);
				holder_reply.Icon.setOnClickListener(this);

				setValuesForReply(position, holder_reply);
				convertView.setTag(holder_reply);
				break;
			}
		}
	// getCount returned more than zero to reach here, so list is non-null.
	Talk data = list.get(position);
	System.out.println("data      "+data+"          pos     "+position);

	if(data!=null) {
		if(type == VALUE_LOUZHU) {
			// Set on every bind, because a recycled avatar still holds the position of the row it
			// last showed; onClick reads it back to find the talker.
			holder_LouZhu.Icon.setTag(R.id.item_data, position);
			
			
		} else if(type == VALUE_REPLY) {
			holder_reply.Icon.setTag(R.id.item_data, position);
		}
	}
	
		
		return convertView;
	}

	class ChildViewHolder_Reply {
		public RoundedImageView Icon;
		public TextView Name;
		public TextView Content;
		public ImageView img;
		public ImageView img2;
		public TextView TalkTitle;
		public TextView Time;
		public View imgView;
	}
	class ChildViewHolder_LouZhu {
		
		public RoundedImageView Icon;
		public TextView Date;
		public TextView Name;
		public TextView Reply;
		public TextView Title;
		public ImageView img;
	}
	
	private void setValuesForLouZhu(int position, ChildViewHolder_LouZhu louzhu) {
		// Any exception stops binding at that step and is dropped; views not yet set keep the
		// values of the recycled row.
		try{
		
		louzhu.Name.setText(StringValues.valueOf(list.get(position).getTalkerNickname()).trim());
		
		louzhu.Reply.setText(StringValues.valueOf(list.get(position).getReplyContent()).trim());
	
		louzhu.Title.setText(StringValues.valueOf(list.get(position).getTalkTitle()));
		
		// Keeps characters 5 to 15 of the trimmed time string; a string shorter than 16 characters
		// is shown whole.
		String Time = StringValues.valueOf(list.get(position).getReplyTime()).trim();
		louzhu.Date.setText(Time.length() < 16 ? Time : Time.substring(5, 16));
	
		// Fetched through setImageView, so the avatar is left as it is while busy.
		setImageView(StringValues.valueOf(list.get(position).getTalkerImageUrl()),louzhu.Icon);//头像
	
		// A null reply content or image address counts as empty.
		if(StringValues.valueOf(list.get(position).getReplyContent()).equals("")){
			louzhu.Reply.setVisibility(View.GONE);
		}else{
			louzhu.Reply.setVisibility(View.VISIBLE);
		}
		
		if(StringValues.valueOf(list.get(position).getReplyImageUrl()).trim().equals("")){
			louzhu.img.setVisibility(View.GONE);
		}else{
			louzhu.img.setVisibility(View.VISIBLE);
			String imageUrl=StringValues.valueOf(list.get(position).getReplyImageUrl());
			setImageView(imageUrl, louzhu.img);//图片
			// The URL is kept on the view so a click can map it to the cached file.
			louzhu.img.setTag(imageUrl);
		}
		} catch (Exception e) {

		}
	}
	/**
	 * Fills a reply row the same way as the opening post, then chooses between two image views by
	 * screen height.
	 */
	private void setValuesForReply(int position, ChildViewHolder_Reply reply) {
		
		try{
		reply.Name.setText(StringValues.valueOf(list.get(position).getTalkerNickname()).trim());
		reply.Content.setText(StringValues.valueOf(list.get(position).getReplyContent()).trim());
	
		// Same 5 to 16 cut as the opening post; short strings are shown whole.
		String Time = StringValues.valueOf(list.get(position).getReplyTime()).trim();
		reply.Time.setText(Time.length() < 16 ? Time : Time.substring(5,16));
		
		setImageView(StringValues.valueOf(list.get(position).getTalkerImageUrl()),reply.Icon);//头像
	
		if(StringValues.valueOf(list.get(position).getReplyContent()).equals("")){
			reply.Content.setVisibility(View.GONE);
		}else{
			reply.Content.setVisibility(View.VISIBLE);
		}
		
		// smaller screens show the reply image inside imgView (img2), larger ones use img
		if (MyApplication.height<=1280) {
				if(StringValues.valueOf(list.get(position).getReplyImageUrl()).trim().equals("")){
					reply.imgView.setVisibility(View.GONE);
					// img is hidden in both branches here, so at most one of the two image views
					// is visible.
					reply.img.setVisibility(View.GONE);
					
				}else{
					reply.imgView.setVisibility(View.VISIBLE);
					reply.img.setVisibility(View.GONE);
					String imageUrl=StringValues.valueOf(list.get(position).getReplyImageUrl());
					setImageView(imageUrl, reply.img2);//图片
					reply.img2.setTag(imageUrl);
				}
		} else {
			if(StringValues.valueOf(list.get(position).getReplyImageUrl()).trim().equals("")){
				reply.img.setVisibility(View.GONE);
				reply.imgView.setVisibility(View.GONE);
				
			}else{
				reply.img.setVisibility(View.VISIBLE);
				// The reverse of the small-screen case: only img is visible and the container
				// holding img2 is hidden.
				reply.imgView.setVisibility(View.GONE);
				String imageUrl=StringValues.valueOf(list.get(position).getReplyImageUrl());
				setImageView(imageUrl, reply.img);//图片
				reply.img.setTag(imageUrl);
			}
			
		}
		} catch (Exception e) {

		}
	}
	/**
	 * Swallows loader failures; the view is cast to ImageView and passed straight to the loader.
	 */
	void setImageView(String imgUrl,View view){
	    	if(!mBusy){
	    	 try {
	    		 loader.DisplayImage(imgUrl, (ImageView)view, false);
			} catch (Exception e) {
				
			}
	    	}
	    }
	@Override // 图片头像的监听
	public void onClick(View v) {
		Intent profileIntent;
	
		// Dispatches on view id, since this one listener is attached to avatars and images in both
		// layouts.
		switch(v.getId()){
		case R.id.group_info_content_listview_item_icon_:
		case R.id.group_info_content_listview_item_icon_louzhu:
			
			// Null when the tag was never set on this view; the intent is then sent without a
			// talkerId extra.
			Integer pos = (Integer) v.getTag(R.id.item_data);
		System.out.println("pos     "+pos);
			profileIntent = new Intent(context,
                    Other_Info_Activity.class);
			if(pos!=null)
			profileIntent.putExtra("talkerId",
                    list.get(pos).getTalkerId());
            // Passed to the profile screen on every avatar click.
            profileIntent.putExtra("noticed", false);
            context.startActivity(profileIntent);
			 break;
		case R.id.group_info_content_listview_item_Img:
		case R.id.group_info_content_listview_item_Img_louzhu:
		case R.id.group_info_content_listview_item_Img2:

			// The image URL tagged during binding, which the file cache turns into a local save
			// path.
			String uri = (String) v.getTag();
			String localPath = loader.fileCache.getSavePath(uri);
			
			// Asks any installed app to view the saved file as an image, through a file URI built
			// from that path.
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setDataAndType(Uri.parse("file://" + localPath),
					"image/*");
			context.startActivity(intent);
			 break;
		default:
			break;
	}
	}

}
