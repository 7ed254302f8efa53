/*
 * Binds a list of DynamicBean activity entries to list rows, choosing one of four row layouts per
 * entry from its type id. getItemViewType maps the id to a view type. getView then either inflates
 * the matching layout and a holder, or reuses the holder stored on a recycled row, and fills in
 * text. Rows of the first type get full binding through SetValuesForWrite: user name, an action
 * label from Selection, a relative time from PrettyTime with a Chinese locale, an avatar through
 * ImageLoader, and a button that opens the related talk. The other types show only the coterie
 * name.
 */
package com.fendelix.inmama.model.trends;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendelix.inmama.R;
import com.fendelix.inmama.model.content.Group_Info_Content_Activity;
import com.fendelix.inmama.util.StringValues;
import com.fendelix.inmama.util.image.ImageLoader;
import com.fendelix.inmama.view.RoundedImageView;

import java.util.List;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

public class ChatAdapter extends BaseAdapter {
	private Context context;
	private List<DynamicBean> list;
	/**
	 * One formatter is shared by every row. It renders dates relative to the current time.
	 */
	private PrettyTime pt_zh;
	private Handler handler;
	private ImageLoader loader;
	private LayoutInflater mInflater;
	/**
	 * Gates setImageView: while this is true, no avatar is requested.
	 */
	private boolean mBusy = false;

	/**
	 * These are compared with getItemViewType, which returns the bean's type id 1 to 4 minus 1
	 * (any other id as VALUE_WRITE). ListView needs each view type to lie in 0 to
	 * getViewTypeCount() - 1.
	 */
	public static final int VALUE_WRITE = 0;
	public static final int VALUE_REPLY = 1;
	public static final int VALUE_GZ_PERSON = 2;
	public static final int VALUE_GZ_GROUP = 3;
	public static final String KEY = "key";
	public static final String VALUE = "value";

	public ChatAdapter(Context context, List<DynamicBean> list, Handler handler) {
		super();
		this.context = context;
		this.list = list;
		this.handler = handler;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pt_zh = new PrettyTime(new Locale("zh"));
		loader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		// A null list yields zero rows, so ListView never calls getItem or getView, which both
		// index the list directly.
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so an entry's id changes whenever entries before it are
		// added or removed.
		return position;
	}

	private void SetValuesForWrite(ViewHolderTime holder, final DynamicBean msg) {
		// Any exception ends the remaining steps without notice. Views not yet set keep whatever
		// the recycled row showed before.
		try {
			holder.Name.setText(StringValues.valueOf(msg.getUserName1()));
			holder.Action.setText(Selection(msg.getType_id()));
			// Spaces are stripped from the relative-time text before display.
			holder.Time.setText(pt_zh.format(msg.getDateline()).replace(" ", ""));
			holder.Enter.setBackgroundResource(R.drawable.btn_pressed);
			holder.Enter.setTextColor(context.getResources().getColor(R.color.btn_pressed_text));
			holder.Enter.setText("查看");
			// A new listener is attached on every bind and captures this msg. A recycled button
			// therefore opens the entry it currently shows.
			holder.Enter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent viewAttr = new Intent(context, Group_Info_Content_Activity.class);
					// The talk id is turned into a string and passed through StringValues.valueOf
					// before being sent as the "_id" extra.
					viewAttr.putExtra("_id",StringValues.valueOf(String.valueOf(msg.getTalkId())));
					viewAttr.putExtra("_title", StringValues.valueOf("动态"));
					context.startActivity(viewAttr);
				}
			});
			setImageView( StringValues.valueOf(msg.getIcon()), holder.Icon);

		} catch (Exception e) {
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final DynamicBean msg = list.get(position);
		// 获取类型
		int type = getItemViewType(position);

		// A new row inflates its layout with no parent and stores its holder as the view tag for
		// later reuse.
		if (convertView == null) {
			switch (type) {
			case VALUE_WRITE:
				final ViewHolderTime holderTime = new ViewHolderTime();
				convertView = mInflater.inflate(R.layout.trends_adapter_item_write_note, null);
				holderTime.Name = (TextView) convertView.findViewById(R.id.trends_adapter_item_name31);
				holderTime.Action = (TextView) convertView.findViewById(R.id.trends_adapter_item_action2);
				holderTime.Time = (TextView) convertView.findViewById(R.id.trends_adapter_item_time3);
				holderTime.Enter = (Button) convertView.findViewById(R.id.trends_adapter_item_layout_enter2);
				holderTime.Icon = (RoundedImageView) convertView.findViewById(R.id.trends_adapter_item_Roundedicon_write_note);
				// SetValuesForWrite sets Name again, from getUserName1, so that value is what
				// shows unless the call fails first.
				holderTime.Name.setText(msg.getCoterieName());

				SetValuesForWrite(holderTime, msg);
				convertView.setTag(holderTime);
			    break;
			case VALUE_REPLY:
				ViewHolderLeftText holderLeftText = new ViewHolderLeftText();
				convertView = mInflater.inflate(R.layout.trends_adapter_item_gz_person, null);
				holderLeftText.tvName = (TextView) convertView.findViewById(R.id.trends_adapter_item_name1);
				holderLeftText.tvName.setText(msg.getCoterieName());
				convertView.setTag(holderLeftText);

				break;
			case VALUE_GZ_PERSON:
				ViewHolderLeftImg holderLeftImg = new ViewHolderLeftImg();
				convertView = mInflater.inflate(R.layout.trends_adapter_item_gz_group, null);
				holderLeftImg.tvName = (TextView) convertView.findViewById(R.id.trends_adapter_item_name41);
				holderLeftImg.tvName.setText(msg.getCoterieName());

				convertView.setTag(holderLeftImg);
				break;
			case VALUE_GZ_GROUP:
				ViewHolderLeftAudio holderLeftAudio = new ViewHolderLeftAudio();
				convertView = mInflater.inflate(R.layout.content_group_listview_item, null);
				holderLeftAudio.tvLeftAudioTime = (TextView) convertView.findViewById(R.id.search_listview_title);
				try {
					holderLeftAudio.tvLeftAudioTime.setText(msg
							.getCoterieName());
				} catch (Exception e) {
				}
				convertView.setTag(holderLeftAudio);
				break;
			}

		} else {
			Log.d("baseAdapter", "Adapter_:" + (convertView == null));
			// ListView hands back only a convertView created for the same view type, so each tag
			// cast matches the holder made in the branch above.
			switch (type) {
			case VALUE_WRITE:
				ViewHolderTime holderTime = (ViewHolderTime) convertView.getTag();

				SetValuesForWrite(holderTime, msg);

				break;
			case VALUE_REPLY:
				ViewHolderLeftText holderLeftText = (ViewHolderLeftText) convertView.getTag();
				holderLeftText.tvName.setText(msg.getCoterieName());
				break;
			case VALUE_GZ_PERSON:
				ViewHolderLeftImg holderLeftImg = (ViewHolderLeftImg) convertView.getTag();
				holderLeftImg.tvName.setText(msg.getCoterieName());
				break;
			case VALUE_GZ_GROUP:
				ViewHolderLeftAudio holderLeftAudio = (ViewHolderLeftAudio) convertView.getTag();
				// The text view is looked up again on each rebind instead of being taken from the
				// holder.
				holderLeftAudio.tvLeftAudioTime = (TextView) convertView.findViewById(R.id.search_listview_title);
				try {
					holderLeftAudio.tvLeftAudioTime.setText(msg.getCoterieName());
				} catch (Exception e) {
				}
				break;
			}

		}
		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		DynamicBean msg = list.get(position);
		int type = msg.getType_id();
		Log.e("TYPE:", type + "");
		// Ids 1 to 4 become view types 0 to 3. For example, an id of 3 gives 2 (VALUE_GZ_PERSON).
		// An id of 0 or 7 falls back to VALUE_WRITE, whose row then gets the default label from
		// Selection.
		return type >= 1 && type <= 4 ? type - 1 : VALUE_WRITE;
	}

	@Override
	public int getViewTypeCount() {
		// 四类
		return 4;
	}


	/**
	 * Takes the raw type id, not the view type, and returns the action label. Ids outside 1 to 4
	 * get the default text.
	 */
	private String Selection(int Type) {
		String name;
		switch (Type) {
		case 1:
			name = "发表了一篇帖子";
			break;
		case 2:
			name = "评论了你的帖子！";
			break;
		case 3:
			name = "已关注";
			break;
		case 4:
			name = "添加圈子";
			break;
		default:
			name = "无法识别";
			break;
		}
		return name;

	}

	/**
	 * Caches the row's views on its tag so rebinding a recycled row skips the findViewById
	 * lookups. Only this holder uses all of its fields.
	 */
	class ViewHolderTime {
		public TextView Name;
		public TextView Action;
		public RoundedImageView Icon;
		public TextView Time;
		public Button Enter;
	}

	class ViewHolderLeftText {
		private ImageView ivLeftIcon;
		private TextView tvName;
	}

	class ViewHolderLeftImg {
		private ImageView ivLeftIcon;
		private TextView tvName;
	}

	class ViewHolderLeftAudio {
		private ImageView ivLeftIcon;
		private TextView tvLeftAudioTime;
		private Button btnLeftAudio;
	}

	void setImageView(String FileName, View view) {
		// Loads only while mBusy is false. Any exception from the loader is dropped, leaving the
		// image view as it was.
		if (mBusy == false)
			try {
				loader.DisplayImage(FileName, (ImageView) view, false);

			} catch (Exception localException) {
			}
	}
}
