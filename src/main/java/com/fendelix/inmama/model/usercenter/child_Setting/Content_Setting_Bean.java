package com.fendelix.inmama.model.usercenter.child_Setting;

/**
 * 设置列表的一行：标题和右侧显示的值
 */
public class Content_Setting_Bean {
	private String title;
	private String value;

	public Content_Setting_Bean(String title, String value) {
		this.title = title;
		this.value = value;
	}

	public String getTitle() {
		return title;
	}

	public String getValue() {
		return value;
	}
}
