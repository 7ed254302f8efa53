/*
 * Screen with four tappable options, each returning a fixed string code to the caller and then
 * closing. The intent that launched the activity is reused as the reply: the chosen code is put
 * under "result" and sent back with result code 20000. The close image finishes without setting a
 * result.
 */
package com.fendelix.inmama.model.usercenter.child_InfoEdit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendelix.inmama.R;

public class Setting_Update_State extends Activity implements View.OnClickListener {

	private ImageView close;
	
	private TextView te1,te2,te3,te4;
	
	private Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_type_selection_for_activity);			
		// Kept so the reply goes back in the launching Intent, carrying its original extras plus
		// "result".
		intent=getIntent();
		Init();		
	}

	private void Init()
	{
		te1 = (TextView) findViewById(R.id.tl1);
		te2 = (TextView) findViewById(R.id.tr2);
		te3 = (TextView) findViewById(R.id.bl3);
		te4 = (TextView) findViewById(R.id.br4);
		te1.setOnClickListener(this);
		te2.setOnClickListener(this);
		te3.setOnClickListener(this);
		te4.setOnClickListener(this);

		close = (ImageView) findViewById(R.id.dialog_setting_about_back_imageview_state);
		close.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		// Finishing without setResult leaves the caller with the Activity's default result and no
		// "result" extra.
		case R.id.dialog_setting_about_back_imageview_state:
			finish();
			break;
 	       
		// The view-to-code mapping is tl1 → "1", tr2 → "0", bl3 → "2", br4 → "4"; callers read
		// these strings, so the mapping must stay as it is.
		case R.id.tl1:
			intent.putExtra("result", "1");
			setResult(20000,intent);
			finish();
			break;
        		 
		case R.id.tr2:
			intent.putExtra("result", "0");
			setResult(20000,intent);
			finish();
			break;
        		 
        case R.id.bl3:
        	intent.putExtra("result", "2");
			setResult(20000,intent);
			finish();
			break;		 
        		  
		case R.id.br4:
			intent.putExtra("result", "4");
			setResult(20000,intent);
			finish();
			break;

		default:
			break;
			
		}
	}
		
}
