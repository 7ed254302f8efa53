package com.fendelix.inmama.model.usercenter.child_InfoEdit;

/**
 * /upyunImg 返回的头像上传凭证
 */
public class UpLoadIcon {
	private String policy;
	private String signature;
	private String bucket;

	public String getPolicy() {
		return policy;
	}

	public String getSignature() {
		return signature;
	}

	public String getBucket() {
		return bucket;
	}
}
