/*
 * Filled by Controller.execute with the HTTP status, server message and a single or list payload.
 */
package com.fendelix.inmama.base.web;

import java.util.List;

public class Response<T>{
	public static final int NETWORK_ERROR = -1;
	public int code;
	public String message;
	public T data;
	public List<T> dataList;
}
