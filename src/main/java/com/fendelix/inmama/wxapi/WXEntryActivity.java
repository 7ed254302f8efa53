package com.fendelix.inmama.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信分享的回调页面：每次分享返回(成功、取消或失败)都广播 ACTION_SHARE_RETURN，等待它的页面不看结果
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String WX_APP_ID = "WX_APP_ID_PLACEHOLDER";

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, WX_APP_ID, false);
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		sendBroadcast(new Intent("WXEntryActivity.ACTION_SHARE_RETURN"));
		finish();
	}
}
