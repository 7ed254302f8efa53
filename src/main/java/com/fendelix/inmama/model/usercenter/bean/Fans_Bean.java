package com.fendelix.inmama.model.usercenter.bean;

/**
 * 关注/粉丝列表中的一个用户
 */
public class Fans_Bean {
	private int talkerId;
	private String nickName;
	private String imageUrl;
	/** 当前用户是否已关注此人 */
	private boolean noticed;
	/** 1 表示是当前用户自己 */
	private int me;

	public int getTalkerId() {
		return talkerId;
	}

	public String getNickName() {
		return nickName;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public boolean isNoticed() {
		return noticed;
	}

	public void setNoticed(boolean noticed) {
		this.noticed = noticed;
	}

	public int getMe() {
		return me;
	}
}
