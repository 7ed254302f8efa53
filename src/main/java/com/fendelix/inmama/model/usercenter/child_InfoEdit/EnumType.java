/*
 * Maps an integer user type to its display label; -1 and any code without its own case, such as 3,
 * get the unknown label.
 */
package com.fendelix.inmama.model.usercenter.child_InfoEdit;

public class EnumType {
	//类型
	public static String type(int index){
		String typeString;
		switch (index) {
		case 0:
			typeString="有小孩";
			break;
		case 1:
			typeString="怀孕中";
			break;
		case 2:
			typeString="造人中";
			break;
		case -1:
			typeString="未知";
			break;
		case 4:
			typeString="未婚";
			break;
		default:
			typeString="未知";
			break;
		}
		return typeString;
	}
}
