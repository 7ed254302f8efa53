/*
 * Row view for a column-selection list: it inflates talk_selection_listview_item, keeps its image,
 * title and check views, and lets the list set the title, load the image and toggle the check
 * mark.
 */
package com.fendelix.inmama.model.manger;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendelix.inmama.R;

/**
 * 管理专栏listview每一项视图
 *
 */
public class TalkSelectionItemView extends LinearLayout {

    public TalkSelectionItemView(Context context) {
        super(context);

        View v = View.inflate(getContext(),
                R.layout.talk_selection_listview_item, null);
        talkImage = (ImageView) v.findViewById(R.id.talk_image);
        titleText = (TextView) v.findViewById(R.id.talk_title);
        checkIcon = v.findViewById(R.id.check_image);

        // The inflated layout fills the row's width and wraps its content's height.
        addView(v, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    }

    private ImageView talkImage;
    private TextView titleText;
    private View checkIcon;

    /**
     * 获得专辑图标
     */
    public ImageView getTalkImageView() {
        return talkImage;
    }

    /**
     * 设置专辑标题
     */
    public void setTalkTitle(String title) {
        titleText.setText(title);
    }

    /**
     * 设置专辑选择状态
     */
    public void setCheck(boolean check) {
        // Toggles the check mark through the view's selected state rather than its visibility.
        checkIcon.setSelected(check);
    }

}
