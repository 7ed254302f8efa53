package com.fendelix.inmama.util.youpaiyun;

public class UpYunException extends Exception {

	public UpYunException(String message) {
		super(message);
	}
}
