// Stand-in for the old WeChat SDK package com.tencent.mm.sdk.openapi (no registry serves it):
// a request to WeChat.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
	public String transaction;
}
