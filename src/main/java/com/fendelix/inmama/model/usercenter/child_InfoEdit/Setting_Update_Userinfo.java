/*
 * Edit screen for a single text value. The screen title comes from the "name" extra and the field
 * is prefilled from the "title" extra. Save sends the field text back under "result" with result
 * code 100. When the "type" extra is 1 the value is required: an emptied field shows a hint, and
 * saving blank text shows a toast and stays open instead of returning. For any other type, blank
 * text is returned like any other value. The back button finishes without a result.
 */
package com.fendelix.inmama.model.usercenter.child_InfoEdit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fendelix.inmama.R;
import com.fendelix.inmama.util.ToastTools;

public class Setting_Update_Userinfo extends Activity implements  View.OnClickListener {
	
	private TextView Title;
	private EditText Data;
	
	private ImageButton Back;
	private ImageButton SaveBtn;

	private Intent intent;
	
	private int type = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_userinfo_update_userinfo);	
		intent=getIntent();
		// Defaults to 0 when the extra is absent; only the value 1 changes behaviour (watcher and
		// required-value check).
		type = intent.getIntExtra("type", 0);
		Init();		
	}
	
	private void Init()
	{
		Title = (TextView) findViewById(R.id.dialog_setting_about_back_imageview_texz);
					
		Title.setText(intent.getStringExtra("name"));
		
		Data = (EditText) findViewById(R.id.content_user_info_Nick_userinfo_texz);
		
		// The watcher is attached before setText, so the prefill below also passes through
		// afterTextChanged.
		if(type == 1){
			Data.addTextChangedListener(watcher);
		}
				
		Data.setText(intent.getStringExtra("title"));
		Back = (ImageButton) findViewById(R.id.dialog_setting_about_back_imageview_userinfocc);
		Back.setOnClickListener(this);
		SaveBtn = (ImageButton) findViewById(R.id.dialog_setting_about_back_imageview_save) ;
		SaveBtn.setOnClickListener(this);
	}
	
	 TextWatcher watcher =new TextWatcher(){
		 @Override
		public void onTextChanged(CharSequence s, int start, int before,
					int count) {
		}
		 
		 @Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
		 }
		 
		 @Override
			public void afterTextChanged(Editable editable) {
				String str = editable.toString();
				// The hint is only set here and never cleared; it is visible only while the field
				// is empty.
				if(str.length()==0){
					Data.setHint("请设置昵称");		
				}
		 }
	};
		
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.dialog_setting_about_back_imageview_userinfocc:
			finish();
			break;
		case R.id.dialog_setting_about_back_imageview_save: 
			
			String str = Data.getText().toString();
			
			// Whitespace-only input counts as blank, but when it is returned, the untrimmed text
			// is sent.
			if(str.trim().equals("")){ 	
				
				if(type == 1){
					// Drops the first two characters of the "name" title to build the message, so
					// this branch requires "name" to be non-null and at least two characters long.
					ToastTools.show(getApplicationContext(), intent.getStringExtra("name").substring(2)+"不能为空");
				}else{
					// A new local Intent shadows the field; the caller receives only "result", not
					// the launching extras.
					Intent intent = new Intent(Setting_Update_Userinfo.this, Setting_Update_Userinfo.class);
					intent.putExtra("result", str);
					setResult(100, intent);
					finish();
				}
				
			}else{
						
				Intent intent = new Intent(Setting_Update_Userinfo.this, Setting_Update_Userinfo.class);
				intent.putExtra("result", str);
				setResult(100, intent);
				finish();
			}
			
			break;
		default:
			break;
		}

	}

}
