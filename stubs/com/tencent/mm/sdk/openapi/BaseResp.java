// Stand-in for the old WeChat SDK package com.tencent.mm.sdk.openapi (no registry serves it):
// WeChat's answer to a request.
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {
	public interface ErrCode {
		int ERR_OK = 0;
	}

	public int errCode;
	public String transaction;
}
