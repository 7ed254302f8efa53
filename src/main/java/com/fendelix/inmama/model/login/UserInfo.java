package com.fendelix.inmama.model.login;

/**
 * 用户信息：登录(/login)返回token，/userinfo返回资料和计数。
 */
public class UserInfo {
	private String token;
	private String userId;
	private String nickName;
	private String signature;
	private int type;
	private int level;
	private String imageUrl;
	/** 当前用户是否已关注此人 */
	private boolean noticed;
	/** 1 表示是当前用户自己 */
	private int me;
	private int threads;
	private int friends;
	private int fans;

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	public String getNickName() {
		return nickName;
	}

	public String getSignature() {
		return signature;
	}

	public int getType() {
		return type;
	}

	public int getLevel() {
		return level;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public boolean isNoticed() {
		return noticed;
	}

	public int getMe() {
		return me;
	}

	public int getThreads() {
		return threads;
	}

	public int getFriends() {
		return friends;
	}

	public int getFans() {
		return fans;
	}
}
