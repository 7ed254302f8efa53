/*
 * Sends follow and unfollow requests for a talker as POST calls to "/favFriend" and reports the
 * outcome to an Android Handler. Each instance holds one Request built in the constructor and the
 * Response of its latest call. The static executeGZ and executeCancelGZ add the action and
 * talkerId parameters on the caller's thread. They then run Controller.execute on a new background
 * thread and post a Message whose what is the response code and whose obj is its message. The
 * interface methods only forward to these static methods.
 */
package com.fendelix.inmama.model.usercenter;

import android.os.Handler;
import android.os.Message;

import com.fendelix.inmama.base.web.Controller;
import com.fendelix.inmama.base.web.Request;
import com.fendelix.inmama.base.web.Response;
import com.fendelix.inmama.util.bean.Empty;

import java.io.IOException;

public class FansHTTPImpl implements InterFace_FansHTTP {
	/**
	 * Every instance gets the Controller singleton when it is constructed.
	 */
	public Controller controller = Controller.getInstance();
	public Request request;
	private Response<Empty> response;

	public FansHTTPImpl() {
		// The endpoint and method are fixed here, and the execute methods add the parameters
		// later.
		request = new Request(Request.Method.POST, "/favFriend");
	}

	/**
	 * Adds action=add and talkerId, then sends on a new thread. On IOException the handler gets
	 * 400 with "操作失败".
	 */
	public static void executeGZ(final FansHTTPImpl fansHTTPImpl,
			final Handler handler, int talkerId) {
		// Parameters are added before the thread starts, so the request is complete before execute
		// runs on the worker thread.
		fansHTTPImpl.request.addParam("action", "add");
		fansHTTPImpl.request.addParam("talkerId", String.valueOf(talkerId));
		new Thread() {
			public void run() {
				try {
					fansHTTPImpl.response = fansHTTPImpl.controller.execute(
							fansHTTPImpl.request, Empty.class);
					Message message = new Message();
					// Receivers tell outcomes apart by message.what: the server's code on success,
					// or 400 when execute throws IOException.
					message.what = fansHTTPImpl.response.code;
					message.obj = fansHTTPImpl.response.message;
					// sendMessage runs the handler's code on the handler's own Looper thread, not
					// on this worker thread.
					handler.sendMessage(message);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(400, "操作失败"));
				}
			};
		}.start();
	}

	/**
	 * Same flow as executeGZ, but with action=del.
	 */
	public static void executeCancelGZ(final FansHTTPImpl fansHTTPImpl,
			final Handler handler, int talkerId) {
		fansHTTPImpl.request.addParam("action", "del");
		fansHTTPImpl.request.addParam("talkerId", String.valueOf(talkerId));
		new Thread() {
			public void run() {
				try {
					fansHTTPImpl.response = fansHTTPImpl.controller.execute(
							fansHTTPImpl.request, Empty.class);
					Message message = new Message();
					message.what = fansHTTPImpl.response.code;
					message.obj = fansHTTPImpl.response.message;
					handler.sendMessage(message);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(400, "操作失败"));
				}
			};
		}.start();
	}

	@Override
	public void guanZhu(FansHTTPImpl fh, Handler handler, int talkerId) {
		executeGZ(fh, handler, talkerId);
	}

	@Override
	public void cancelGuanZhu(FansHTTPImpl fh, Handler handler, int talkerId) {
		executeCancelGZ(fh, handler, talkerId);
	}

	/**
	 * Returns a new instance, so its request and response fields belong to that caller alone.
	 */
	public static FansHTTPImpl getFansHTTPImpl() {
		return new FansHTTPImpl();
	}

}
