/*
 * Plain holder for the server's reply to a new talk: its id and upload credentials.
 */
package com.fendelix.inmama.model.talk;

public class PostTalk {

	public String talkId;

	public String policy;

	public String signature;

	public String bucket;

	public String url;
}
