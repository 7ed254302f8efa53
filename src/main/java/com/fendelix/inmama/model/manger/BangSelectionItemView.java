/*
 * A group header row for the category list. It inflates a layout holding a title and an arrow, and
 * shows the expanded state through the arrow's selected flag, which its drawable can style.
 */
package com.fendelix.inmama.model.manger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendelix.inmama.R;

public class BangSelectionItemView extends LinearLayout {

    private TextView titleText;
    private View rightArrow;
    private boolean expanded;
    
    public BangSelectionItemView(Context context) {
        super(context);
        init();
    }

    public BangSelectionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Inflated without a parent, then added at full width and wrapped height so the row spans
        // the list.
        View v = View.inflate(getContext(),R.layout.bang_selection_listview_item,null);
        titleText = (TextView) v.findViewById(R.id.category_txt);
        rightArrow = v.findViewById(R.id.right_arrow);
        addView(v, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
    
    public void setCategoryName(String name) {
        titleText.setText(name);
    }
    
    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        // The flag and the arrow's selected state are set together, so isExpanded matches what is
        // drawn.
        this.expanded = expanded;
        rightArrow.setSelected(expanded);
    }
}
