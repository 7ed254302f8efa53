// Stand-in for the old WeChat SDK package com.tencent.mm.sdk.openapi (no registry serves it):
// it plays the installed WeChat app, takes every request and answers it with success by starting
// the app's <package>.wxapi.WXEntryActivity; its extras also carry the shared link, title, text.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {
	private static final String ERR_CODE = "wx_errCode";
	private static final String TRANSACTION = "wx_transaction";

	public static IWXAPI createWXAPI(final Context context, final String appId,
			boolean checkSignature) {
		return new IWXAPI() {
			private String registeredId = appId;

			@Override
			public boolean registerApp(String id) {
				registeredId = id;
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				return true;
			}

			/** The first WeChat version that shares to the timeline. */
			@Override
			public int getWXAppSupportAPI() {
				return 0x21020001;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				Intent answer = new Intent();
				answer.setClassName(context.getPackageName(),
						context.getPackageName() + ".wxapi.WXEntryActivity");
				answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				answer.putExtra("wx_appId", registeredId);
				answer.putExtra(TRANSACTION, req.transaction);
				answer.putExtra(ERR_CODE, BaseResp.ErrCode.ERR_OK);
				if (req instanceof SendMessageToWX.Req) {
					SendMessageToWX.Req send = (SendMessageToWX.Req) req;
					answer.putExtra("wx_scene", send.scene);
					answer.putExtra("wx_title", send.message.title);
					answer.putExtra("wx_description", send.message.description);
					if (send.message.mediaObject instanceof WXWebpageObject) {
						answer.putExtra("wx_webpageUrl",
								((WXWebpageObject) send.message.mediaObject).webpageUrl);
					}
				}
				context.startActivity(answer);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (!intent.hasExtra(ERR_CODE)) {
					return false;
				}
				SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
				resp.errCode = intent.getIntExtra(ERR_CODE, BaseResp.ErrCode.ERR_OK);
				resp.transaction = intent.getStringExtra(TRANSACTION);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
