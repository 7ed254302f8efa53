/*
 * Picker for one of four cells, mapped by position to the indices 0–3. An incoming "type" index
 * marks the matching cell as selected. A tap on any cell returns RESULT_OK with that cell's index
 * under "type".
 */
package com.fendelix.inmama.model.usercenter.child_InfoEdit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fendelix.inmama.R;

public class TypeSelectionActivity extends Activity implements View.OnClickListener {
    /**
     * Index order is tl=0, tr=1, bl=2, br=3, and onClick returns the same numbers. An incoming
     * type must be below 4 or the lookup throws.
     */
    private static final int[] TYPE_IDS = {R.id.tl, R.id.tr, R.id.bl, R.id.br};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_type_selection);
        if (getIntent() != null) {
            int type = getIntent().getIntExtra("type", -1);
            // Missing extra yields -1, so nothing is preselected.
            if (type >= 0) {
                findViewById(TYPE_IDS[type]).setSelected(true);
            }
        }
        for (int id : TYPE_IDS) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the four ids in TYPE_IDS get this listener, so one of the cases always fills
        // "type".
        Intent data = new Intent();
        switch (v.getId()) {
            case R.id.tl:
                data.putExtra("type", 0);
                break;
            case R.id.tr:
                data.putExtra("type", 1);
                break;
            case R.id.bl:
                data.putExtra("type", 2);
                break;
            case R.id.br:
                data.putExtra("type", 3);
                break;
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
