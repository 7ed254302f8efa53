package com.fendelix.inmama.model.trends;

import java.util.Date;

/**
 * 一条动态。type_id: 1 发帖, 2 评论了你的帖子, 3 关注了人, 4 加入圈子
 */
public class DynamicBean {
	private int type_id;
	/** type 3: 1 表示被关注的是当前用户 */
	private int me;
	/** type 3: 1 表示当前用户已关注 userId1 */
	private int friend;
	private int userId1;
	private String userName1;
	private String userName2;
	private String coterieName;
	private Date dateline;
	private String icon;
	private int talkId;

	public int getType_id() {
		return type_id;
	}

	public int getMe() {
		return me;
	}

	public int getFriend() {
		return friend;
	}

	public void setFriend(int friend) {
		this.friend = friend;
	}

	public int getUserId1() {
		return userId1;
	}

	public String getUserName1() {
		return userName1;
	}

	public String getUserName2() {
		return userName2;
	}

	public String getCoterieName() {
		return coterieName;
	}

	public Date getDateline() {
		return dateline;
	}

	public String getIcon() {
		return icon;
	}

	public int getTalkId() {
		return talkId;
	}
}
