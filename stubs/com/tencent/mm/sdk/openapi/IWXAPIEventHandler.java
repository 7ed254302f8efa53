// Stand-in for the old WeChat SDK package com.tencent.mm.sdk.openapi (no registry serves it):
// receives what WeChat sends back to the app's WXEntryActivity.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
