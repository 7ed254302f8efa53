/*
 * Shows an empty-state panel: both overloads put the image into the container's ivEmpty view and
 * the text into its tvEmpty view, then make the container visible. A null container is ignored.
 */
package com.fendelix.inmama.util;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendelix.inmama.R;

public class EmptyViewUtil {
	public static void showEmptyMSG(Context context, View container, int msgResId, int imgResId) {
		if (container != null) {
			ImageView iv = (ImageView) container.findViewById(R.id.ivEmpty);
			iv.setImageDrawable(context.getResources().getDrawable(imgResId));

			TextView tv = (TextView) container.findViewById(R.id.tvEmpty);
			// The resource string goes through Html.fromHtml, so any markup in it is rendered
			// instead of shown literally.
			tv.setText(Html.fromHtml(context.getResources().getString(msgResId)));

			container.setVisibility(View.VISIBLE);
		}
	}

	public static void showEmptyMSG(Context context, View container, String msg, int imgResId) {
		if (container != null) {
			ImageView iv = (ImageView) container.findViewById(R.id.ivEmpty);
			iv.setImageDrawable(context.getResources().getDrawable(imgResId));

			TextView tv = (TextView) container.findViewById(R.id.tvEmpty);
			// Unlike the resource overload, this text is set as is, with no HTML parsing.
			tv.setText(msg);

			container.setVisibility(View.VISIBLE);
		}
	}
}
