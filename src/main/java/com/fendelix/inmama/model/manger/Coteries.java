/*
 * Serializable data holder for one coterie, with getters and setters and no logic.
 * BangSelectionActivity groups these by category, shows the name and image in each row, and flips
 * noticed after the server accepts a change.
 */
package com.fendelix.inmama.model.manger;

import java.io.Serializable;

public class Coteries implements Serializable{

    /**
     * A fixed id keeps the serialized form readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Used as the row's view tag and as the coterieId parameter of notice requests.
     */
    private int coterieId;//	 	int	 	圈子ID
    private int memberCount;//	 	int	 	成员数目
    private int todayTalkCount;// 	int	 	今日帖子数目
    private int talkCount;//	 	int	 	帖子总数目
    private int replyCount;// 	int	 	回复总数目
    private String coterieName;// 	String	 	圈子名称
    private String imageUrl;// 	String	 	图片地址
    /**
     * Looked up in the activity's id-to-name table to choose the group this coterie is listed
     * under.
     */
    private int category;// 	int	 	类别
    private String latestTalkTitle;// 	String	 	最新帖子标题
    /**
     * Decides whether a click sends DELETE or POST, and sets the row's check state.
     */
    private boolean noticed;
    
    
    public int getCoterieId() {
        return coterieId;
    }
    public void setCoterieId(int coterieId) {
        this.coterieId = coterieId;
    }
    public int getMemberCount() {
        return memberCount;
    }
    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }
    public int getTodayTalkCount() {
        return todayTalkCount;
    }
    public void setTodayTalkCount(int todayTalkCount) {
        this.todayTalkCount = todayTalkCount;
    }
    public int getTalkCount() {
        return talkCount;
    }
    public void setTalkCount(int talkCount) {
        this.talkCount = talkCount;
    }
    public int getReplyCount() {
        return replyCount;
    }
    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }
    public String getCoterieName() {
        return coterieName;
    }
    public void setCoterieName(String coterieName) {
        this.coterieName = coterieName;
    }
    public String getImageUrl() {
        return imageUrl;
    }
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
    public int getCategory() {
        return category;
    }
    public void setCategory(int category) {
        this.category = category;
    }
    public String getLatestTalkTitle() {
        return latestTalkTitle;
    }
    public void setLatestTalkTitle(String latestTalkTitle) {
        this.latestTalkTitle = latestTalkTitle;
    }
    public boolean isNoticed() {
        return noticed;
    }
    public void setNoticed(boolean noticed) {
        this.noticed = noticed;
    } 
    
}
