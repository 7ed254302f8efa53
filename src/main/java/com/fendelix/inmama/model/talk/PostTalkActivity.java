/*
 * Lets the user write a talk for the coterie id passed in the launching intent, attach a photo
 * from the camera or a gallery, rotate its preview, and post it. A photo arrives through
 * onActivityResult, which resolves it to imageFile and shows a downsampled preview through
 * updateImageContent. The preview bitmap is kept in the ImageView's tag, so rotateImage and
 * shareToFriends can reach it and the old bitmap can be recycled. Posting runs PostTalkTask, which
 * creates the talk on the server, then rewrites and uploads the image using the credentials in the
 * PostTalk reply. On success with the share box checked, the activity shares a link and stays open
 * until OnShareReceiver gets the return broadcast; otherwise it finishes with RESULT_OK.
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

public class PostTalkActivity extends Activity implements OnClickListener,
		OnCheckedChangeListener {

	private EditText titleInput;

	private EditText contentInput;

	private ImageView imageView;

	private CheckBox shareTo;

	/**
	 * Read from the "coteiresId" extra and sent with every post request.
	 */
	private String coterieId;

	/**
	 * Set once a photo has been decoded into the preview; it gates rotation, the upload and the
	 * share thumbnail.
	 */
	private boolean hasImage;

	/**
	 * Source of the attached photo: the gallery path, or tempPhotoFile for a camera shot or copied
	 * content. It is never rewritten; downsampling and rotation go to compressedPhotoFile.
	 */
	private File imageFile;

	/**
	 * Rewritten copy that is uploaded when the photo must be shrunk or turned; each post attempt
	 * overwrites it.
	 */
	private File compressedPhotoFile;

	/**
	 * Camera output target, also reused for copied gallery content, so each new photo replaces the
	 * last.
	 */
	private File tempPhotoFile;

	/**
	 * Net preview rotation in degrees since the last image load, applied again to the full-size
	 * image at upload.
	 */
	private int imageRotate;

	/**
	 * The trimmed inputs are kept after validation so shareToFriends can reuse them as the share
	 * text.
	 */
	private String title;

	private String content;

	private IWXAPI wxApi;

	private SelectPicPopupWindow menuWindow;

	/**
	 * Non-null only while waiting for the share return broadcast; onDestroy checks it before
	 * unregistering.
	 */
	private OnShareReceiver shareReceiver;

	/**
	 * The photo menu is dismissed whatever was tapped; the camera item uses request code 1 and the
	 * gallery item request code 3.
	 */
	public View.OnClickListener itemsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_take_photo:
				takePhoto();
				break;
			case R.id.btn_pick_photo:
				pickPhoto();
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_talk);

		titleInput = (EditText) findViewById(R.id.title_input);
		contentInput = (EditText) findViewById(R.id.content_input);
		imageView = (ImageView) findViewById(R.id.image);

		findViewById(R.id.btn_rotate1).setOnClickListener(this);
		findViewById(R.id.btn_rotate2).setOnClickListener(this);

		((TextView) findViewById(R.id.ivTitleName))
				.setText(R.string.post_talk_head_title);

		ImageButton back = (ImageButton) findViewById(R.id.ivTitleBtnLeft);
		back.setBackgroundResource(R.drawable.group_info_title_show_left_selector);
		back.setOnClickListener(this);

		ImageButton complete = (ImageButton) findViewById(R.id.ivTitleBtnRighimg);
		complete.setVisibility(View.VISIBLE);
		complete.setBackgroundResource(R.drawable.complete_button);
		complete.setOnClickListener(this);

		findViewById(R.id.post_talk_btn_photo).setOnClickListener(this);

		shareTo = (CheckBox) findViewById(R.id.share_to);
		shareTo.setOnCheckedChangeListener(this);

		coterieId = getIntent().getStringExtra("coteiresId");

		// Both names are fixed per class inside the external cache dir, so each new photo or
		// upload overwrites the previous file.
		compressedPhotoFile = new File(getExternalCacheDir(),
				getClass().getSimpleName() + "_compressed_photo.jpg");
		tempPhotoFile = new File(getExternalCacheDir(), getClass()
				.getSimpleName() + "_temp_photo.jpg");

		wxApi = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", true);
		wxApi.registerApp("WX_APP_ID_PLACEHOLDER");
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.post_talk_btn_photo:
			// A new popup is built on each tap, and its item clicks go to itemsOnClick.
			menuWindow = new SelectPicPopupWindow(this, itemsOnClick);
			menuWindow.showAtLocation(findViewById(R.id.ivTitleBtnLeft),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.btn_rotate1:
			rotateImage(90);
			break;
		case R.id.btn_rotate2:
			rotateImage(-90);
			break;
		case R.id.ivTitleBtnLeft:
			// Back reports RESULT_CANCELED, since nothing was posted.
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.ivTitleBtnRighimg:
			postTalk();
			break;
		default:
			break;
		}
	}

	/**
	 * The camera writes the full-size shot straight into tempPhotoFile, which is where
	 * onActivityResult reads request code 1 from.
	 */
	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempPhotoFile));
		startActivityForResult(intent, 1);
	}

	private void pickPhoto() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		startActivityForResult(intent, 3);
	}

	/**
	 * Decodes imageFile at 1/sampleSize scale for the preview. The previous tagged bitmap is
	 * recycled only after the view shows the new one, so the view never draws a recycled bitmap.
	 * The rotation is reset because a fresh image starts upright.
	 */
	private void updateImageContent(int sampleSize) {
		findViewById(R.id.photo_block).setVisibility(View.VISIBLE);

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sampleSize;
		Bitmap newBitmap = BitmapFactory.decodeFile(imageFile.getPath(), opts);

		imageView.setScaleType(ScaleType.FIT_CENTER);
		imageView.setImageBitmap(newBitmap);
		Bitmap oldBitmap = (Bitmap) imageView.getTag();
		if (oldBitmap != null) {
			oldBitmap.recycle();
		}
		imageView.setTag(newBitmap);

		imageRotate = 0;
		hasImage = true;
	}

	/**
	 * Turns the preview around its centre and sums the angle modulo 360: for example 270 + 90
	 * gives 0, and a first -90 stays -90. The file on disk is left alone until upload. Nothing
	 * happens before an image is loaded.
	 */
	private void rotateImage(int degrees) {
		if (hasImage) {
			imageRotate = (imageRotate + degrees) % 360;
			Bitmap oldBitmap = (Bitmap) imageView.getTag();
			int w = oldBitmap.getWidth();
			int h = oldBitmap.getHeight();

			Matrix m = new Matrix();
			m.setRotate(degrees, (float) w / 2, (float) h / 2);
			Bitmap newBitmap = Bitmap.createBitmap(oldBitmap, 0, 0, w, h, m,
					true);
			imageView.setImageBitmap(newBitmap);
			imageView.setTag(newBitmap);
			oldBitmap.recycle();
		}
	}

	/**
	 * Checks the title first, then the content, and toasts the first one that is empty; the task
	 * starts only when both are non-empty.
	 */
	private void postTalk() {
		title = titleInput.getText().toString().trim();
		content = contentInput.getText().toString().trim();

		if (title.length() == 0) {
			Toast.makeText(this, R.string.post_talk_no_title,
					Toast.LENGTH_SHORT).show();
		} else if (content.length() == 0) {
			Toast.makeText(this, R.string.post_talk_no_content,
					Toast.LENGTH_SHORT).show();
		} else {
			new PostTalkTask().execute(title, content);
		}
	}

	/**
	 * The receiver is registered before sendReq so the return broadcast is not missed. The
	 * activity stays open until that broadcast arrives, or onDestroy removes the receiver.
	 */
	private void shareToFriends(String talkId) {
		shareReceiver = new OnShareReceiver();
		registerReceiver(shareReceiver, new IntentFilter(
				"WXEntryActivity.ACTION_SHARE_RETURN"));

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://www.talkapp.example/m/post.html?talkId="
				+ talkId;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = content;

		Bitmap thumb;
		// The preview bitmap, rotated as shown, serves as the thumbnail; without a photo the
		// launcher icon is used.
		if (hasImage) {
			thumb = (Bitmap) imageView.getTag();
		} else {
			thumb = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_launcher);
		}
		msg.thumbData = bmpToByteArray(thumb);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		wxApi.sendReq(req);
	}

	/**
	 * Builds a request id from the type and the current time; for example "webpage" at 1000 ms
	 * gives "webpage1000".
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * Encodes the whole bitmap as PNG, which ignores the quality value, and returns the bytes. The
	 * bitmap is not recycled, since the preview still uses it.
	 */
	private byte[] bmpToByteArray(Bitmap bmp) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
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
		// A cancelled result leaves the current image untouched.
		if (resultCode == RESULT_OK) {
			if (requestCode == 3) {
				// A gallery pick is resolved to a file path through the DATA column, so the rest
				// of the code can work on a File. A provider without that path (e.g. a document
				// picker) has its content copied into tempPhotoFile instead.
				Uri originalUri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = managedQuery(originalUri, proj, null, null,
						null);
				// columnIndex is -1 when there is no cursor or no DATA column, which sends the
				// pick to the stream copy.
				int columnIndex = cursor == null ? -1 : cursor
						.getColumnIndex(MediaStore.Images.Media.DATA);
				String path = columnIndex >= 0 && cursor.moveToFirst() ? cursor
						.getString(columnIndex) : null;

				if (path != null) {
					imageFile = new File(path);
				} else {
					// If the copy fails, imageFile keeps its earlier value; when that is null, no
					// preview is shown.
					try {
						FileHelper.copy(getContentResolver().openInputStream(
								originalUri), tempPhotoFile);
						imageFile = tempPhotoFile;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else if (requestCode == 1) {
				imageFile = tempPhotoFile;
			}

			if (imageFile != null) {
				int sampleSize = 1;

				// Read only the bounds to pick a sample size for the preview
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imageFile.getPath(), opts);
				// For example, 4000 x 3000 gives max(36, 27) = 36, a preview of about 111 x 83.
				// Images under 220 pixels on both sides keep sampleSize 1.
				int s = Math.max(opts.outWidth / 110, opts.outHeight / 110);
				if (s > sampleSize) {
					sampleSize = s;
				}

				updateImageContent(sampleSize);
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only checking is validated. Unchecking after a failed check calls this again with false,
		// which does nothing.
		if (isChecked) {
			if (!wxApi.isWXAppInstalled()) {
				shareTo.setChecked(false);
				Toast.makeText(this, R.string.post_talk_wx_no_installed,
						Toast.LENGTH_LONG).show();
			} else if (wxApi.getWXAppSupportAPI() < 0x21020001) {
				shareTo.setChecked(false);
				Toast.makeText(this, R.string.post_talk_wx_too_old,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Creates the talk, then uploads its image. The result is -1 for a network error, 400 for a
	 * failed upload or image write, or otherwise the server's code.
	 */
	private class PostTalkTask extends AsyncTask<String, Void, Integer> {

		/**
		 * Set from the reply only on code 200; onPostExecute reads it for sharing.
		 */
		private String talkId;

		@Override
		protected void onPreExecute() {
			CustomProgressDialog.showDialog(PostTalkActivity.this);
		}

		@Override
		protected Integer doInBackground(String... params) {
			Request request = new Request(Request.Method.POST, "/coterieTalks");
			request.addParam("coterieId", coterieId);
			request.addParam("talkTitle", params[0]);
			request.addParam("firstReplyContent", params[1]);
			// Sent as "1" when a photo is attached and "0" otherwise.
			request.addParam("imgBack", hasImage ? "1" : "0");

			Response<PostTalk> response;
			try {
				response = Controller.getInstance().execute(request,
						PostTalk.class);
			} catch (IOException e) {
				// An I/O failure becomes NETWORK_ERROR, which onPostExecute shows as a network
				// toast.
				return Response.NETWORK_ERROR;
			}

			PostTalk pt = response.data;

			// Other codes skip the upload and are returned unchanged.
			if (response.code == 200) {
				talkId = pt.talkId;
				if (hasImage) {
					File uploadFile = imageFile;
					// Downsample large files (2 MB and more) before upload
					int sampleSize = 1;
					// For example, 8 MB gives ceil(sqrt(4)) = 2, and 3 MB gives ceil(sqrt(1.5)) =
					// 2. Exactly 2 MB gives 1, so that file is rewritten only if it was rotated.
					double mbytes = (1.0 * imageFile.length() / 1048576);
					if (mbytes >= 2) {
						sampleSize = (int) Math.ceil(Math.pow(mbytes * 0.5,
								0.5));
					}
					// Otherwise the original file is uploaded as is.
					if (sampleSize > 1 || imageRotate != 0) {
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inSampleSize = sampleSize;
						Bitmap bm = BitmapFactory.decodeFile(
								imageFile.getPath(), opts);
						if (imageRotate != 0) {
							int w = bm.getWidth();
							int h = bm.getHeight();
							Matrix m = new Matrix();
							m.setRotate(imageRotate, (float) w / 2,
									(float) h / 2);
							Bitmap nbm = Bitmap.createBitmap(bm, 0, 0, w, h, m,
									true);
							bm.recycle();
							bm = nbm;
						}

						CompressFormat format = CompressFormat.PNG;
						// Only names ending in "jpg" are written as JPEG, which includes camera
						// shots; ".jpeg" and all others become PNG.
						if (imageFile.getName().endsWith("jpg")) {
							format = CompressFormat.JPEG;
						}
						try {
							OutputStream out = new FileOutputStream(
									compressedPhotoFile);
							boolean written = bm.compress(format, 100, out);
							out.close();
							if (!written) {
								// A false return from compress goes through the same 400 path as a
								// write error.
								throw new IOException("compress failed");
							}
						} catch (Exception e) {
							bm.recycle();
							return 400;
						}
						bm.recycle();

						// The upload below then sends the rewritten copy instead of the original;
						// imageFile stays the original, so a retry turns it only once again.
						uploadFile = compressedPhotoFile;
					}

					try {
						// The policy, signature and bucket come from the create reply, so the
						// upload can only follow a successful create.
						Uploader.upload(pt.policy, pt.signature, pt.bucket,
								uploadFile.getPath());
					} catch (UpYunException e) {
						return 400;
					}
				}
			}

			// A 200 here means the talk was created and any attached image was uploaded.
			return response.code;
		}

		@Override
		protected void onPostExecute(Integer result) {
			CustomProgressDialog.dismissDialog();
			switch (result) {
			case 200:
				// RESULT_OK is set before sharing so it still holds when OnShareReceiver later
				// finishes the activity.
				setResult(RESULT_OK);
				if (shareTo.isChecked()) {
					shareToFriends(talkId);
				} else {
					finish();
				}
				break;
			case 400:
				Toast.makeText(getApplicationContext(),
						R.string.post_talk_faild, Toast.LENGTH_SHORT).show();
				break;
			case Response.NETWORK_ERROR:
				Toast.makeText(getApplicationContext(),
						R.string.common_network_error, Toast.LENGTH_SHORT)
						.show();
				break;
			// Other server codes only close the dialog, leaving the form open for another try.
			default:
			}
		}
	}

	/**
	 * Runs once: it unregisters itself and clears shareReceiver so onDestroy does not unregister
	 * it a second time, then it closes the activity.
	 */
	private class OnShareReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			unregisterReceiver(this);
			shareReceiver = null;
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Removes a receiver that is still waiting, for example when the activity is destroyed
		// before the share returns.
		if (shareReceiver != null) {
			unregisterReceiver(shareReceiver);
		}
		super.onDestroy();
	}
}
