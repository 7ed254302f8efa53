/*
 * Feeds a list view with activity-feed rows built from a shared list of DynamicBean items, each
 * drawn in one of three layouts picked from the item's type_id and its "me" flag. getItemViewType
 * sorts each row into one of five view types, and getView either inflates the matching layout into
 * a new holder or reuses the holder stored in a recycled view's tag. Each SetValues method then
 * fills the holder: name, action text, a relative Chinese time and an avatar. The avatar is loaded
 * only while the busy flag from setFlagBusy is off. The button on a "followed you" row toggles the
 * item's friend flag and sends a follow or unfollow request that reports to the handler given at
 * construction.
 */
package com.fendelix.inmama.model.trends;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendelix.inmama.R;
import com.fendelix.inmama.model.content.Group_Info_Content_Activity;
import com.fendelix.inmama.model.usercenter.FansHTTPImpl;
import com.fendelix.inmama.util.StringValues;
import com.fendelix.inmama.util.image.ImageLoader;
import com.fendelix.inmama.view.RoundedImageView;

import java.util.List;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * 说明:保存动态页面提供数据的adpater
 */
public class Trends_Fragment_Adapter extends BaseAdapter 
{
	/**
	 * 中文版本的时间定义
	 */
	private PrettyTime pt_zh;
	
	/**
	 * 负责加载图片的操作
	 */
	private ImageLoader loader;
	/**
	 * 标志当前是否处于busy状态
	 */
	private boolean mBusy = false;
	
	/**
	 * 用于加载xml布局
	 */
	private LayoutInflater inflater = null;
	/**
	 * 记载上下文
	 */
	private Context context;
	/**
	 * 写帖子
	 */
	public static final int VALUE_WRITE = 0;
	/***
	 * 评论了你的帖子
	 */
	public static final int VALUE_REPLY = 1;
	/**
	 * 已关注好友
	 */
	public static final int VALUE_GZ_PERSON = 2;
	/**
	 * 已关注圈子
	 */
	public static final int VALUE_GZ_GROUP = 3;
	/**
	 * 关注了我(写帖子的布局带关注键)
	 */
	public static final int VALUE_GZ_SELF = 4;
	/**
	 * 项的种类数目
	 */
	public static final int VALUE_NUMBER = 5;
	/**
	 * 传给关注请求的Handler
	 */
	private Handler handler;
	/**
	 * 动态数据列表
	 */
	private List<DynamicBean> list;
	/**
	 * Keeps the caller's list reference rather than a copy, so the friend flags toggled here are
	 * visible to the caller, and changes the caller makes show up on the next bind.
	 */
	public Trends_Fragment_Adapter(Context _context,List<DynamicBean> _list,Handler _handler) 
	{
		context = _context;
		list = _list;
		inflater = (LayoutInflater) _context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loader = new ImageLoader(_context);
		// A Chinese-locale formatter, so every row's time reads as a relative phrase in Chinese.
		pt_zh = new PrettyTime(new Locale("zh"));
		handler = _handler;
	}
	@Override
	public int getCount() 
	{
		// A null list yields zero rows instead of failing.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) 
	{
		// Always returns null, so code that needs a row's data must read the list by position.
		return null;
	}

	@Override
	public long getItemId(int position) 
	{
		// The id is the row position, so it shifts whenever items are inserted or removed ahead of
		// it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// Default before the lookup, so a failing lookup still produces a valid type.
		int type = VALUE_WRITE;
		try {
			// The item's type_id is 1-based and the view types are 0-based, so type_id 1 to 4 maps
			// to VALUE_WRITE, VALUE_REPLY, VALUE_GZ_PERSON and VALUE_GZ_GROUP, a type_id 3 aimed at
			// the current user to VALUE_GZ_SELF. Any other type_id, or a failure reading the item,
			// falls back to VALUE_WRITE.
			type = getItemViewType(position);
		} catch (Exception e) {
			type = VALUE_WRITE;
		}
		// Reuse path. The list view only hands back a view of the same type, and all five types
		// stay within getViewTypeCount, so the tag's holder class matches the type. A failed cast
		// or bind is swallowed and the row keeps its old content.
		if (convertView != null) {
			switch (type) {
			case VALUE_WRITE:
				try {
					ChildViewHolder_Write_Note holder = (ChildViewHolder_Write_Note) convertView
							.getTag();
					SetValuesForWrite(position, holder);
				} catch (Exception e) {
				}
				break;
			case VALUE_REPLY:
				try {
					ChildViewHolder_Write_Note holder = (ChildViewHolder_Write_Note) convertView
							.getTag();
					SetValuesForREPLY(position, holder);
				} catch (Exception e) {
				}
				break;
			case VALUE_GZ_GROUP:
				try {
					ChildViewHolder_GZ_GROUP holder = (ChildViewHolder_GZ_GROUP) convertView
							.getTag();
					SetValuesFor_GZ_GROUP(position, holder);
				} catch (Exception e) {
				}
				break;
			case VALUE_GZ_SELF:
			case VALUE_GZ_PERSON:
				try {
					// Repeats the split made by getItemViewType: me == 1 means a follow of the
					// current user, which is drawn in the write-note layout with a follow button.
					if(list.get(position).getMe()==1)
					{
						ChildViewHolder_Write_Note holder = (ChildViewHolder_Write_Note) convertView
								.getTag();
						SetValues_GZ_Self(position,holder);
					}
					else
					{
						ChildViewHolder_GZ_PERSON holder = (ChildViewHolder_GZ_PERSON) convertView
								.getTag();
						SetValuesFor_GZ_Frends(position, holder);
					}
					
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}

		} else {
			// New-view path: inflate, bind the holder's views, fill them, then store the holder in
			// the tag so the reuse path above finds it.
			switch (type) {
			case VALUE_WRITE:
				ChildViewHolder_Write_Note holder = new ChildViewHolder_Write_Note();
				// Inflated without a parent; the list view attaches the returned view itself.
				convertView = inflater.inflate(
						R.layout.trends_adapter_item_write_note, null);
				holder.Name = (TextView) convertView
						.findViewById(R.id.trends_adapter_item_name31);
				holder.Action = (TextView) convertView
						.findViewById(R.id.trends_adapter_item_action2);
				holder.Enter = (Button) convertView
						.findViewById(R.id.trends_adapter_item_layout_enter2);
				holder.Time = (TextView) convertView
						.findViewById(R.id.trends_adapter_item_time3);
				holder.Icon = (RoundedImageView) convertView
						.findViewById(R.id.trends_adapter_item_Roundedicon_write_note);
				SetValuesForWrite(position, holder);
				convertView.setTag(holder);
				break;
			case VALUE_REPLY:
				// Reply rows reuse the write-note layout and differ only in the fixed action text
				// set by SetValuesForREPLY.
				ChildViewHolder_Write_Note holder2 = new ChildViewHolder_Write_Note();
				convertView = inflater.inflate(
						R.layout.trends_adapter_item_write_note, null);
				holder2.Name = (TextView) convertView
						.findViewById(R.id.trends_adapter_item_name31);
				holder2.Action = (TextView) convertView
						.findViewById(R.id.trends_adapter_item_action2);
				holder2.Enter = (Button) convertView
						.findViewById(R.id.trends_adapter_item_layout_enter2);
				holder2.Time = (TextView) convertView
						.findViewById(R.id.trends_adapter_item_time3);
				holder2.Icon = (RoundedImageView) convertView
						.findViewById(R.id.trends_adapter_item_Roundedicon_write_note);
				SetValuesForREPLY(position, holder2);
				convertView.setTag(holder2);
				break;
			case VALUE_GZ_GROUP:
				// Only this layout has a second name for the circle, and its button is hidden when
				// bound.
				ChildViewHolder_GZ_GROUP holder3 = new ChildViewHolder_GZ_GROUP();
				convertView = inflater.inflate(
						R.layout.trends_adapter_item_gz_group, null);
				holder3.Name1 = (TextView) convertView
						.findViewById(R.id.trends_adapter_item_name41);
				holder3.Action = (TextView) convertView
						.findViewById(R.id.trends_adapter_item_action61);
				holder3.Name2 = (TextView) convertView
						.findViewById(R.id.trends_adapter_item_name4155);
				holder3.Time = (TextView) convertView
						.findViewById(R.id.trends_adapter_item_time13);
				holder3.Enter = (Button) convertView
						.findViewById(R.id.trends_adapter_item_layout_enter3);
				holder3.Icon = (RoundedImageView) convertView
						.findViewById(R.id.trends_adapter_item_Roundedicon_gz_group6);
				SetValuesFor_GZ_GROUP(position, holder3);
				convertView.setTag(holder3);
				break;
			case VALUE_GZ_SELF:
			case VALUE_GZ_PERSON:
				// Same split as the reuse path: me == 1 gets the write-note layout with the follow
				// button, any other value gets the person layout.
				if(list.get(position).getMe()==1)
				{
					ChildViewHolder_Write_Note holder1 = new ChildViewHolder_Write_Note();
					convertView = inflater.inflate(
							R.layout.trends_adapter_item_write_note, null);
					holder1.Name = (TextView) convertView
							.findViewById(R.id.trends_adapter_item_name31);
					holder1.Action = (TextView) convertView
							.findViewById(R.id.trends_adapter_item_action2);
					holder1.Enter = (Button) convertView
							.findViewById(R.id.trends_adapter_item_layout_enter2);
					holder1.Time = (TextView) convertView
							.findViewById(R.id.trends_adapter_item_time3);
					holder1.Icon = (RoundedImageView) convertView
							.findViewById(R.id.trends_adapter_item_Roundedicon_write_note);
					SetValues_GZ_Self(position, holder1);
					convertView.setTag(holder1);
				}
				else
				{
					// The person layout has no button, so this holder has no Enter field.
					ChildViewHolder_GZ_PERSON holder1 = new ChildViewHolder_GZ_PERSON();
					convertView = inflater.inflate(
							R.layout.trends_adapter_item_gz_person, null);
					holder1.Name1 = (TextView) convertView
							.findViewById(R.id.trends_adapter_item_name1);
					holder1.Action = (TextView) convertView
							.findViewById(R.id.trends_adapter_item_action);
					holder1.Name2 = (TextView) convertView
							.findViewById(R.id.trends_adapter_item_name2);
					holder1.Time = (TextView) convertView
							.findViewById(R.id.trends_adapter_item_time);
					holder1.Icon = (RoundedImageView) convertView
							.findViewById(R.id.trends_adapter_item_Roundedicon);
					SetValuesFor_GZ_Frends(position, holder1);
					convertView.setTag(holder1);
				}
				break;
			default:
				break;
			}
		}
		return convertView;
	}

	/**
	 * Holder for the write-note layout, shared by write, reply and followed-you rows, so its
	 * button is restyled on every bind.
	 */
	class ChildViewHolder_Write_Note {

		/**
		 * 记载用户姓名
		 */
		public TextView Name;

		/**
		 * 记载用户的具体动作
		 */
		public TextView Action;

		/**
		 * 记载时间
		 */
		public TextView Time;

		/**
		 * 记载进入键
		 */
		public Button Enter;
		
		public RoundedImageView Icon;
	}

	
	/**
	 * Holder for the circle layout; Name2 carries the circle name.
	 */
	class ChildViewHolder_GZ_GROUP {
		/**
		 *关注的人名字
		 */
		public TextView Name1;
		/**
		 * 具体动作
		 */
		public TextView Action;
		/**
		 * 圈子名字
		 */
		public TextView Name2;
		/**
		 * 时间
		 */
		public TextView Time;
		/**
		 * 进入键
		 */
		public Button Enter;
		
		public RoundedImageView Icon;
	}
	
	/**
	 * Holder for the person layout; no button field, because the layout has none.
	 */
	class ChildViewHolder_GZ_PERSON
	{
		/**
		 * 关注的人名字
		 */
		public TextView Name1;
		/**
		 * 具体动作
		 */
		public TextView Action;
		/**
		 * 被关注人的名字
		 */
		public TextView Name2;
		/**
		 * 时间
		 */
		public TextView Time;
		/**
		 * 加载图片
		 */
		public RoundedImageView Icon;
	}
	
	/***
	 * 通过正确的方式加载数据
	 * 
	 * @param position
	 * @param holder
	 */
	private void SetValuesForREPLY(final int position,ChildViewHolder_Write_Note holder)
	{
		try {
			holder.Name.setText(StringValues.valueOf(list.get(position).getUserName1()));
			// Fixed text, not the Selection lookup, so reply rows always read as a reply to your
			// post.
			holder.Action.setText("评论了你的帖子");
			// Spaces are removed from the PrettyTime phrase so the time text stays compact.
			holder.Time.setText(pt_zh.format(list.get(position).getDateline()).replace(" ", ""));
			// Style and text are set again on each bind, because the recycled view may last have
			// shown a followed-you row in another state.
			holder.Enter.setBackgroundResource(R.drawable.btn_pressed);
			holder.Enter.setTextColor(context.getResources().getColor(
					R.color.btn_pressed_text));
			holder.Enter.setText("查看");
			// A new listener on each bind captures the current position, so a recycled button
			// opens this row's post and not a stale one. The talk id goes as the string extra
			// "_id", with a fixed title.
			holder.Enter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, Group_Info_Content_Activity.class);
					intent.putExtra("_id", StringValues.valueOf(String.valueOf(list
							.get(position).getTalkId())));
					intent.putExtra("_title", StringValues.valueOf("动态"));
					context.startActivity(intent);
				}
			});
			setImageView(StringValues.valueOf(list.get(position).getIcon()), holder.Icon);
		} catch (Exception e) {
		}
	}
	
	/**
	 * 设置关注关注人的数据
	 * @param position
	 * @param holder
	 */
	private void SetValuesFor_GZ_Frends(int position,
			ChildViewHolder_GZ_PERSON holder) {
		try {
			holder.Name1.setText(StringValues.valueOf(list.get(position).getUserName1()));
			// Action text comes from Selection, so a type_id outside 1 to 4 shows the unrecognized
			// label.
			holder.Action.setText(Selection(list.get(position).getType_id()));
			holder.Name2.setText(StringValues.valueOf(list.get(position).getUserName2()));
			holder.Time.setText(pt_zh.format(list.get(position).getDateline()).replace(" ", ""));
			setImageView(StringValues.valueOf(list.get(position).getIcon()), holder.Icon);
		} catch (Exception e) {
		
		}
		
	}
	
	/**
	 * 当关注自己时候
	 * @param position
	 * @param holder
	 */
	private void SetValues_GZ_Self(final int position,final ChildViewHolder_Write_Note holder)
	{
		try {
			holder.Name.setText(StringValues.valueOf(list.get(position).getUserName1()));
			holder.Action.setText("开始关注你了哦！");
			holder.Time.setText(pt_zh.format(list.get(position).getDateline()).replace(" ", ""));
			// Friend flag 1 shows the followed style; any other value shows the follow prompt.
			if(list.get(position).getFriend()==1)
			{
				holder.Enter.setText("已关注");
				holder.Enter.setTextColor(context.getResources().getColor(
						R.color.btn_pressed_text_guanzhued));
				holder.Enter.setBackgroundResource(R.drawable.btn_pressed_guanzhued);
			}
			else
			{
				holder.Enter.setBackgroundResource(R.drawable.btn_pressed);
				holder.Enter.setTextColor(context.getResources().getColor(
						R.color.btn_pressed_text));
				holder.Enter.setText("+未关注");
			}
			holder.Enter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips the flag on the shared item before the request, so a rebind of this
					// row already shows the new state. The request targets userId1 and reports to
					// the adapter's handler.
					if(list.get(position).getFriend()==1)
					{
						list.get(position).setFriend(0);
						FansHTTPImpl.executeCancelGZ(FansHTTPImpl.getFansHTTPImpl(), handler, list.get(position).getUserId1());
						// The button is restyled directly through the captured holder, because no
						// rebind runs after the click.
						holder.Enter.setBackgroundResource(R.drawable.btn_pressed);
						holder.Enter.setTextColor(context.getResources().getColor(
								R.color.btn_pressed_text));
						holder.Enter.setText("未关注");
					}
					else
					{
						list.get(position).setFriend(1);
						FansHTTPImpl.executeGZ(FansHTTPImpl.getFansHTTPImpl(), handler, list.get(position).getUserId1());
						holder.Enter.setTextColor(context.getResources().getColor(
								R.color.btn_pressed_text_guanzhued));
						holder.Enter.setBackgroundResource(R.drawable.btn_pressed_guanzhued);
						holder.Enter.setText("已关注");
					}
				}
			});
			setImageView(StringValues.valueOf(list.get(position).getIcon()), holder.Icon);
		} catch (Exception e) {
		}
	}
	/**
	 * 通过正确的方式加载数据
	 * 
	 * @param position
	 * @param holder
	 */
	private void SetValuesForWrite(final int position,
			ChildViewHolder_Write_Note holder) 
	{
		try {
			holder.Name.setText(StringValues.valueOf(list.get(position).getUserName1()));
			// For type_id 1 this gives the posted-a-thread text; other types falling back to this
			// layout get their own text or the unrecognized label.
			holder.Action.setText(Selection(list.get(position).getType_id()));
			holder.Time.setText(pt_zh.format(list.get(position).getDateline()).replace(" ", ""));
			holder.Enter.setBackgroundResource(R.drawable.btn_pressed);
			holder.Enter.setTextColor(context.getResources().getColor(
					R.color.btn_pressed_text));
			holder.Enter.setText("查看");
			// Same click handling as reply rows: opens the post by its talk id.
			holder.Enter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, Group_Info_Content_Activity.class);
					intent.putExtra("_id", StringValues.valueOf(String.valueOf(list
							.get(position).getTalkId())));
					intent.putExtra("_title", StringValues.valueOf("动态"));
					context.startActivity(intent);
				}
			});
			setImageView(StringValues.valueOf(list.get(position).getIcon()), holder.Icon);
		} catch (Exception e) {
		}
	}
	
	/**
	 * 通过正确方式加载关注的圈子
	 * 
	 * @param position
	 * @param holder
	 */
	private void SetValuesFor_GZ_GROUP(int position,
			ChildViewHolder_GZ_GROUP holder) {
		try {
			holder.Name1.setText(StringValues.valueOf(list.get(position).getUserName1()));
			holder.Action.setText(Selection(list.get(position).getType_id()));
			holder.Name2.setText(StringValues.valueOf(list.get(position).getCoterieName()));
			holder.Time.setText(pt_zh.format(list.get(position).getDateline()).replace(" ", ""));
			// Hidden on every bind; no path shows it again, and only circle rows use this layout.
			holder.Enter.setVisibility(View.GONE);
			setImageView(StringValues.valueOf(list.get(position).getIcon()), holder.Icon);
		} catch (Exception e) {
		}
	}

	/**
	 * 仅在非busy状态时加载图片
	 * 
	 * @param url
	 * @param view
	 */
	void setImageView(String url, View view) {
		// While busy, nothing is loaded, so a recycled icon keeps its previous image until the row
		// is bound again with busy off.
		if (!mBusy) {
			try {
				// The view is cast to ImageView; a failed cast or load is ignored, leaving the
				// icon unchanged.
				loader.DisplayImage(url, (ImageView) view, false);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Worked example: type_id 3 with me == 1 gives 3 - 1 = 2, so VALUE_GZ_SELF (4). The same
		// type_id with me == 0 gives VALUE_GZ_PERSON (2), and type_id 7 falls to the default
		// VALUE_WRITE.
		int type = VALUE_WRITE;
		// The row's type_id minus 1 for 0 to 3 (VALUE_GZ_SELF for a follow of the current user,
		// whose layout differs) and 0 for anything else, so every type stays inside the range
		// reported by getViewTypeCount().
		switch (list.get(position).getType_id() - 1) {
		case 0:
			type = VALUE_WRITE;
			break;
		case 1:
			type = VALUE_REPLY;
			break;
		case 2:
			type = list.get(position).getMe() == 1 ? VALUE_GZ_SELF : VALUE_GZ_PERSON;
			break;
		case 3:
			type = VALUE_GZ_GROUP;
			break;
		default:
			break;
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		// Five types, matching the 0-to-4 values above; the list view keeps a separate recycle
		// pool for each type.
		return VALUE_NUMBER;
	}

	/**
	 * Only setImageView reads this flag, and clearing it does not reload images for rows already
	 * shown.
	 */
	public void setFlagBusy(boolean p_busy) {
		mBusy = p_busy;
	}
	
	/***
	 * 根据类型返回动作描述
	 * 
	 * @param Type
	 */
	private String Selection(int Type) {
		// Maps type_id 1 to 4 to action text; every other value, including 0 and negatives, gets
		// the unrecognized label, so the result is never null.
		String name = "";
		switch (Type) {
		case 1:
			name =  "发表了一篇帖子";
			break;
		case 2:
			name =  "评论了你的帖子！";
			break;
		case 3:
			name =  "已关注";
			break;
		case 4:
			name =  "添加圈子";
			break;
		default:
			name =  "无法识别";
			break;
		}
		return name;
	}
}
