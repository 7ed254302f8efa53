/*
 * Shows the signed-in user's profile and lets the user edit the nickname, signature, state and
 * avatar. A background run() fetches GET /userinfo, and mHandler then fills the views on the main
 * thread. Edits come back from child activities or a dialog into textNick, textSign and textState,
 * and checkParameters sends all three in one PUT /userinfo. A 200 reply starts run() again, so the
 * screen reloads from the server. The avatar flow takes a photo or picks one into a fixed temp
 * file, crops it, decodes it and uploads it, reporting message 12 on success or 13 on failure.
 */
package com.fendelix.inmama.model.usercenter.child_InfoEdit;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendelix.inmama.R;
import com.fendelix.inmama.base.web.Controller;
import com.fendelix.inmama.base.web.Request;
import com.fendelix.inmama.base.web.Response;
import com.fendelix.inmama.dialog.Clean_Cache;
import com.fendelix.inmama.dialog.CustomProgressDialog;
import com.fendelix.inmama.dialog.SelectPicPopupWindow;
import com.fendelix.inmama.model.login.UserInfo;
import com.fendelix.inmama.util.SharedPreferences_HeadIcon;
import com.fendelix.inmama.util.StringValues;
import com.fendelix.inmama.util.ToastTools;
import com.fendelix.inmama.util.image.AbstractFileCache;
import com.fendelix.inmama.util.image.FileCache;
import com.fendelix.inmama.util.image.ImageLoader;
import com.fendelix.inmama.util.youpaiyun.UpYunException;
import com.fendelix.inmama.util.youpaiyun.Uploader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Fm_Content_UserInfo extends Fragment implements View.OnClickListener,
		Runnable {

	private View view;

	private TextView userInfoId;
	private TextView userInfoNickName;
	private TextView userInfoSign;
	private TextView userInfoLevel;
	private TextView userInfoState;
	private ImageView headImg;

	private ImageView head_img_update;

	/**
	 * Response of the last profile load; run() writes it before sending message 1, so the handler
	 * reads it only after it is set.
	 */
	private Response<UserInfo> info;

	private Request request;
	private Controller controller;

	private SelectPicPopupWindow menuWindow; // 自定义的头像编辑弹出框

	private CustomProgressDialog progressDialog = null;

	private Clean_Cache dialog;
	private RelativeLayout headIcon;
	private SharedPreferences_HeadIcon headIconPrefs;
	private ImageLoader mLoader;
	/**
	 * Upload credentials fetched by uploadIcon; its data is null when the server refuses them.
	 */
	private Response<UpLoadIcon> iconClass;
	private String imageFile;
	private RelativeLayout infoNickName;
	private RelativeLayout infoSign;
	private RelativeLayout infoState;
	/**
	 * Image URL from the last profile load; after an upload, uploadIcon deletes the cached file
	 * for this URL.
	 */
	private String iconPath;

	// 更新用户详细信息

	private Handler mHandler = new Handler() {
		// Receives the codes sent by the worker threads: 1 after a profile load, the PUT reply
		// code (200, 400 or 401), and 12 or 13 from an avatar upload.
		@SuppressWarnings("static-access")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 执行成功
				// Any exception here, for example info.data being null after a refused load, is
				// swallowed and leaves the later views unchanged.
				try {
					userInfoId.setText(StringValues.valueOf(String
							.valueOf(info.data.getUserId())));
					userInfoNickName.setText(StringValues.valueOf(info.data
							.getNickName()));
					userInfoSign.setText(StringValues.valueOf(info.data
							.getSignature()));
					// The server sends the type as an int; EnumType turns it into a label, so 3
					// shows as unknown.
					userInfoState.setText(EnumType.type(info.data.getType()));
					userInfoLevel.setText(info.data.getLevel() + " 级");

					// 侧滑同步

					TextView v = (TextView) view
							.findViewById(R.id.content_userinfo_user_temp1);
					v.setText(StringValues.valueOf(info.data.getNickName()));

					// Keeps the edit buffers in step with the server, so the edit screens open
					// with current values and the next PUT resends them.
					textSign = StringValues.valueOf(info.data.getSignature());
					textNick = StringValues.valueOf(info.data.getNickName());
					textState = String.valueOf(info.data.getType());
					iconPath = info.data.getImageUrl();
					/* 头像更新 进入页面时候 显示 */
					mLoader.DisplayImage(
							StringValues.valueOf(info.data.getImageUrl()),
							head_img_update, false);

					// initView reads this saved value back the next time the view is built.
					headIconPrefs.SaveImg(
							StringValues.valueOf(info.data.getImageUrl()),
							StringValues.valueOf(info.data.getNickName()));

				} catch (Exception e) {
				}
				break;

			// Codes 400, 401 and 200 are PUT reply codes, passed straight through by
			// threadIsStart.
			case 400:
				ToastTools.show(getActivity(), "数据不合法");
				break;
			case 401:
				ToastTools.show(getActivity(), "未登录，无法执行操作");
				break;
			// A successful PUT closes any open dialog and reloads the profile, so the labels show
			// what the server stored.
			case 200:
				if (dialog != null) {
					dialog.dismiss();
				}

				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// Runs this fragment's run() again, which ends by sending message 1.
				new Thread(Fm_Content_UserInfo.this).start();
				break;
			// Codes 12 and 13 come from the upload threads; both close the progress dialog opened
			// in decodeUriAsBitmap.
			case 12:
				cancelDialog();
				ToastTools.show(getActivity(), "头像更新成功");
				break;
			case 13:
				cancelDialog();
				ToastTools.show(getActivity(), "头像更新失败");
				break;
			default:
				break;

			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.content_userinfo, container, false);
		initView(view);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// headIconPrefs and mLoader must exist before initView reads headIconPrefs; onCreate runs before onCreateView.
		headIconPrefs = new SharedPreferences_HeadIcon(getActivity());
		mLoader = new ImageLoader(getActivity());
		/* 加载用户信息 */
		new Thread(this).start();
	}

	private void initView(View view) {
		// Camera output, crop output and gallery crop all use this one fixed URI, so each new
		// photo overwrites the last.
		imageUri = Uri.parse(IMAGE_FILE_LOCATION);
		ImageButton leftImageButton = (ImageButton) view
				.findViewById(R.id.ivTitleBtnLeft);
		leftImageButton.setOnClickListener(this);
		TextView ivTitleBtnRigh = (TextView) view
				.findViewById(R.id.ivTitleBtnRigh);

		ivTitleBtnRigh.setOnClickListener(this);
		TextView ivTitleName = (TextView) view.findViewById(R.id.ivTitleName);
		ivTitleName.setText("个人信息编辑");

		headIcon = (RelativeLayout) view
				.findViewById(R.id.updateHeadView_layout);
		headIcon.setOnClickListener(this);
		headImg = (ImageView) view.findViewById(R.id.head_img_update);

		userInfoId = (TextView) view.findViewById(R.id.content_userinfo_id);
		userInfoNickName = (TextView) view
				.findViewById(R.id.content_userinfo_nickname);
		userInfoSign = (TextView) view
				.findViewById(R.id.content_userinfo_sign);
		userInfoState = (TextView) view
				.findViewById(R.id.content_userinfo_state);

		userInfoLevel = (TextView) view
				.findViewById(R.id.content_userinfo_level);
		head_img_update = (ImageView) view.findViewById(R.id.head_img_update);

		infoNickName = (RelativeLayout) view
				.findViewById(R.id.content_userinfo_Layout_NickName);
		infoSign = (RelativeLayout) view
				.findViewById(R.id.content_userinfo_Layout_Sign);
		infoState = (RelativeLayout) view
				.findViewById(R.id.content_userinfo_Layout_State);

		infoNickName.setOnClickListener(this);
		infoSign.setOnClickListener(this);
		infoState.setOnClickListener(this);

		// The stored value is decoded as a local file path; decodeFile returns null when nothing
		// decodes there, which leaves the image view empty.
		if (!headIconPrefs.getImgUrl().equals("")) {
			Bitmap bm = BitmapFactory.decodeFile(headIconPrefs.getImgUrl());
			headImg.setImageBitmap(bm);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The edit screens are handled before the resultCode check; on cancel, data is null,
		// getStringExtra throws, the catch swallows it, and no PUT is sent.
		if (requestCode == 1001) {
			try {
				userInfoNickName.setText(data.getStringExtra("result"));
				textNick = data.getStringExtra("result");
				checkParameters();
			} catch (Exception e) {
			}
			return;
		} else if (requestCode == 1002) {
			try {
				userInfoSign.setText(data.getStringExtra("result"));
				textSign = data.getStringExtra("result");
				checkParameters();
			} catch (Exception e) {
			}
			return;
		} else if (requestCode == 1003) { // 从更改状态界面返回 这里获取结果
			try {
				textState = data.getStringExtra("result");
				checkParameters();
			} catch (Exception e) {
			}
			return;
		}

		// Camera and crop results are used only on RESULT_OK. Any other OK request code, such as
		// 2, only shows the cancel toast.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {

			case REQUESTCODE_TAKE:// 拍照以后进入截图
				// Crops the camera photo in place at 300x300; the cropped result returns as
				// REQUESTCODE_CUTTING.
				cropImageUri(imageUri, 300, 300, REQUESTCODE_CUTTING);
				break;
			case REQUESTCODE_CUTTING: // 照片剪切
				// imageUri is set in initView, so it is non-null whenever the view has been built.
				if (imageUri != null) { // 把获取到的截图 上传到服务器，然后主界面同步过来
					Bitmap bitmap = decodeUriAsBitmap(imageUri);
					headImg.setImageBitmap(bitmap); // 头像显示
				}
				break;
			default:
				ToastTools.show(getActivity(), "取消更换头像");
				break;
			}
		}

	}

	/**
	 * Besides decoding, this shows the progress dialog, starts the upload and notifies the side
	 * menu. The dialog is closed by message 12, or 13 when the upload fails.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		// Stays null if the stream cannot be opened; headImg then shows nothing and no upload
		// starts.
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(getActivity()
					.getContentResolver().openInputStream(uri));

			// For the temp URI, getPath gives "/sdcard/temp.jpg", the file the uploader reads.
			String bitmap_path = uri.getPath();

			showDialog();
			/* 这里进行上传头像到又拍云 */
			new uploadIcon(bitmap_path).start();

			// 发送广播到侧滑 刷新侧滑主界面左侧头像内容
			Intent it = new Intent("com.fm_menu_left.update.headicon");
			it.putExtra("_index", 100);
			it.putExtra("_path", bitmap_path);
			getActivity().sendBroadcast(it);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	@Override
	public void onClick(View v) {
		// One listener serves the title buttons, the info rows and the buttons of the edit dialog.
		// The title buttons fall to default and do nothing here.
		switch (v.getId()) {
		case R.id.updateHeadView_layout: // 修改用户头像

			// 实例化popupwindow对象
			menuWindow = new SelectPicPopupWindow(getActivity(), itemsOnClick);
			// 显示窗口
			menuWindow.showAtLocation(
					getActivity().findViewById(R.id.ivTitleBtnLeft),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置

			break;
		case R.id.content_userinfo_Layout_NickName: // 修改用户昵称
			// The current nickname goes in "title" and type 1 selects the field. Request code 1001
			// routes the reply to the nickname branch of onActivityResult.
			Intent intent = new Intent(getActivity(),
					Setting_Update_Userinfo.class);
			intent.putExtra("name", getResources().getString(
					R.string.Bang_Contentasdasda));
			intent.putExtra("title", textNick);
			intent.putExtra("type", 1);
			startActivityForResult(intent, 1001);
			break;
		case R.id.content_userinfo_Layout_Sign:// 修改用户签名
			Intent intent2 = new Intent(getActivity(),
					Setting_Update_Userinfo.class);
			intent2.putExtra("name", getResources().getString(
					R.string.Bang_Contentasdsadsafsaf));
			intent2.putExtra("title", textSign);
			intent2.putExtra("type", 2);
			startActivityForResult(intent2, 1002);
			break;
		case R.id.content_userinfo_Layout_State:// 修改用户状态
			Intent intent3 = new Intent(getActivity(),
					Setting_Update_State.class);
			startActivityForResult(intent3, 1003);
			break;
		case R.id.content_user_info_back_imageview:
			// dialog is assigned only in Show_UpdateInfo_Dialog, the only place this button's view
			// is inflated.
			dialog.dismiss();
			break;
		case R.id.content_user_info_Button:

			checkParameters();

			break;
		default:
			break;
		}
	}

	private static final String IMAGE_FILE_LOCATION = "file:///sdcard/temp.jpg";// 临时图片

	private Uri imageUri;
	private Uri photoUri;
	/**
	 * Dismisses the picture menu first, then starts the chosen source.
	 */
	public View.OnClickListener itemsOnClick = new View.OnClickListener() {

		public void onClick(View v) {
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_take_photo:
				takePhoto();
				break;
			case R.id.btn_pick_photo: // 相册
				pickPhoto();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Request codes of the camera and crop results handled in onActivityResult.
	 */
	private static final int REQUESTCODE_TAKE = 1;// 相机拍照标记
	private static final int REQUESTCODE_CUTTING = 3;// 图片裁切标记

	/**
	 * Forces a 1:1 crop written to uri as JPEG. With return-data false the picture is read back
	 * from the file, not from the intent.
	 */
	private void cropImageUri(Uri uri, int outputX, int outputY,
			int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);// 输出是X方向的比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputX);// 输出X方向的像素
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, requestCode);
	}

	// 启动相机
	private void takePhoto() {

		// Only logs the problem; the camera intent is still started.
		if (imageUri == null) {
			Log.e("启动 相机", "image uri can't be null");
		}

		Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		it.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(it, REQUESTCODE_TAKE);
	}

	// 相册
	private void pickPhoto() {
		// Uses REQUESTCODE_CUTTING, so a picked image goes straight to decode and upload without
		// passing through cropImageUri.
		Intent i = new Intent(Intent.ACTION_GET_CONTENT, null);
		i.setType("image/*");

		i.putExtra("crop", "true");// 可裁剪
		i.putExtra("aspectX", 1);// 输出是X方向的比例
		i.putExtra("aspectY", 1);
		i.putExtra("outputX", 300);// 输出X方向的像素
		i.putExtra("outputY", 300);
		i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		i.putExtra("scale", true);
		i.putExtra("return-data", false);
		i.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		i.putExtra("noFaceDetection", false);
		startActivityForResult(i, REQUESTCODE_CUTTING);
	}

	/**
	 * Camera output goes to a new media store entry rather than imageUri; request code 2 has no
	 * case of its own in onActivityResult.
	 */
	public void startCamp() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 指定图片存储地址
		ContentValues values = new ContentValues();

		photoUri = this
				.getActivity()
				.getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(intent, 2);
	}

	public void startPhoto() {
		Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
		getAlbum.setType("image/*");
		startActivityForResult(getAlbum, 2);
	}

	/**
	 * The user type as a decimal string; "0" until a load or edit sets it.
	 */
	private String textState = "0";
	private String textSign = "";
	private String textNick = "";

	// 检查编辑最终提交的值
	void checkParameters() {

		if (textNick.equals("")) {
			textNick = " ";
		}
		if (textSign.equals("")) {
			textSign = " ";
		}
		new threadIsStart(textState, textSign, textNick).start();
	}

	/**************************************
	 * 
	 * 
	 * 修改签名和昵称的窗口 Show_UpdateInfo_Dialog
	 * 
	 ***************************************/
	private EditText mNick;
	private EditText mSign;

	/**
	 * Builds a dialog for editing the nickname, signature and state. Its buttons go to onClick,
	 * and each radio choice sends a PUT at once.
	 */
	void Show_UpdateInfo_Dialog() {

		// 填充对话框的布局
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(
				R.layout.content_userinfo_dialog_update_info, null);

		Button Enter = (Button) dialogView
				.findViewById(R.id.content_user_info_Button);
		Enter.setOnClickListener(this);

		dialogView.findViewById(R.id.content_user_info_back_imageview)
				.setOnClickListener(this);

		mNick = (EditText) dialogView.findViewById(R.id.content_user_info_Nick_);
		mNick.setText(StringValues.valueOf(textNick));

		mSign = (EditText) dialogView.findViewById(R.id.content_user_info_Sign_);
		mSign.setText(StringValues.valueOf(textSign));

		RadioGroup mTabRg = (RadioGroup) dialogView
				.findViewById(R.id.content_userinfo_radiogroup1);

		// Integer.valueOf throws on a non-numeric textState; values with no button, such as -1 or
		// 3, leave every button unchecked.
		switch (Integer.valueOf(textState)) {
		case 0:
			mTabRg.check(R.id.content_userinfo_radioButton_01);
			break;
		case 1:
			mTabRg.check(R.id.content_userinfo_radioButton_11);
			break;
		case 2:
			mTabRg.check(R.id.content_userinfo_radioButton_21);
			break;
		case 4:
			mTabRg.check(R.id.content_userinfo_radioButton_31);
			break;
		default:
			break;
		}

		mTabRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
				// Each choice sets the buffer, closes the dialog, updates the label at once and
				// sends the PUT.
				switch (arg1) {
				case R.id.content_userinfo_radioButton_01:
					textState = "0";
					dialog.dismiss();
					userInfoState
							.setText(EnumType.type(Integer.valueOf(textState)));
					checkParameters();
					break;
				case R.id.content_userinfo_radioButton_11:
					textState = "1";
					dialog.dismiss();
					userInfoState
							.setText(EnumType.type(Integer.valueOf(textState)));
					checkParameters();
					break;
				case R.id.content_userinfo_radioButton_21:
					textState = "2";
					dialog.dismiss();
					userInfoState
							.setText(EnumType.type(Integer.valueOf(textState)));
					checkParameters();
					break;
				case R.id.content_userinfo_radioButton_31:
					textState = "4";
					dialog.dismiss();
					userInfoState
							.setText(EnumType.type(Integer.valueOf(textState)));
					checkParameters();
					break;
				default:
					break;
				}
			}
		});

		// 对话框
		dialog = new Clean_Cache(getActivity(), R.style.mystyle, dialogView);
		dialog.show();
		// 按空白处不能取消
		dialog.setCanceledOnTouchOutside(false);

		WindowManager windowManager = getActivity().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// A display wider than 720 px gets a 500-wide dialog; any other width, e.g. 720, gets 300.
		if (display.getWidth() > 720) {
			lp.width = 500; // 设置宽度
		} else {
			lp.width = 300; // 设置宽度
		}

		dialog.getWindow().setAttributes(lp);

	}

	/**
	 * The dialog cannot be cancelled by the user; it closes only through cancelDialog on 12 or 13,
	 * or on a 200 reply.
	 */
	private void showDialog() {
		progressDialog = CustomProgressDialog.createDialog(getActivity());
		progressDialog.setMessage("正在修改");
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	public void run() {
		try {
			// 加载个人信息
			controller = Controller.getInstance();
			request = new Request(Request.Method.GET, "/userinfo");
			info = controller.execute(request, UserInfo.class);
			mHandler.sendEmptyMessage(1);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void cancelDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	// 这种方法是 上传用户修改的 状态和签名 还有昵称
	class threadIsStart extends Thread {
		/**
		 * Copies the values at construction, so edits made while the request runs don't change
		 * what it sends.
		 */
		private String State = "0";
		private String Sign = "0";
		private String Nick = "0";

		public threadIsStart(String textState, String textSign, String textNick) {
			Nick = textNick;
			Sign = textSign;
			State = textState;
		}

		@Override
		public void run() {
			super.run();
			try {

				// 提交个人信息
				Request request = new Request(Request.Method.PUT, "/userinfo");
				request.addParam("nickName", Nick);
				request.addParam("signature", Sign);
				request.addParam("type", State);
				// The reply code itself becomes the message code; codes the handler has no case
				// for are ignored.
				mHandler.sendEmptyMessage(controller.execute(request, null).code);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	// 申请上传签名返回数据类生成类
	class uploadIcon extends Thread {

		private String filepath;

		public uploadIcon(String filepath) {
			this.filepath = filepath;
		}

		@Override
		public void run() {
			super.run();
			// Two steps: fetch upload credentials from the server, then send the file with them.
			Request request = new Request(Request.Method.GET, "/upyunImg");

			try {
				iconClass = controller.execute(request, UpLoadIcon.class);
				// Without credentials (a 400 or 401 answer) there is nothing to upload with.
				if (iconClass.data == null) {
					mHandler.sendEmptyMessage(13);
					return;
				}
				String answer = "";
				// On UpYunException message 13 is sent instead of 12.
				try {
					answer = Uploader.upload(iconClass.data.getPolicy(),
							iconClass.data.getSignature(),
							iconClass.data.getBucket(), filepath);
				} catch (UpYunException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(13);
					return;
				}
				System.out.println(answer);

				// Deletes the cached copy of the previous avatar URL so the image loader fetches
				// it again.
				if (iconPath != null) {
					AbstractFileCache fileCache = new FileCache(getActivity());
					File file = fileCache.getFile(iconPath);
					file.delete();
				}
				// Closes the progress dialog and shows the success toast.
				mHandler.sendEmptyMessage(12);
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(13);
			}
		}
	}

	/**
	 * Posts the file named by imageFile as a talkerImage part to /upyunImg, then reports 12, or 13
	 * on IOException.
	 */
	class UpLoder extends Thread {
		@Override
		public void run() {
			super.run();
			Request request = new Request(Request.Method.POST, "/upyunImg");
			request.addFile("talkerImage", new File(imageFile));
			try {
				controller.execute(request, null);
				mHandler.sendEmptyMessage(12);
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(13);
			}
		}
	}
}
