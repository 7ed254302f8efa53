package com.fendelix.inmama.model.usercenter;

import android.os.Handler;

/**
 * FansHTTPImpl implements this by delegating to its static executeGZ and executeCancelGZ.
 */
public interface InterFace_FansHTTP {
	public void  guanZhu(FansHTTPImpl fh,Handler handler,int talkerId);
	public void  cancelGuanZhu(FansHTTPImpl fh,Handler handler,int talkerId);
}
