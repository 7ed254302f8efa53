/*
 * Shows the about layout and fills a text view with the string returned by GetDriver.getVersion();
 * tapping the back image closes the screen.
 */
package com.fendelix.inmama.model.usercenter.child_Setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendelix.inmama.R;
import com.fendelix.inmama.util.GetDriver;

public class Setting_AboutActivity extends Activity implements View.OnClickListener {

	private ImageView back;
	private TextView version;
	private GetDriver util;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_setting_about);
		// Created before initView, which reads it to set the version text.
		util = new GetDriver(getBaseContext());
		initView();
		
	}

	private void initView(){
		back = (ImageView) findViewById(R.id.dialog_setting_about_back_imageview);
		version = (TextView) findViewById(R.id.dialog_setting_about_text1);
		back.setOnClickListener(this);
		// The text is set once at creation and is not refreshed afterwards.
		version.setText(util.getVersion());
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_setting_about_back_imageview:
			finish();
			break;
		}
	}
	
}
