package com.fendelix.inmama.model.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fendelix.inmama.BackendTestCase;
import com.fendelix.inmama.R;
import com.fendelix.inmama.base.web.Controller;
import com.fendelix.inmama.base.web.Request.Method;
import com.fendelix.inmama.model.login.LoginRegisterActivity;
import com.fendelix.inmama.model.manger.Coteries;
import com.fendelix.inmama.model.note.CoterieTalks;
import com.fendelix.inmama.model.talk.PostTalk;
import com.fendelix.inmama.model.talk.PostTalkActivity;
import com.fendelix.inmama.model.talk.ReplyTalkActivity;
import com.fendelix.inmama.util.image.ImageLoader;
import com.fendelix.inmama.util.youpaiyun.UpYunException;
import com.fendelix.inmama.util.youpaiyun.Uploader;
import com.fendelix.inmama.wxapi.WXEntryActivity;

import zrc.widget.ZrcListView;

/** Talk jobs: read a talk, post, reply, view a picture, share to WeChat Moments. */
public class TalkJobsTest extends BackendTestCase {

	private static File picture(int w, int h) throws Exception {
		File f = File.createTempFile("pic", ".png");
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF3366CC);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** The first coterie as the coterie catalogue gives it. */
	private static Coteries coterie() throws Exception {
		return call(Coteries.class, Method.GET, "/coteries", "category", "-1").dataList.get(0);
	}

	/** Posts a talk as the logged-in user, its picture uploaded when given; returns its id. */
	private static String talk(Coteries c, String title, String content, File pic) throws Exception {
		PostTalk pt = call(PostTalk.class, Method.POST, "/coterieTalks", "coterieId", String.valueOf(c.getCoterieId()),
				"talkTitle", title, "firstReplyContent", content, "imgBack", pic != null ? "1" : "0").data;
		if (pic != null) {
			Uploader.upload(pt.policy, pt.signature, pt.bucket, pic.getPath());
		}
		return pt.talkId;
	}

	private static void reply(String talkId, String content, File pic) throws Exception {
		PostTalk pt = call(PostTalk.class, Method.POST, "/talk", "talkId", talkId, "talkTitle", "",
				"replyContent", content, "imgBack", pic != null ? "1" : "0").data;
		if (pic != null) {
			Uploader.upload(pt.policy, pt.signature, pt.bucket, pic.getPath());
		}
	}

	private static ZrcListView list(Activity a, int id) {
		return (ZrcListView) a.findViewById(id);
	}

	/** Adapter rows of the list (without header and footer). */
	private static int rows(ListView l) {
		return l.getAdapter() == null ? 0 : l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	/** The view of adapter row i, laid out. */
	private static View row(ListView l, int i) {
		l.setSelection(l.getHeaderViewsCount() + i);
		shadowOf(Looper.getMainLooper()).idle();
		return l.getChildAt(l.getHeaderViewsCount() + i - l.getFirstVisiblePosition());
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static Bitmap shown(ImageView v) {
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	/** Opens a coterie's page, then the talk at row i; returns the talk screen. */
	private static Group_Info_Content_Activity openFromCoterie(Coteries c, int i) {
		Activity list = Robolectric.buildActivity(Group_Info_Content_List_Activity.class, homeIntent(c)).setup().get();
		ZrcListView l = list(list, R.id.zListView_fragment_note);
		waitFor(() -> rows(l) > i);
		l.performItemClick(row(l, i), l.getHeaderViewsCount() + i, i);
		Intent intent = next(list);
		assertEquals(c.getCoterieName(), intent.getStringExtra("_title"));
		Group_Info_Content_Activity talk = Robolectric.buildActivity(Group_Info_Content_Activity.class, intent).setup().get();
		waitFor(() -> rows(list(talk, R.id.zListView_group_info_activity)) > 0);
		return talk;
	}

	private static Intent homeIntent(Coteries c) {
		return new Intent(RuntimeEnvironment.getApplication(), Group_Info_Content_List_Activity.class).putExtra("coteries", c);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The coterie page's post button opens the post screen. */
	private static PostTalkActivity openPost(Activity home) {
		click(home, R.id.group_info_edit_btn);
		Intent intent = next(home);
		return Robolectric.buildActivity(PostTalkActivity.class, intent).setup().get();
	}

	/** Picks a picture through the photo menu, answered as a gallery does: a content Uri with the file in its _data column. */
	private static void pick(Activity a, File pic) {
		click(a, R.id.post_talk_btn_photo);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
		Intent get = next(a);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		Uri uri = Uri.parse("content://gallery/images/" + pic.getName());
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
		cursor.setResults(new Object[][] { { pic.getPath() } });
		shadowOf(a.getContentResolver()).setCursor(uri, cursor);
		shadowOf(a).receiveResult(get, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(View.VISIBLE, a.findViewById(R.id.photo_block).getVisibility());
	}

	private static int shareReceivers() {
		int n = 0;
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			n += w.intentFilter.hasAction("WXEntryActivity.ACTION_SHARE_RETURN") ? 1 : 0;
		}
		return n;
	}

	/** WeChat's answer to a share comes back through WXEntryActivity. */
	private static void answer(Intent wx) {
		assertEquals(WXEntryActivity.class.getName(), wx.getComponent().getClassName());
		assertEquals(1, wx.getIntExtra("wx_scene", 0));
		Robolectric.buildActivity(WXEntryActivity.class, wx).setup();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readATalkWithRepliesThenPullToRefreshAndLoadMore() throws Exception {
		login(register("读帖妈妈", PASSWORD), PASSWORD);
		Coteries c = coterie();
		String id = talk(c, "宝宝第一次翻身", "今天宝宝翻身了", picture(40, 30));
		Group_Info_Content_Activity a = openFromCoterie(c, 0);
		ZrcListView l = list(a, R.id.zListView_group_info_activity);
		assertEquals(1, rows(l));
		View first = row(l, 0);
		assertEquals("读帖妈妈", text(first, R.id.group_info_content_listview_item_icon_title_nickname_louzhu));
		assertEquals("宝宝第一次翻身", text(first, R.id.content_group_info_content_listview_item_reply_title_c_louzhu_layout2));
		assertEquals("今天宝宝翻身了", text(first, R.id.content_group_info_content_listview_item_reply_text_louzhu));
		assertEquals(11, text(first, R.id.content_group_info_content_listview_item_reply_time_louzhu).length());
		assertEquals(View.VISIBLE, first.findViewById(R.id.llEmpty).getVisibility()); // no reply yet: the sofa tip
		ImageView img = (ImageView) first.findViewById(R.id.group_info_content_listview_item_Img_louzhu);
		waitFor(() -> shown(img) != null);
		assertEquals(40, shown(img).getWidth());
		assertEquals(100, a.thumb.getWidth()); // the share thumbnail is made from that picture

		for (int i = 1; i <= 10; i++) {
			reply(id, "回复" + i, null);
		}
		l.refresh();
		waitFor(() -> rows(l) == 10);
		assertEquals(View.GONE, row(l, 0).findViewById(R.id.llEmpty).getVisibility());
		assertEquals("回复1", text(row(l, 1), R.id.group_info_content_listview_item_content));
		row(l, 9);
		waitFor(() -> rows(l) == 11);
		assertEquals("回复10", text(row(l, 10), R.id.group_info_content_listview_item_content));
	}

	@Test
	public void scrollingWhileAPullToRefreshIsUnderWayShowsOnlyRowsTheListWasToldOf() throws Exception {
		login(register("滚动妈妈", PASSWORD), PASSWORD);
		Coteries c = coterie();
		String id = talk(c, "边刷新边滚动", "十一楼", null);
		for (int i = 1; i <= 10; i++) {
			reply(id, "回复" + i, null);
		}
		Group_Info_Content_Activity a = openFromCoterie(c, 0);
		ZrcListView l = list(a, R.id.zListView_group_info_activity);
		row(l, 9);
		waitFor(() -> rows(l) == 11);
		l.refresh();
		shadowOf(Looper.getMainLooper()).idle();
		// page 1 (10 rows) has come in; the user scrolls to the end before the screen takes it
		for (int i = 0; i < 750 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Thread-")); i++) {
			Thread.sleep(20);
		}
		for (int i = 0; i < 20; i++) {
			l.scrollListBy(l.getHeight() / 2);
		}
		waitFor(() -> rows(l) == 10);
	}

	@Test
	public void postATalkWithAPickedPictureRotatedOnceThenTextOnlyEachShownAtTheTopWithoutAPull() throws Exception {
		login(register("发帖妈妈", PASSWORD), PASSWORD);
		Coteries c = coterie();
		Activity home = Robolectric.buildActivity(Group_Info_Content_List_Activity.class, homeIntent(c)).setup().get();
		ZrcListView l = list(home, R.id.zListView_fragment_note);
		waitFor(() -> l.getAdapter() != null);
		PostTalkActivity q = openPost(home);
		pick(q, picture(40, 20));
		click(q, R.id.btn_rotate1);
		type(q, R.id.title_input, "带图");
		type(q, R.id.content_input, "转了一次的图");
		click(q, R.id.ivTitleBtnRighimg);
		waitFor(q::isFinishing);
		shadowOf(home).receiveResult(q.getIntent(), shadowOf(q).getResultCode(), null);
		waitFor(() -> rows(l) > 0 && text(row(l, 0), R.id.fragment_note_adapter_layout2_title).equals("带图"));
		ImageView img = (ImageView) row(l, 0).findViewById(R.id.fragment_note_adapter_layout2_img);
		waitFor(() -> shown(img) != null);
		assertEquals(20, shown(img).getWidth());
		assertEquals(40, shown(img).getHeight());

		PostTalkActivity p = openPost(home);
		click(p, R.id.ivTitleBtnRighimg);
		assertEquals(p.getString(R.string.post_talk_no_title), toast());
		type(p, R.id.title_input, "只有文字");
		click(p, R.id.ivTitleBtnRighimg);
		assertEquals(p.getString(R.string.post_talk_no_content), toast());
		type(p, R.id.content_input, "没有图片的帖子");
		click(p, R.id.ivTitleBtnRighimg);
		waitFor(p::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		shadowOf(home).receiveResult(p.getIntent(), Activity.RESULT_OK, null);
		waitFor(() -> text(row(l, 0), R.id.fragment_note_adapter_layout2_title).equals("只有文字"));
		View top = row(l, 0);
		assertEquals("没有图片的帖子", text(top, R.id.fragment_note_adapter_layout2_content));
		assertEquals(null, shown((ImageView) top.findViewById(R.id.fragment_note_adapter_layout2_img)));
	}

	@Test
	public void replyWhenLoggedOutGoesThroughLoginThenRepliesWithAndWithoutAPicture() throws Exception {
		login(register("楼主妈妈", PASSWORD), PASSWORD);
		Coteries c = coterie();
		String id = talk(c, "求推荐辅食", "六个月宝宝吃什么", null);
		RuntimeEnvironment.getApplication().getSharedPreferences("Login", Context.MODE_PRIVATE).edit().clear().commit();
		String phone = register("回帖妈妈", PASSWORD);
		Group_Info_Content_Activity a = openFromCoterie(c, 0);
		ZrcListView l = list(a, R.id.zListView_group_info_activity);

		click(a, R.id.group_info_replyTack_icon_layout);
		Intent toLogin = next(a);
		LoginRegisterActivity login = Robolectric.buildActivity(LoginRegisterActivity.class, toLogin).setup().get();
		type(login, R.id.username_input, phone);
		type(login, R.id.password_input, PASSWORD);
		click(login, R.id.btn_login);
		waitFor(login::isFinishing);
		shadowOf(a).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
		Intent toReply = next(a);
		assertEquals(id, toReply.getStringExtra("coteiresId"));
		ReplyTalkActivity r = Robolectric.buildActivity(ReplyTalkActivity.class, toReply).setup().get();
		assertEquals("回复：" + c.getCoterieName(), ((TextView) r.findViewById(R.id.title_input)).getText().toString());
		click(r, R.id.ivTitleBtnRighimg);
		assertEquals(r.getString(R.string.post_talk_no_content), toast());
		pick(r, picture(50, 30));
		click(r, R.id.btn_rotate1);
		pick(r, picture(30, 50)); // picked again: the new picture starts unrotated
		type(r, R.id.content_input, "试试南瓜泥");
		click(r, R.id.ivTitleBtnRighimg);
		waitFor(r::isFinishing);
		shadowOf(a).receiveResult(toReply, shadowOf(r).getResultCode(), null);
		waitFor(() -> rows(l) == 2);
		View reply = row(l, 1);
		assertEquals("回帖妈妈", text(reply, R.id.group_info_content_listview_item_name_));
		assertEquals("试试南瓜泥", text(reply, R.id.group_info_content_listview_item_content));
		ImageView img = (ImageView) reply.findViewById(R.id.group_info_content_listview_item_Img2);
		waitFor(() -> shown(img) != null);
		assertEquals(50, shown(img).getHeight());

		click(a, R.id.group_info_replyTack_icon_layout);
		toReply = next(a);
		ReplyTalkActivity r2 = Robolectric.buildActivity(ReplyTalkActivity.class, toReply).setup().get();
		assertEquals("回复：求推荐辅食", ((TextView) r2.findViewById(R.id.title_input)).getText().toString());
		type(r2, R.id.content_input, "米粉也可以");
		click(r2, R.id.ivTitleBtnRighimg);
		waitFor(r2::isFinishing);
		shadowOf(a).receiveResult(toReply, shadowOf(r2).getResultCode(), null);
		waitFor(() -> rows(l) == 3);
		assertEquals("米粉也可以", text(row(l, 2), R.id.group_info_content_listview_item_content));
		assertEquals(View.GONE, row(l, 2).findViewById(R.id.group_info_content_listview_item_layout).getVisibility());
	}

	/** A post screen for coterie c and a reply screen for talk id. */
	private static Activity[] postAndReply(Coteries c, String id) {
		return new Activity[] {
				Robolectric.buildActivity(PostTalkActivity.class, new Intent().putExtra("coteiresId", String.valueOf(c.getCoterieId()))).setup().get(),
				Robolectric.buildActivity(ReplyTalkActivity.class, new Intent().putExtra("coteiresId", id).putExtra("name", "图")).setup().get() };
	}

	/** The picture the server holds for the newest talk of c (i 0) or the last reply to talk id (i 1). */
	private static Bitmap uploaded(int i, Coteries c, String id) throws Exception {
		String url = i == 0
				? call(CoterieTalks.class, Method.GET, "/coterieTalks", "coterieId", String.valueOf(c.getCoterieId()), "page", "1").dataList.get(0).getTalkImgUrl()
				: call(Talk.class, Method.GET, "/talk", "talkId", id, "page", "1").dataList.get(2).getReplyImageUrl();
		return new ImageLoader(RuntimeEnvironment.getApplication()).getBitmap(url);
	}

	@Test
	public void aRotatedPictureWhoseUploadFailedIsTurnedOnlyOnceWhenPostOrReplyIsTappedAgain() throws Exception {
		login(register("重传妈妈", PASSWORD), PASSWORD);
		Coteries c = coterie();
		String id = talk(c, "重传", "图没传上", null);
		Activity[] screens = postAndReply(c, id);
		for (int i = 0; i < 2; i++) {
			Activity s = screens[i];
			pick(s, picture(40, 20));
			click(s, R.id.btn_rotate1);
			type(s, R.id.title_input, "转了一次");
			type(s, R.id.content_input, "再点一次");
			server.down("/inmama");
			ShadowToast.reset();
			click(s, R.id.ivTitleBtnRighimg);
			waitFor(() -> s.getString(R.string.post_talk_faild).equals(toast()));
			server.down();
			click(s, R.id.ivTitleBtnRighimg);
			waitFor(s::isFinishing);
			assertEquals(20, uploaded(i, c, id).getWidth());
			assertEquals(40, uploaded(i, c, id).getHeight());
		}
	}

	@Test
	public void aPictureFromAProviderWithoutAFilePathIsPostedAndReplied() throws Exception {
		login(register("文档妈妈", PASSWORD), PASSWORD);
		Coteries c = coterie();
		String id = talk(c, "文档", "选的图没有路径", null);
		reply(id, "先回一个", null);
		Activity[] screens = postAndReply(c, id);
		for (int i = 0; i < 2; i++) {
			Activity s = screens[i];
			click(s, R.id.post_talk_btn_photo);
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
			Intent get = next(s);
			Uri uri = Uri.parse("content://documents/image/" + i);
			RoboCursor cursor = new RoboCursor();
			cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
			cursor.setResults(new Object[][] { { null } });
			shadowOf(s.getContentResolver()).setCursor(uri, cursor);
			shadowOf(s.getContentResolver()).registerInputStream(uri, new FileInputStream(picture(30, 60)));
			shadowOf(s).receiveResult(get, Activity.RESULT_OK, new Intent().setData(uri));
			type(s, R.id.title_input, "文档里的图");
			type(s, R.id.content_input, "没有路径");
			click(s, R.id.ivTitleBtnRighimg);
			waitFor(s::isFinishing);
			assertEquals(30, uploaded(i, c, id).getWidth());
		}
	}

	@Test
	public void aNetworkErrorOnATalkEndsTheRefreshAndTheDialogAndReplyStillOpens() throws Exception {
		login(register("断网妈妈", PASSWORD), PASSWORD);
		Coteries c = coterie();
		talk(c, "断网了", "打不开", null);
		Group_Info_Content_Activity a = openFromCoterie(c, 0);
		ZrcListView l = list(a, R.id.zListView_group_info_activity);
		server.down("/talk");
		l.refresh();
		waitFor(() -> "刷新失败".equals(((TextView) l.getAdapter().getView(0, null, l)).getText().toString()));
		assertEquals(1, rows(l));
		Group_Info_Content_Activity b = Robolectric.buildActivity(Group_Info_Content_Activity.class, a.getIntent()).setup().get();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		click(b, R.id.group_info_replyTack_icon_layout);
		assertEquals(c.getCoterieName(), next(b).getStringExtra("name"));
	}

	@Test
	public void tappingAPostOrReplyPictureViewsItsCachedFile() throws Exception {
		login(register("看图妈妈", PASSWORD), PASSWORD);
		Coteries c = coterie();
		reply(talk(c, "晒娃", "看看我家宝宝", picture(40, 30)), "我家的", picture(30, 50));
		Group_Info_Content_Activity a = openFromCoterie(c, 0);
		ZrcListView l = list(a, R.id.zListView_group_info_activity);
		waitFor(() -> rows(l) == 2);
		int[][] pics = { { R.id.group_info_content_listview_item_Img_louzhu, 40 }, { R.id.group_info_content_listview_item_Img2, 30 } };
		for (int i = 0; i < 2; i++) {
			ImageView img = (ImageView) row(l, i).findViewById(pics[i][0]);
			waitFor(() -> shown(img) != null);
			img.performClick();
			Intent view = next(a);
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("image/*", view.getType());
			assertEquals(pics[i][1], BitmapFactory.decodeFile(view.getData().getPath()).getWidth());
		}
	}

	@Test
	public void shareToMomentsFromTheTalkAndFromAPostAndAReply() throws Exception {
		login(register("分享妈妈", PASSWORD), PASSWORD);
		Coteries c = coterie();
		String id = talk(c, "周末亲子游", "去动物园", null);
		Group_Info_Content_Activity a = openFromCoterie(c, 0);
		int before = shareReceivers();
		click(a, R.id.group_info_TitleBtnRigh);
		Intent wx = next(a);
		assertEquals("http://www.share.example/m/post.html?talkId=" + id, wx.getStringExtra("wx_webpageUrl"));
		assertEquals("周末亲子游", wx.getStringExtra("wx_title"));
		assertEquals("去动物园", wx.getStringExtra("wx_description"));
		assertEquals(before + 1, shareReceivers());
		answer(wx);
		assertEquals(before, shareReceivers());

		click(a, R.id.group_info_replyTack_icon_layout);
		ReplyTalkActivity r = Robolectric.buildActivity(ReplyTalkActivity.class, next(a)).setup().get();
		type(r, R.id.content_input, "一起去");
		click(r, R.id.share_to);
		click(r, R.id.ivTitleBtnRighimg);
		waitFor(() -> shadowOf(r).peekNextStartedActivity() != null);
		wx = next(r);
		assertEquals("http://www.talkapp.example/m/post.html?talkId=" + id, wx.getStringExtra("wx_webpageUrl"));
		assertEquals("一起去", wx.getStringExtra("wx_description"));
		answer(wx);
		assertTrue(r.isFinishing());

		Activity home = Robolectric.buildActivity(Group_Info_Content_List_Activity.class, homeIntent(c)).setup().get();
		PostTalkActivity p = openPost(home);
		type(p, R.id.title_input, "分享的帖子");
		type(p, R.id.content_input, "也发到朋友圈");
		click(p, R.id.share_to);
		click(p, R.id.ivTitleBtnRighimg);
		waitFor(() -> shadowOf(p).peekNextStartedActivity() != null);
		wx = next(p);
		assertEquals("分享的帖子", wx.getStringExtra("wx_title"));
		assertEquals("http://www.talkapp.example/m/post.html?talkId=" + (Integer.parseInt(id) + 1), wx.getStringExtra("wx_webpageUrl"));
		assertFalse(p.isFinishing());
		answer(wx.putExtra("wx_errCode", -2)); // cancelled in WeChat
		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
	}

	@Test
	public void aRefusedUploadIsAnUpYunExceptionShownAsPostTalkFaildAndARefusedPostKeepsItsScreen() throws Exception {
		login(register("上传妈妈", PASSWORD), PASSWORD);
		Coteries c = coterie();
		File pic = picture(20, 20);
		PostTalk pt = call(PostTalk.class, Method.POST, "/coterieTalks", "coterieId", String.valueOf(c.getCoterieId()),
				"talkTitle", "签名", "firstReplyContent", "错的签名", "imgBack", "1").data;
		try {
			Uploader.upload(pt.policy, (pt.signature.startsWith("0") ? "1" : "0") + pt.signature.substring(1), pt.bucket,
					pic.getPath());
			throw new AssertionError("a wrong signature was accepted");
		} catch (UpYunException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("403"));
		}

		PostTalkActivity p = openPost(Robolectric.buildActivity(Group_Info_Content_List_Activity.class, homeIntent(c)).setup().get());
		pick(p, pic);
		type(p, R.id.title_input, "传不上去");
		type(p, R.id.content_input, "图片已经没了");
		pic.delete();
		click(p, R.id.ivTitleBtnRighimg);
		waitFor(() -> p.getString(R.string.post_talk_faild).equals(toast()));
		assertFalse(p.isFinishing());

		// the server has lost the session: post and reply get 401, their screens stay open
		Group_Info_Content_Activity a = openFromCoterie(c, 0);
		click(a, R.id.group_info_replyTack_icon_layout);
		ReplyTalkActivity r = Robolectric.buildActivity(ReplyTalkActivity.class, next(a)).setup().get();
		type(r, R.id.content_input, "会话已失效");
		Controller.getInstance().clear();
		for (Activity screen : new Activity[] { p, r }) {
			click(screen, R.id.ivTitleBtnRighimg);
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			assertFalse(screen.isFinishing());
		}
	}

	@Test
	public void imageLoaderServesADownloadedPictureFromItsCacheUntilTheCacheIsCleared() throws Exception {
		login(register("缓存妈妈", PASSWORD), PASSWORD);
		PostTalk pt = call(PostTalk.class, Method.POST, "/coterieTalks", "coterieId", String.valueOf(coterie().getCoterieId()),
				"talkTitle", "缓存", "firstReplyContent", "图", "imgBack", "1").data;
		Uploader.upload(pt.policy, pt.signature, pt.bucket, picture(40, 30).getPath());
		Context app = RuntimeEnvironment.getApplication();
		ImageLoader loader = new ImageLoader(app);
		ImageView v = new ImageView(app);
		loader.DisplayImage(pt.url, v, false);
		waitFor(() -> shown(v) != null);
		File cached = new File(loader.fileCache.getSavePath(pt.url));
		assertEquals(40, BitmapFactory.decodeFile(cached.getPath()).getWidth());

		Uploader.upload(pt.policy, pt.signature, pt.bucket, picture(60, 60).getPath());
		ImageView again = new ImageView(app);
		new ImageLoader(app).DisplayImage(pt.url, again, true);
		assertEquals(40, shown(again).getWidth());
		assertEquals(40, new ImageLoader(app).getBitmap(pt.url).getWidth());
		cached.delete();
		assertEquals(60, new ImageLoader(app).getBitmap(pt.url).getWidth());
	}
}
