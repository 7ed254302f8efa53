/*
 * A screen for writing a reply to a forum talk. The title is fixed to "回复：" plus the passed name,
 * and the user types the content, may attach a photo (taken or picked) that can be turned in 90°
 * steps, and may share the reply to the WeChat Timeline. onActivityResult points imageFile at the
 * chosen image and shows a small preview, whose bitmap lives in the ImageView tag. The rotation is
 * only recorded in imageRotate and is applied to the full file at upload time. postTalk checks the
 * input and starts PostTalkTask, which posts the reply and, on 200 with an image, uploads a
 * resized or rotated copy. On success the screen either finishes or shares and waits for a return
 * broadcast.
 */
package com.fendelix.inmama.model.talk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import com.fendelix.inmama.R;
import com.fendelix.inmama.base.web.Controller;
import com.fendelix.inmama.base.web.Request;
import com.fendelix.inmama.base.web.Request.Method;
import com.fendelix.inmama.base.web.Response;
import com.fendelix.inmama.dialog.CustomProgressDialog;
import com.fendelix.inmama.dialog.SelectPicPopupWindow;
import com.fendelix.inmama.util.image.FileHelper;
import com.fendelix.inmama.util.youpaiyun.UpYunException;
import com.fendelix.inmama.util.youpaiyun.Uploader;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ReplyTalkActivity extends Activity implements OnClickListener, OnCheckedChangeListener {

	private static final String WX_APP_ID = "YOUR_WX_APP_ID";
	// 支持分享到朋友圈的最低微信API版本
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	private EditText titleInput, contentInput;
	private ImageView imageView;
	private String title, content;
	/**
	 * Set by updateImageContent. It decides whether rotation runs, whether an image is uploaded
	 * and which bitmap becomes the share thumbnail.
	 */
	private boolean hasImage;
	private CheckBox shareTo;
	private IWXAPI wxApi;

	/**
	 * tempPhotoFile receives camera output and copies of picked content that has no file path.
	 * compressedPhotoFile holds the re-encoded upload. imageFile points at whichever file the
	 * preview and the upload read.
	 */
	private File tempPhotoFile, compressedPhotoFile, imageFile;
	private String repliedTalkId;
	/**
	 * Total rotation in degrees since the last image load, kept modulo 360 with Java's
	 * sign-keeping %, so it ranges from -270 to 270. Two clicks of +90 give 180.
	 */
	private int imageRotate;
	private OnShareReceiver shareReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_talk);
		titleInput = (EditText) findViewById(R.id.title_input);
		//不可编辑
		titleInput.setFocusable(false);
		titleInput.setBackgroundColor(getResources().getColor(R.color.touming));
		titleInput.setFocusableInTouchMode(false);
		titleInput.setText("回复：" + getIntent().getStringExtra("name"));
		contentInput = (EditText) findViewById(R.id.content_input);
		imageView = (ImageView) findViewById(R.id.image);
		findViewById(R.id.btn_rotate1).setOnClickListener(this);
		findViewById(R.id.btn_rotate2).setOnClickListener(this);

		((TextView) findViewById(R.id.ivTitleName)).setText(R.string.post_talk_head_title_reply);
		ImageButton backButton = (ImageButton) findViewById(R.id.ivTitleBtnLeft);
		backButton.setBackgroundResource(R.drawable.group_info_title_show_left_selector);
		backButton.setOnClickListener(this);
		ImageButton confirmButton = (ImageButton) findViewById(R.id.ivTitleBtnRighimg);
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setBackgroundResource(R.drawable.complete_button);
		confirmButton.setOnClickListener(this);
		findViewById(R.id.post_talk_btn_photo).setOnClickListener(this);
		shareTo = (CheckBox) findViewById(R.id.share_to);
		shareTo.setOnCheckedChangeListener(this);
		//获取论坛回复的id
		repliedTalkId = getIntent().getStringExtra("coteiresId");
		// 存放压缩图片的临时文件
		compressedPhotoFile = new File(getExternalCacheDir(), getClass().getSimpleName() + "_compressed_photo.jpg");
		// 存放拍照图片的临时文件
		tempPhotoFile = new File(getExternalCacheDir(), getClass().getSimpleName() + "_temp_photo.jpg");

		// 微信分享-start
		wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
		wxApi.registerApp(WX_APP_ID);
		// 微信分享-end
	}

	/**
	 * 为弹出窗口实现监听类
	 */
	private SelectPicPopupWindow menuWindow;

	/**
	 * Passed to the popup menu. The popup is dismissed before the photo action starts, and cancel
	 * only closes it.
	 */
	public OnClickListener itemsOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// 隐藏弹出窗口
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_take_photo:
				takePhoto();
				break;
			case R.id.btn_pick_photo:
				pickPhoto();
				break;
			case R.id.btn_cancel:
				break;

			default:
				break;
			}

		}
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.post_talk_btn_photo:// 弹出选择图片菜单
			// A new popup is built on each click, and the field keeps it so itemsOnClick can
			// dismiss it.
			menuWindow = new SelectPicPopupWindow(ReplyTalkActivity.this, itemsOnClick);
			// 显示窗口
			menuWindow.showAtLocation(ReplyTalkActivity.this.findViewById(R.id.ivTitleBtnLeft), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
			break;
		case R.id.btn_rotate1:
			rotateImage(90);
			break;
		case R.id.btn_rotate2:
			rotateImage(-90);
			break;
		case R.id.ivTitleBtnLeft:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		case R.id.ivTitleBtnRighimg:
			postTalk();
			break;
		}
	}

	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full-size image to tempPhotoFile, so request code 1 is handled in
		// onActivityResult by reading that file rather than the returned intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempPhotoFile));
		startActivityForResult(intent, 1);
	}

	private void pickPhoto() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		// Request code 3 selects the content-URI branch in onActivityResult.
		startActivityForResult(intent, 3);
	}

	/**
	 * Decodes the preview at the given sample and keeps the bitmap in the view's tag, where
	 * rotateImage and shareToFriends read it. The previous bitmap is recycled, and imageRotate is
	 * reset because a fresh image starts unrotated.
	 */
	private void updateImageContent(int sample) {
		findViewById(R.id.photo_block).setVisibility(View.VISIBLE);
		Options opts = new Options();
		opts.inSampleSize = sample;
		Bitmap newBitmap = BitmapFactory.decodeFile(imageFile.getPath(), opts);
		imageView.setScaleType(ScaleType.FIT_CENTER);
		imageView.setImageBitmap(newBitmap);
		// The old bitmap is taken from the tag only after the view shows the new one, so the view
		// never draws a recycled bitmap.
		Bitmap oldBitmap = (Bitmap) imageView.getTag();
		if (oldBitmap != null) oldBitmap.recycle();
		imageView.setTag(newBitmap);
		imageRotate = 0;
		hasImage = true;
	}

	private void rotateImage(int angle) {
		if (hasImage) {
			// For example, -90 from 0 gives -90 and +90 from 270 gives 0.
			imageRotate = (imageRotate + angle) % 360;

			Bitmap oldBitmap = (Bitmap) imageView.getTag();
			int w = oldBitmap.getWidth();
			int h = oldBitmap.getHeight();
			Matrix m = new Matrix();
			m.setRotate(angle, (float) w / 2, (float) h / 2);
			// Only the preview is rotated, about its centre. With ±90 the width and height swap,
			// and the full-size file stays untouched until upload.
			Bitmap newBitmap = Bitmap.createBitmap(oldBitmap, 0, 0, w, h, m, true);
			imageView.setImageBitmap(newBitmap);
			imageView.setTag(newBitmap);
			oldBitmap.recycle();
		}
	}

	private void postTalk() {
		title = titleInput.getText().toString().trim();
		content = contentInput.getText().toString().trim();

		// Both fields are trimmed first, so whitespace-only input counts as empty. The title is
		// checked before the content.
		if (title.length() == 0) {
			Toast.makeText(this, R.string.post_talk_no_title, Toast.LENGTH_SHORT).show();
		} else if (content.length() == 0) {
			Toast.makeText(this, R.string.post_talk_no_content, Toast.LENGTH_SHORT).show();
		} else {
			// The argument order (title, content) is what doInBackground reads as params[0] and
			// params[1].
			new PostTalkTask().execute(title, content);
		}
	}

	private void shareToFriends(String talkId) {
		shareReceiver = new OnShareReceiver();
		// Registered before sending, so the return broadcast finishes this screen; the receiver
		// unregisters itself on the first broadcast, or onDestroy removes it.
		registerReceiver(shareReceiver, new IntentFilter("WXEntryActivity.ACTION_SHARE_RETURN"));

		WXWebpageObject webpage = new WXWebpageObject();
		// The given id is appended to the web page link that the Timeline entry opens.
		webpage.webpageUrl = "http://www.talkapp.example/m/post.html?talkId=" + talkId;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = content;
		Bitmap thumb;
		if (hasImage) {
			thumb = (Bitmap) imageView.getTag();
		} else {
			thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		}
		// The thumbnail is the small preview bitmap when an image is attached, otherwise the
		// launcher icon, and it is encoded as PNG.
		msg.thumbData = bmpToByteArray(thumb);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// Posting to the Timeline scene is why onCheckedChanged demands a minimum supported API
		// level.
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		wxApi.sendReq(req);
	}

	private String buildTransaction(String type) {
		// The tag is the type followed by the millisecond clock, or the clock alone when the type
		// is null.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	private byte[] bmpToByteArray(Bitmap bmp) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect here.
		bmp.compress(CompressFormat.PNG, 100, output);
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result leaves imageFile and the preview as they were.
		if (resultCode == RESULT_OK) {
			if (requestCode == 3) {
				Uri originalUri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				// The file path comes from the DATA column. A null cursor, a missing column or an
				// empty result leaves path null.
				Cursor cursor = managedQuery(originalUri, proj, null, null, null);
				int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				String path = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
				if (path != null) {
					imageFile = new File(path);
				} else {
					// A provider without a file path (e.g. a document picker): its content is copied into tempPhotoFile.
					try {
						// If the copy fails, imageFile keeps its earlier value, so the code below
						// reloads the previous image or does nothing if there was none.
						FileHelper.copy(getContentResolver().openInputStream(originalUri), tempPhotoFile);
						imageFile = tempPhotoFile;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else if (requestCode == 1) {
				imageFile = tempPhotoFile;
			}
			if (imageFile != null) {
				// 设置基于图片大小的缩放比例
				int sample = 1;

				Options opts = new Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imageFile.getPath(), opts);
				// Reads only the bounds, then uses the larger ratio to a 110 px side. For
				// 3264×2448 this gives max(29, 22) = 29, and the decoder rounds that down to a
				// power of two, 16, which yields about 204×153.
				sample = Math.max(opts.outWidth / 110, opts.outHeight / 110);
				// Images under 220 px on both sides give 0 or 1, which is clamped to 1.
				sample = sample > 1 ? sample : 1;
				updateImageContent(sample);
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			// When a check is refused, the box is unchecked again. That fires this listener with
			// false, which does nothing.
			if (!wxApi.isWXAppInstalled()) {
				shareTo.setChecked(false);
				Toast.makeText(this, R.string.post_talk_wx_no_installed, Toast.LENGTH_LONG).show();
			} else if (wxApi.getWXAppSupportAPI() < TIMELINE_SUPPORTED_VERSION) {
				shareTo.setChecked(false);
				Toast.makeText(this, R.string.post_talk_wx_too_old, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Returns an HTTP-like code: NETWORK_ERROR for IO failure, 400 for a failed image write or
	 * upload, otherwise the server's code.
	 */
	private class PostTalkTask extends AsyncTask<String, Void, Integer> {

		private String talkId;

		@Override
		protected void onPreExecute() {
			CustomProgressDialog.showDialog(ReplyTalkActivity.this);
		}

		@Override
		protected Integer doInBackground(String... params) {
			Request request = new Request(Method.POST, "/talk");
			request.addParam("talkId", repliedTalkId);
			request.addParam("talkTitle", params[0]);
			request.addParam("replyContent", params[1]);
			// Tells the server whether an image follows. The server's reply then carries the
			// policy, signature and bucket used by the upload below.
			request.addParam("imgBack", hasImage ? "1" : "0");

			Response<PostTalk> response;
			try {
				response = Controller.getInstance().execute(request, PostTalk.class);
			} catch (IOException e) {
				return Response.NETWORK_ERROR;
			}
			PostTalk pt = response.data;
			// The image is uploaded only after the reply itself is accepted. Any other code is
			// returned as it is.
			if (response.code == 200 && hasImage) {
				talkId = pt.talkId;
				File uploadFile = imageFile;
				// 图片像素在100万左右
				int sample = 1;
				// Size in MiB decides the upload sample: under 2 MiB nothing is shrunk, otherwise
				// sample is ceil(sqrt(mbytes / 2)). For example, an 8 MiB file gives sqrt(4) = 2,
				// halving both sides, and a 3 MiB file gives ceil(1.22) = 2.
				double mbytes = (double) 1 * imageFile.length() / (1024 * 1024);
				// Files of 2 MiB or more are downsampled when decoded for upload.
				if (mbytes >= 2) {
					sample = (int) Math.ceil(Math.pow(0.5 * mbytes, 0.5));
				}
				// When no shrinking or rotation is needed, the original file is uploaded as it is.
				if (sample > 1 || imageRotate != 0) {
					Options opts = new Options();
					opts.inSampleSize = sample;
					Bitmap bm = BitmapFactory.decodeFile(imageFile.getPath(), opts);
					if (imageRotate != 0) {
						int w = bm.getWidth();
						int h = bm.getHeight();
						Matrix m = new Matrix();
						m.setRotate(imageRotate, (float) w / 2, (float) h / 2);
						Bitmap nbm = Bitmap.createBitmap(bm, 0, 0, w, h, m, true);
						bm.recycle();
						bm = nbm;
					}

					CompressFormat format = CompressFormat.PNG;
					// The format follows the file name: names ending in "jpg" are written as JPEG,
					// and anything else, including ".jpeg", is written as PNG.
					if (imageFile.getName().endsWith("jpg")) {
						format = CompressFormat.JPEG;
					}
					try {
						OutputStream out = new FileOutputStream(compressedPhotoFile);
						boolean written = bm.compress(format, 100, out);
						out.close();
						// A false return is turned into an exception, so it follows the same 400
						// path as a stream failure.
						if (!written) throw new IOException("compress failed");
					} catch (Exception e) {
						// A failed write is reported as 400 like a failed upload.
						bm.recycle();
						return 400;
					}
					bm.recycle();
					// The upload reads the re-encoded file; imageFile stays the original, so a later
					// post rotates it only once again.
					uploadFile = compressedPhotoFile;
				}
				try {
					// If the upload fails, the result is 400 even though the reply text was
					// already posted.
					Uploader.upload(pt.policy, pt.signature, pt.bucket, uploadFile.getPath());
				} catch (UpYunException e) {
					return 400;
				}
			}
			return response.code;
		}

		@Override
		protected void onPostExecute(Integer result) {
			CustomProgressDialog.dismissDialog();
			// 404 and any unlisted code only close the dialog, with no message.
			switch (result) {
			case Response.NETWORK_ERROR:
				Toast.makeText(getApplicationContext(), R.string.common_network_error, Toast.LENGTH_SHORT).show();
				break;
			case 200:
				// The OK result is set before sharing, so the caller sees success even when the
				// receiver finishes the screen later.
				setResult(Activity.RESULT_OK);
				// 分享到朋友圈
				if (shareTo.isChecked()) {
					shareToFriends(repliedTalkId);
				} else {
					finish();
				}
				break;
			case 400:
				Toast.makeText(getApplicationContext(), R.string.post_talk_faild, Toast.LENGTH_SHORT).show();
				break;
			case 404:
				break;
			}
		}
	}

	private class OnShareReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver unregisters itself and clears the field so onDestroy does not
			// unregister it a second time, which would throw IllegalArgumentException.
			unregisterReceiver(this);
			shareReceiver = null;
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// This covers leaving the screen before the share broadcast arrives.
		if (shareReceiver != null) unregisterReceiver(shareReceiver);
		super.onDestroy();
	}
}
