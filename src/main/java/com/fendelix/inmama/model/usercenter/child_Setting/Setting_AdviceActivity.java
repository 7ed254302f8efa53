/*
 * Shows the advice layout. The back image and the send button share one click listener, and a tap
 * on the back image closes the screen.
 */
package com.fendelix.inmama.model.usercenter.child_Setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.fendelix.inmama.R;

public class Setting_AdviceActivity extends Activity implements View.OnClickListener {

	private ImageView back;
	private Button sendMessage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_setting_advice);
		initView();
	}

	private void initView(){
		
		back = (ImageView) findViewById(R.id.dialog_setting_advice_back_imageview);
		sendMessage = (Button) findViewById(R.id.dialog_setting_advice_Button);
		back.setOnClickListener(this);
		sendMessage.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the back image id is matched here; other clicks fall through with no action.
		switch (v.getId()) {
		case R.id.dialog_setting_advice_back_imageview:
			finish();
			break;
		}

	}
	
}
