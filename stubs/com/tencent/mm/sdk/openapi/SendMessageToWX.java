// Stand-in for the old WeChat SDK package com.tencent.mm.sdk.openapi (no registry serves it):
// a share request and its answer.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {
	public static class Req extends BaseReq {
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;
	}

	public static class Resp extends BaseResp {
	}
}
