/*
 * Keeps one saved avatar URL and name in the private preferences file headIcon. SaveImg writes
 * both together with a uid marker of 1, and each getter returns its stored value only when that
 * marker is 1, otherwise an empty string.
 */
package com.fendelix.inmama.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存头像到本地和从本地获取头像
 * */
public class SharedPreferences_HeadIcon {
	private Context mContext;
	public SharedPreferences_HeadIcon(Context context){
		this.mContext = context;
	}
	public void SaveImg(String img,String name){
		//文件名字
		SharedPreferences settings = mContext.getSharedPreferences("headIcon",Context.MODE_PRIVATE);
		//打开或创建文件
		SharedPreferences.Editor editor = settings.edit();
		// The marker tells the getters that SaveImg has run at least once; before that they return
		// empty strings.
		editor.putInt("uid", 1);
		editor.putString("url", img);
		editor.putString("name", name);
		editor.commit(); //存入文件
	}
	
	public String getImgUrl(){
		SharedPreferences settings = mContext.getSharedPreferences("headIcon",Context.MODE_PRIVATE);
		int id = settings.getInt("uid", 0);
		String str = "";
		if (id == 1){
			str = settings.getString("url", "");
		}
		else{
			str = "";
		}
		return str;
	}
	public String getName(){
		SharedPreferences settings = mContext.getSharedPreferences("headIcon",Context.MODE_PRIVATE);
		int id = settings.getInt("uid", 0);
		String str = "";
		if (id == 1){
			str = settings.getString("name", "");
		}
		else{
			str = "";
		}
		return str;
	}

}
