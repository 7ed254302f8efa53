/*
 * Plain data holder for one talk in a group, pairing the group's id and name with the talk's
 * title, content, image, author name, title and avatar, creation time and two counters. The
 * adapters render the counters as text and hide their containers when the text is exactly "0";
 * createTime is formatted as relative time by PrettyTime.
 */
package com.fendelix.inmama.model.note;

import java.util.Date;

public class CoterieTalks {
	private int coterieId;
	private String coterieName;
	private String talkImgUrl;
	private String talkContent;
	private int talkId;
	private String talkTitle;
	private String talkerName;
	private String talkerTitle;
	private String talkerImageUrl;
	/**
	 * Passed to PrettyTime.format in the reply rows of both adapters.
	 */
	private Date createTime;
	/**
	 * Kept as text; the adapters compare it to the literal "0", so any other spelling of zero
	 * still shows the counter.
	 */
	private String replyCount;
	private String favTimes;

	public int getCoterieId() {
		return coterieId;
	}

	public void setCoterieId(int coterieId) {
		this.coterieId = coterieId;
	}

	public String getFavTimes() {
		return favTimes;
	}

	public void setFavTimes(String favTimes) {
		this.favTimes = favTimes;
	}

	public String getCoterieName() {
		return coterieName;
	}

	public void setCoterieName(String coterieName) {
		this.coterieName = coterieName;
	}

	public String getTalkImgUrl() {
		return talkImgUrl;
	}

	public void setTalkImgUrl(String talkImgUrl) {
		this.talkImgUrl = talkImgUrl;
	}

	public String getTalkContent() {
		return talkContent;
	}

	public void setTalkContent(String talkContent) {
		this.talkContent = talkContent;
	}

	public int getTalkId() {
		return talkId;
	}

	public void setTalkId(int talkId) {
		this.talkId = talkId;
	}

	public String getTalkTitle() {
		return talkTitle;
	}

	public void setTalkTitle(String talkTitle) {
		this.talkTitle = talkTitle;
	}

	public String getTalkerName() {
		return talkerName;
	}

	public void setTalkerName(String talkerName) {
		this.talkerName = talkerName;
	}

	public String getTalkerTitle() {
		return talkerTitle;
	}

	public void setTalkerTitle(String talkerTitle) {
		this.talkerTitle = talkerTitle;
	}

	public String getTalkerImageUrl() {
		return talkerImageUrl;
	}

	public void setTalkerImageUrl(String talkerImageUrl) {
		this.talkerImageUrl = talkerImageUrl;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(String replyCount) {
		this.replyCount = replyCount;
	}

}
