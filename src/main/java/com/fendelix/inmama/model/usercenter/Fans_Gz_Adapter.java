/*
 * Backs a list of users, where each row shows a Fans_Bean's nickname, its avatar and a follow
 * toggle button. getView reuses rows through a ChildViewHolder_Reply stored as the view's tag, and
 * setValuesForReply fills each row. Clicking the button flips the bean's noticed flag at once,
 * starts the matching FansHTTPImpl request and restyles the button. The server's result goes to
 * the Handler given to the constructor. setFlagBusy(true) stops avatar loading until it is
 * cleared.
 */
package com.fendelix.inmama.model.usercenter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendelix.inmama.R;
import com.fendelix.inmama.model.usercenter.bean.Fans_Bean;
import com.fendelix.inmama.util.image.ImageLoader;
import com.fendelix.inmama.view.RoundImageView;

import java.util.List;

public class Fans_Gz_Adapter extends BaseAdapter implements View.OnClickListener {
	private Context context;
	private LayoutInflater inflater = null;
	/**
	 * While true, setImageView skips loading, so rows bound in that time keep whatever image they
	 * already had.
	 */
	private boolean mBusy = false;
	private List<Fans_Bean> list;
	private ImageLoader loader;
	/**
	 * Receives the result Message of each follow or unfollow request started from a row.
	 */
	private Handler handler;
	/**
	 * Holds the noticed flag of the row bound most recently, and is read only right after
	 * setValuesForReply sets it.
	 */
	private boolean isGuanZhu;
	public static final int VALUE_LOUZHU = 0;
	public static final int VALUE_REPLY = 1;
	public static final int VALUE_NUMBER = 2;

	public Fans_Gz_Adapter(Context context, List<Fans_Bean> list,
			Handler handler) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
		loader = new ImageLoader(context);
		this.handler = handler;
	}

	public void setFlagBusy(boolean busy) {
		this.mBusy = busy;
	}

	@Override
	public int getCount() {
		// A null list counts as empty and gives zero rows.
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so row data has to be read from the list passed to the
		// constructor.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row already carries its holder as its tag from the else branch below, so only
		// its values are rebound.
		if (convertView != null) {
			ChildViewHolder_Reply reply = (ChildViewHolder_Reply) convertView.getTag();
			setValuesForReply(position, reply);
		} else {
			ChildViewHolder_Reply reply = new ChildViewHolder_Reply();
			// Inflating with a null parent drops the root's XML layout params, which is why params
			// are set by hand below.
			convertView = inflater.inflate(R.layout.fans_layout_item, null);
			reply.Icon = (RoundImageView) convertView
					.findViewById(R.id.fans_t_listview_item);
			reply.Name = (TextView) convertView
					.findViewById(R.id.fans_t_listview_item_text);
			reply.Btn = (Button) convertView
					.findViewById(R.id.fans_t_listview_item_btn_);
			setValuesForReply(position, reply);
			// New rows get the full width and a fixed height of 200 pixels.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT, 200);
			convertView.setLayoutParams(params);
			convertView.setTag(reply);
		}
		return convertView;
	}

	class ChildViewHolder_Reply {
		public RoundImageView Icon;
		public TextView Name;
		public Button Btn;
	}

	private void setValuesForReply(final int position, final ChildViewHolder_Reply reply) {
		try {
			reply.Name.setText(list.get(position).getNickName());
			setImageView(list.get(position).getImageUrl(), reply.Icon);
			isGuanZhu = list.get(position).isNoticed();
			// A new listener is set on every bind and replaces the one from the row's previous
			// position, so a recycled button acts on its current bean.
			reply.Btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A followed talker gets a del request and any other gets an add request, and
					// the local flag and style change without waiting for the server's reply.
					if (list.get(position).isNoticed()) {
						list.get(position).setNoticed(false);
						FansHTTPImpl
								.executeCancelGZ(
										FansHTTPImpl.getFansHTTPImpl(),
										handler,
										list.get(position)
												.getTalkerId());
						reply.Btn.setBackgroundResource(R.drawable.btn_pressed);
						reply.Btn.setTextColor(context.getResources().getColor(R.color.btn_pressed_text));
						reply.Btn.setText("+"+"未关注");
					} else {
						list.get(position).setNoticed(true);
						FansHTTPImpl
								.executeGZ(
										FansHTTPImpl.getFansHTTPImpl(),
										handler,
										list.get(position)
												.getTalkerId());
						reply.Btn.setTextColor(context.getResources().getColor(R.color.btn_pressed_text_guanzhued));
						reply.Btn.setBackgroundResource(R.drawable.btn_pressed_guanzhued);
						reply.Btn.setText("已关注");
					}
				}
			});
			// The initial style comes from the bean's stored flag and matches the styles set in
			// the click handler.
			if (isGuanZhu) {
				reply.Btn.setText("已关注");
				reply.Btn.setBackgroundResource(R.drawable.btn_pressed_guanzhued);
				reply.Btn.setTextColor(context.getResources().getColor(R.color.btn_pressed_text_guanzhued));
			} else {
				reply.Btn.setText("+"+"未关注");
				reply.Btn.setBackgroundResource(R.drawable.btn_pressed);
				reply.Btn.setTextColor(context.getResources().getColor(R.color.btn_pressed_text));
			}
			// A bean whose getMe() returns 1 gets no button. Any other value sets it visible
			// again, which recycled rows need.
			if (list.get(position).getMe() == 1) {
				reply.Btn.setVisibility(View.GONE);
			} else {
				reply.Btn.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Exceptions from loading are swallowed, including a view that is not an ImageView.
	 */
	void setImageView(String url, View view) {
		if (!mBusy)
			try {
				loader.DisplayImage(url, (ImageView) view, false);
			} catch (Exception e) {
			}
	}

	@Override
	public void onClick(View v) {
		// No id is handled, so this does nothing; the row buttons use the listeners set in
		// setValuesForReply.
		switch (v.getId()) {
		default:
			break;
		}
	}
}
