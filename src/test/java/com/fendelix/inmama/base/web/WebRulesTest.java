package com.fendelix.inmama.base.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.widget.EditText;

import com.fendelix.inmama.BackendTestCase;
import com.fendelix.inmama.base.web.Request.Method;
import com.fendelix.inmama.model.login.UserInfo;
import com.fendelix.inmama.model.manger.Coteries;
import com.fendelix.inmama.util.VerifyUtil;

/** The rules the account jobs rest on: Request's encoding, Controller's parsing, VerifyUtil's checks. */
public class WebRulesTest extends BackendTestCase {

	private static String body(HttpUriRequest r) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((HttpEntityEnclosingRequest) r).getEntity().writeTo(out);
		return out.toString("UTF-8");
	}

	@Test
	public void requestSendsQueryFormOrMultipart() throws Exception {
		HttpUriRequest get = new Request(Method.GET, "/coteries").addParam("q", "妈妈 a&b=c").toHttpRequest("h:1");
		assertEquals("http://h:1/coteries?q=%E5%A6%88%E5%A6%88+a%26b%3Dc", get.getURI().toString());
		HttpUriRequest del = new Request(Method.DELETE, "/coterieNotice").addParam("coterieId", "3")
				.addParam("token", "t").toHttpRequest("h:1");
		assertEquals("DELETE", del.getMethod());
		String query = del.getURI().getRawQuery();
		assertTrue(query.equals("coterieId=3&token=t") || query.equals("token=t&coterieId=3"));
		assertNull(new Request(Method.GET, "/talk").toHttpRequest("h:1").getURI().getQuery());

		HttpUriRequest post = new Request(Method.POST, "/login").addParam("nickName", "新妈妈").toHttpRequest("h:1");
		assertTrue(post.getFirstHeader("Content-Type").getValue().startsWith("application/x-www-form-urlencoded"));
		assertEquals("nickName=%E6%96%B0%E5%A6%88%E5%A6%88", body(post));
		HttpUriRequest put = new Request(Method.PUT, "/userpassword").addParam("newpwd", "a b").toHttpRequest("h:1");
		assertEquals("PUT", put.getMethod());
		assertEquals("newpwd=a+b", EntityUtils.toString(((HttpEntityEnclosingRequest) put).getEntity()));

		File f = File.createTempFile("icon", ".jpg");
		Files.write(f.toPath(), "JPEGDATA".getBytes(StandardCharsets.UTF_8));
		HttpUriRequest multi = new Request(Method.POST, "/upyunImg").addParam("k", "v").addFile("talkerImage", f)
				.toHttpRequest("h:1");
		assertTrue(multi.getFirstHeader("Content-Type").getValue().startsWith("multipart/form-data; boundary="));
		String parts = body(multi);
		assertTrue(parts, parts.contains("name=\"talkerImage\"; filename=\"" + f.getName() + "\""));
		assertTrue(parts.contains("JPEGDATA"));
		assertTrue(parts.contains("name=\"k\"") && parts.contains("\r\n\r\nv\r\n"));
	}

	@Test
	public void controllerParsesObjectAndArrayResultsAndLeavesOthersEmpty() throws Exception {
		String phone = register(null, "secret");
		Controller c = Controller.getInstance();
		Request login = new Request(Method.POST, "/login").addParam("userId", phone).addParam("getToken", "1");
		Response<UserInfo> ok = c.execute(login.addParam("password", "secret"), UserInfo.class);
		assertEquals(200, ok.code);
		assertEquals("妈妈" + phone.substring(7), ok.data.getNickName());
		assertFalse(ok.data.getToken().isEmpty());
		assertNull(ok.dataList);

		Response<Coteries> list = c.execute(new Request(Method.GET, "/coteries").addParam("category", "-1"), Coteries.class);
		assertEquals(200, list.code);
		assertNull(list.data);
		assertTrue(list.dataList.size() >= 12);
		assertFalse(list.dataList.get(0).getCoterieName().isEmpty());

		Response<UserInfo> bad = c.execute(login.addParam("password", "wrong"), UserInfo.class);
		assertEquals(400, bad.code);
		assertNull(bad.data);
		assertNull(bad.dataList);
		assertNull(bad.message);
		Response<UserInfo> untyped = c.execute(new Request(Method.GET, "/verification").addParam("phone_number", "1"), null);
		assertEquals(400, untyped.code);
		assertEquals(200, c.execute(login.addParam("password", "secret"), null).code);
	}

	@Test
	public void verifyUtilTrimsTheFieldsItChecks() {
		Context ctx = RuntimeEnvironment.getApplication();
		EditText a = new EditText(ctx), b = new EditText(ctx);
		a.setText("  ");
		assertFalse(VerifyUtil.verifyNotEmpty(ctx, a, "空"));
		assertEquals("空", ShadowToast.getTextOfLatestToast());
		a.setText(" pw ");
		assertTrue(VerifyUtil.verifyNotEmpty(ctx, a, "空"));
		assertFalse(VerifyUtil.verifyNotEmpty(ctx, null, "空"));

		assertTrue(VerifyUtil.verifyEquals(ctx, a, "pw", "错"));
		assertFalse(VerifyUtil.verifyEquals(ctx, a, " pw ", "旧密码错误"));
		assertEquals("旧密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(VerifyUtil.verifyEquals(ctx, a, (String) null, "错"));

		b.setText("pw");
		assertTrue(VerifyUtil.verifyEquals(ctx, a, b, "不一致"));
		b.setText("pw2");
		assertFalse(VerifyUtil.verifyEquals(ctx, a, b, "两次密码不一致"));
		assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
		assertFalse(VerifyUtil.verifyEquals(ctx, a, (EditText) null, "不一致"));
	}
}
