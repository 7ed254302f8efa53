/*
 * Holds one reply in a talk: the talk title, the reply's id, text, image URL and time, and the
 * replier's id, nickname and avatar URL. Each field has a plain getter and setter with no checks,
 * and fields stay null or 0 until set.
 */
package com.fendelix.inmama.model.content;

/**评论MODEL
 */
public class Talk {
	private String talkTitle;
	private int replyId;
	private String replyContent;
	private String replyImageUrl;
	/**
	 * Kept as a String, so any parsing or formatting is left to the code that reads it.
	 */
	private String replyTime;
	private int talkerId;
	private String talkerNickname;
	private String talkerImageUrl;
	
	public String getTalkTitle() {
		return talkTitle;
	}
	public void setTalkTitle(String talkTitle) {
		this.talkTitle = talkTitle;
	}
	public int getReplyId() {
		return replyId;
	}
	public void setReplyId(int replyId) {
		this.replyId = replyId;
	}
	public String getReplyContent() {
		return replyContent;
	}
	public void setReplyContent(String replyContent) {
		this.replyContent = replyContent;
	}
	public String getReplyImageUrl() {
		return replyImageUrl;
	}
	public void setReplyImageUrl(String replyImageUrl) {
		this.replyImageUrl = replyImageUrl;
	}
	public String getReplyTime() {
		return replyTime;
	}
	public void setReplyTime(String replyTime) {
		this.replyTime = replyTime;
	}
	public int getTalkerId() {
		return talkerId;
	}
	public void setTalkerId(int talkerId) {
		this.talkerId = talkerId;
	}
	public String getTalkerNickname() {
		return talkerNickname;
	}
	public void setTalkerNickname(String talkerNickname) {
		this.talkerNickname = talkerNickname;
	}
	public String getTalkerImageUrl() {
		return talkerImageUrl;
	}
	public void setTalkerImageUrl(String talkerImageUrl) {
		this.talkerImageUrl = talkerImageUrl;
	}
}
