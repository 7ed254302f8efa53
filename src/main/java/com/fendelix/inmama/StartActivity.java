/*
 * Launch screen that picks between the guide pages and the main screen. onCreate opens the
 * preference file shared with SwitchViewDemoActivity and calls next(), which compares the recorded
 * version code with the installed one, starts the chosen activity and finishes itself.
 */
package com.fendelix.inmama;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.fendelix.inmama.util.VersionUtil;

public class StartActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		sharePreferences= getSharedPreferences(SwitchViewDemoActivity.START_MODEL_PRES, Context.MODE_PRIVATE);
		
		next();
	}
	SharedPreferences sharePreferences;
	public void next(){
		sharePreferences.getString(SwitchViewDemoActivity.RECORD_VERSION,"1.0");
		VersionUtil.getAppVersionName(this);
		
		
		boolean firstUse = sharePreferences.getBoolean(SwitchViewDemoActivity.FIRST_USE,true);
		// A missing record reads as 0, so any real version code counts as newer; e.g. recorded 3
		// and installed 4 sends the user to the guide again.
		int recordVersionCode = sharePreferences.getInt(SwitchViewDemoActivity.RECORD_VERSION_CODE, 0);

		PackageInfo appVersionInfo = VersionUtil.getAppVersionInfo(this);
		if(appVersionInfo.equals("")){
			firstUse=true;
		}else if(appVersionInfo.versionCode>recordVersionCode){
			firstUse = true;
		}
		if(firstUse) {
			//跳转到引导页  
			Intent intent = new Intent(this,SwitchViewDemoActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//当该Intent对应的Activity，在同一个task中已经存在的话，将在此Activity之上的所有Activity全部关闭
			this.startActivity(intent);
			// Finishing keeps this screen out of the back stack, so Back from the next screen does
			// not return here.
			finish();
		}else{
			Intent intent = new Intent(this,MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//当该Intent对应的Activity，在同一个task中已经存在的话，将在此Activity之上的所有Activity全部关闭
			this.startActivity(intent);
			
			finish();
		}
		
		

	}
	

}
