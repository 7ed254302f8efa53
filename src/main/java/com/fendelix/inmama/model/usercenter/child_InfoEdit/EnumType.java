package com.fendelix.inmama.model.usercenter.child_InfoEdit;

public class EnumType {
	//类型
	public static String type(int index){
		String tyoeString;
		switch (index) {
		case 0:
			tyoeString="有小孩";
			break;
		case 1:
			tyoeString="怀孕中";
			break;
		case 2:
			tyoeString="造人中";
			break;
		case -1:
			tyoeString="未知";
			break;
		case 4:
			tyoeString="未婚";
			break;
		default:
			tyoeString="未知";
			break;
		}
		return tyoeString;
	}
}
