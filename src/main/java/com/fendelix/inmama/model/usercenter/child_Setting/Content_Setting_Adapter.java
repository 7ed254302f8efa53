package com.fendelix.inmama.model.usercenter.child_Setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fendelix.inmama.R;

import java.util.List;

public class Content_Setting_Adapter extends BaseAdapter {

	private List<Content_Setting_Bean> list;
	private LayoutInflater inflater;

	public Content_Setting_Adapter(Context context, List<Content_Setting_Bean> list) {
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.content_setting_item, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.content_setting_item_title);
			holder.value = (TextView) convertView.findViewById(R.id.content_setting_item_value);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.title.setText(list.get(position).getTitle());
		holder.value.setText(list.get(position).getValue());
		return convertView;
	}

	class ViewHolder {
		TextView title;
		TextView value;
	}
}
