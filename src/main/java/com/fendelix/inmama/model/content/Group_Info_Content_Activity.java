/*
 * Shows the talks of one group, named by the "_id" and "_title" extras, in a pull-to-refresh list,
 * and lets the user reply or share to WeChat. A refresh runs this activity's run() on a new
 * thread, which fetches page 1 and posts the result to mHandler; load-more runs a loadData thread
 * that fetches the page in the page field and posts to handler. Both handlers run on the main
 * thread and change list, which the adapter displays. page, loadedPage and thumb are fields shared
 * between those worker threads, the handlers and the share path. After a successful refresh, thumb
 * holds a small image built from the first talk and is used as the share thumbnail.
 */
package com.fendelix.inmama.model.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fendelix.inmama.MyApplication;
import com.fendelix.inmama.R;
import com.fendelix.inmama.base.web.Controller;
import com.fendelix.inmama.base.web.Request;
import com.fendelix.inmama.base.web.Response;
import com.fendelix.inmama.dialog.Clean_Cache;
import com.fendelix.inmama.dialog.CustomProgressDialog;
import com.fendelix.inmama.model.login.LoginRegisterActivity;
import com.fendelix.inmama.model.talk.ReplyTalkActivity;
import com.fendelix.inmama.util.StringValues;
import com.fendelix.inmama.util.ToastTools;
import com.fendelix.inmama.util.image.ImageLoader;
import com.fendelix.inmama.view.RoundedImageView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

/**
 * Serves as its own click listener, item-click listener and, through run(), the body of the
 * refresh thread.
 */
public class Group_Info_Content_Activity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, Runnable {

    /**
     * Share thumbnail, set by mHandler after a successful refresh; null until then, and then
     * shareToFriends uses the launcher icon.
     */
    Bitmap thumb = null;

    private Controller controller;  //控制器
    private Request request;    //请求对象
    private Response<Talk> talks; //响应对象
    /**
     * Backing list of the adapter; only the two handlers change it, both on the main thread.
     */
    private List<Talk> list;
    private LayoutInflater inflater;
    private Clean_Cache dialog;

    private Content_Group_Info_Content_Adapter adapter;

    private ZrcListView listView;

    private ImageLoader loader = new ImageLoader(this);

    private View reply;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_info_layout);
        reply = findViewById(R.id.group_info_replyTack_icon_layout);
        reply.setOnClickListener(this);

        list = new ArrayList<Talk>();
        inflater = LayoutInflater.from(Group_Info_Content_Activity.this);
        initView();

        listView = (ZrcListView) findViewById(R.id.zListView_group_info_activity);
        // The first top offset is 50 dp in pixels, e.g. 100 px at density 2.
        final float density = getResources().getDisplayMetrics().density;
        listView.setFirstTopOffset( (int) (50 * density));
        // 设置下拉刷新的样式
        SimpleHeader header = new SimpleHeader(this);
        header.setTextColor(getResources().getColor(R.color.fense));
        header.setCircleColor(getResources().getColor(R.color.fense));
        listView.setHeadable(header);
        // 设置加载更多的样式
        SimpleFooter footer = new SimpleFooter(this);
        footer.setCircleColor(getResources().getColor(R.color.fense));
        listView.setFootable(footer);

        // Pull-to-refresh reloads page 1 on a new thread running this activity's run().
        listView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                refresh();
            }

            private void refresh() {
                new Thread(Group_Info_Content_Activity.this).start();
            }
        });

        // Load-more fetches the page held in page on a separate loadData thread.
        listView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {

                loadMore();
            }

            private void loadMore() {
                new loadData().start();
            }
        });


        // The progress dialog is shown before the first load; each of mHandler's 200, 400 and 401
        // branches dismisses it.
        showDialog();

        new Thread(Group_Info_Content_Activity.this).start();




    }

    /**
     * Sets the title from the "_title" extra, wires the back and share buttons, and creates and
     * registers the WeChat API object that onClick and shareToFriends use.
     */
    void initView() {
        TextView tv = (TextView) findViewById(R.id.group_info_TitleName);
        tv.setText(getIntent().getStringExtra("_title"));
        backButton = (ImageButton) findViewById(R.id.group_info_TitleBtnLeft);
        backButton.setOnClickListener(this);

        rightBtn = (ImageButton) findViewById(R.id.group_info_TitleBtnRigh);
        rightBtn.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.group_info_title_show_right_share));
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setOnClickListener(this);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * Builds a WeChat webpage message linking to the talk by id, with a thumbnail, and sends it to
     * the timeline scene.
     */
    private void shareToFriends(String talkId) {
        // A new receiver is registered on each share; it unregisters itself on the first broadcast
        // of that action.
        registerReceiver(new OnShareReceiver(), new IntentFilter("WXEntryActivity.ACTION_SHARE_RETURN"));
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "http://www.share.example/m/post.html?talkId=" + talkId;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        String title = "未知";
        String content = "未知";
        msg.title = title;
        msg.description = content;
        // Title and description stay "未知" unless the first talk has a non-empty title; an empty
        // list or a null title throws inside the try, and the exception is swallowed, so the
        // defaults stay.
        if (list != null) {
            try {
                title = list.get(0).getTalkTitle();
                content = list.get(0).getReplyContent();
                if (!title.equals("")) {
                    msg.title = title;
                    msg.description = content;
                }
            } catch (Exception e) {

            }
        }

        // Falls back to the launcher icon when no refresh has produced a thumbnail.
        try {
            if (thumb == null) {
                thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            }
        } catch (Exception e) {

        }

        msg.thumbData = bmpToByteArray(thumb);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;

        wxApi.sendReq(req);
    }

    /**
     * Gives each request a transaction string of the type followed by the current milliseconds,
     * e.g. "webpage" plus the digits; a null type gives only the digits.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
                + System.currentTimeMillis();
    }

    /**
     * Encodes the bitmap as PNG into a byte array for the message's thumbData.
     */
    private byte[] bmpToByteArray(final Bitmap bmp) {
        ByteArrayOutputStream output = new ByteArrayOutputStream (  ) ;
        bmp.compress ( Bitmap.CompressFormat.PNG , 100 , output ) ;
        byte [ ] result = output.toByteArray ( ) ;
        try {
            output.close ( ) ;
        }   catch  (Exception e) {
            e.printStackTrace ( ) ;
        }

        return result;
    }

    private ImageButton backButton;
    private ImageButton rightBtn;
    private IWXAPI wxApi;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.group_info_TitleBtnLeft:
                System.gc();
                finish();
                break;
            // Replying needs a login: without one, the login screen opens with request code 1, and
            // onActivityResult continues to the reply screen when it returns RESULT_OK.
            case R.id.group_info_replyTack_icon_layout:
                MyApplication myApp = (MyApplication) this.getApplication();
                if (!myApp.isLogin()) {
                    startActivityForResult(new Intent(this, LoginRegisterActivity.class), 1);

                } else {
                    Intent intent = new Intent(getBaseContext(), ReplyTalkActivity.class);
                    // The reply title here comes from the first loaded talk, while the post-login
                    // path, and this one while no talk is loaded, use the "_title" extra.
                    intent.putExtra("name", list.isEmpty() ? getIntent().getStringExtra("_title") : list.get(0).getTalkTitle());
                    intent.putExtra("coteiresId", getIntent().getStringExtra("_id"));
                    // Request code 2 makes onActivityResult reload the list after a successful
                    // reply.
                    startActivityForResult(intent, 2);
                }
                break;
            case R.id.group_info_TitleBtnRigh:
                // Sharing goes on only if WeChat is installed and its supported API value is at
                // least 0x21020001; otherwise a toast explains why.
                if (!wxApi.isWXAppInstalled()) {
                    Toast.makeText(this, R.string.post_talk_wx_no_installed,
                            Toast.LENGTH_LONG).show();
                } else if (wxApi.getWXAppSupportAPI () < 0x21020001) {
                    Toast.makeText(this, R.string.post_talk_wx_too_old,
                            Toast.LENGTH_LONG).show();
                } else {
                    shareToFriends(getIntent().getStringExtra("_id"));
                }
                break;
            default:
                break;
        }

    }

    private RoundedImageView backBang;

    /**
     * Shows a custom dialog that a touch outside doesn't close, sized by screen width.
     */
    public void Show_UpdateInfo_Dialog() {
        View dialogView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_replay_, null);
        dialog = new Clean_Cache(this, R.style.mystyle, dialogView);

        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lps = dialog.getWindow()
                .getAttributes();
        // Wide screens keep a 100 px margin, others 10 px: 1080 px gives 980, 720 px gives 710.
        if (display.getWidth() > 720) {
            lps.width = display.getWidth() - 100;
        } else {
            lps.width = display.getWidth() - 10;
        }
        dialog.getWindow().setAttributes(lps);

    }

    /**
     * Re-encodes the image as JPEG, lowering quality until the data is at most 64 KB by integer
     * division, then decodes it back into a bitmap.
     */
    private Bitmap compressImage(Bitmap image) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        int options = 100;
        // Integer division means the loop continues only from 66560 bytes upward; its first pass
        // encodes again at 100, the next at 90, then 80, and so on.
        while ( baos.toByteArray().length / 1024>64) {    //循环判断如果压缩后图片是否大于64kb,大于继续压缩
            baos.reset();//重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
            options -= 10;//每次都减少10
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
        return BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
    }

    /**
     * Inflates the header layout and sends clicks on its rounded button to onClick, which has no
     * case for that id.
     */
    public View headerView() {
        View view = inflater.inflate(R.layout.group_info_header, null);
        backBang = (RoundedImageView) view.findViewById(R.id.group_info_header_Bang_Reply_button);

        backBang.setOnClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Shows the clicked position as a toast.
        ToastTools.show(getApplicationContext(), String.valueOf(i));
    }

    private CustomProgressDialog progressDialog = null;

    /**
     * The dialog can be cancelled with the back key, so loading continues even after the user
     * dismisses it.
     */
    private void showDialog() {
        progressDialog = CustomProgressDialog.createDialog(this);
        progressDialog.setMessage("正在加载中");
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    private void cancelDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Next page number for load-more; it is 2 because refresh always fetches page 1.
     */
    private int page = 2;
    @Override
    public void run() {
        controller = Controller.getInstance();
        // The request is built once and reused by every refresh, with talkId and page added again
        // on each run.
        if (request == null) {
            request = new Request(Request.Method.GET, "/talk");
        }
        request.addParam("talkId", getIntent().getStringExtra("_id"));
        request.addParam("page", String.valueOf(1));
        try {
            talks = controller.execute(request, Talk.class);
            // The message's what is the raw response code; only 200, 400 and 401 have branches.
            // The page travels with it, and the 200 branch puts it into the list on the main
            // thread, where the list view reads it.
            mHandler.obtainMessage(talks.code, talks.dataList).sendToTarget();

        } catch (IOException e) {
            e.printStackTrace();
            // A network error ends the dialog and the refresh as a 400 does.
            mHandler.sendEmptyMessage(400);
        }
    }

    /**
     * Applies refresh results on the main thread; a code outside 200, 400 and 401 is ignored, and
     * the progress dialog stays open.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 200:
                    cancelDialog();
                    if (list != null) {
                        // The list is cleared before it is refilled, so a refresh replaces items
                        // rather than appending them. A non-200 response keeps the items shown.
                        list.clear();
                    }
                    for ( Talk i : (List<Talk>) msg.obj ) {
                        list.add(i);
                    }

                    // A successful refresh resets load-more to page 2, since page 1 has just been
                    // loaded.
                    page = 2;
                    // Exactly 10 items counts as a full page and calls startLoadMore; any other
                    // count calls stopLoadMore.
                    if (list.size() == 10) {
                        listView.startLoadMore();
                    } else {
                        listView.stopLoadMore();
                    }

                    // The first talk's reply image, when the loader returns it, becomes a 100 by
                    // 100 thumbnail; otherwise the previous thumb is kept and compressed again.
                    String imgString = list.isEmpty() ? "" : StringValues.valueOf(list.get(0).getReplyImageUrl());

                    Bitmap bitmap = loader.getBitmap(imgString);
                    if (bitmap != null) {
                        thumb = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
                    }
                    if (thumb != null)
                        thumb = compressImage(thumb);

                    // The adapter is made once on the first success; later refreshes only notify
                    // it, as it holds the same list object.
                    if (adapter == null) {
                        adapter = new Content_Group_Info_Content_Adapter(Group_Info_Content_Activity.this, list);
                        listView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }

                    listView.setRefreshSuccess("");

                    break;

                case 400:
                    cancelDialog();
                    listView.setRefreshFail("");
                    break;

                case 401:
                    cancelDialog();
                    listView.setRefreshFail("");
                    ToastTools.show(getApplicationContext(), "请登录之后在执行操作");
                    break;
            }
        }
    };

    /**
     * Load-more body: fetches the page in page and passes the result to handler through
     * loadedPage.
     */
    class loadData extends Thread {
        @Override
        public void run() {
            super.run();

            controller = Controller.getInstance();
            // Its own request and response, so a refresh running at the same time neither
            // changes the page asked for nor the page applied.
            Request request = new Request(Request.Method.GET, "/talk");
            request.addParam("talkId", getIntent().getStringExtra("_id"));
            request.addParam("page", String.valueOf(page));

            try {
                Response<Talk> talks = controller.execute(request, Talk.class);
                // loadedPage is written here, before the message is sent, so handler reads the
                // page this thread fetched.
                loadedPage = talks.dataList;
                handler.sendEmptyMessage(talks.code);

            } catch (IOException e) {
                e.printStackTrace();
                // A network error ends load-more as a 400 does.
                handler.sendEmptyMessage(400);
            }
        }
    }
    /**
     * Last page fetched by loadData, read by handler's 200 branch on the main thread.
     */
    private List<Talk> loadedPage;

    /**
     * Applies load-more results on the main thread by appending to list; any code other than 200,
     * 400 or 401 is ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 200:
                    if (loadedPage != null) {
                        // A full page of 10 moves page on, e.g. from 2 to 3, and keeps load-more
                        // going; a shorter page ends it without changing page.
                        if (loadedPage.size() == 10) {
                            page++;
                            listView.startLoadMore();
                        } else {
                            listView.stopLoadMore();
                        }
                        for (Talk i : loadedPage) {
                            list.add(i);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    break;

                case 400:
                    listView.stopLoadMore();
                    break;

                case 401:
                    listView.stopLoadMore();
                    ToastTools.show(getApplicationContext(), "请登录之后在执行操作");
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the login screen and opens the reply screen after a successful login; code 2
        // is the reply screen and reloads page 1 with the progress dialog after a successful
        // reply.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(getBaseContext(), ReplyTalkActivity.class);
                intent.putExtra("name", getIntent().getStringExtra("_title"));
                intent.putExtra("coteiresId", getIntent().getStringExtra("_id"));
                startActivityForResult(intent, 2);
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                new Thread(this).start();
                showDialog();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only unregisters itself on the share-return broadcast; it reads nothing from the intent.
     */
    private class OnShareReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            unregisterReceiver(this);
        }
    }



    /**
     * Its onClick returns for every view id without doing anything.
     */
    public class backLiner implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                default:
                    return;
            }
        }
    }
}
