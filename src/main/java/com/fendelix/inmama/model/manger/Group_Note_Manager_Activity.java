/*
 * Screen for managing the coteries the user follows and their order. It loads the coterie list on
 * a worker thread, has GroupManagerUtil split it into movable and addable groups, and shows them
 * in a DragGridView through Group_Note_Manager_Adapter. Tapping an item sends a join or leave
 * request on another thread, and a 200 reply moves the item between the groups. Worker threads
 * report only a status code through Handlers; the data itself passes through the shared fields
 * list and coterieId, which the UI-thread handlers read afterwards. Loading needs a token: if none
 * is saved, auto-login supplies one first.
 */
package com.fendelix.inmama.model.manger;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fendelix.inmama.MyApplication;
import com.fendelix.inmama.R;
import com.fendelix.inmama.base.web.Controller;
import com.fendelix.inmama.base.web.Request;
import com.fendelix.inmama.base.web.Response;
import com.fendelix.inmama.dialog.CustomProgressDialog;
import com.fendelix.inmama.model.login.LoginRegisterActivity;
import com.fendelix.inmama.model.note.Group_Note_Manager_Adapter;
import com.fendelix.inmama.model.note.Result;
import com.fendelix.inmama.util.ToastTools;
import com.fendelix.inmama.util.note.GroupManagerUtil;
import com.fendelix.inmama.view.note.DragGridView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 管理圈子
 *
 * @className Group_Note_Manager_Activity
 */
public class Group_Note_Manager_Activity extends Activity implements Runnable, View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Stays null until the first 200 load reply reaches mHandler; later loads only replace its
     * data.
     */
    private Group_Note_Manager_Adapter adapter;
    private Controller controller;
    private DragGridView dragGridView;// 拖拽GridView
    private View emptyView;// 空数据界面
    /**
     * Rebuilt by GroupManagerUtil from list on each successful load.
     */
    List<Coteries> compareList;

    /**
     * Cleared and refilled by run() on the worker thread, then read by mHandler on the UI thread
     * once the status message arrives.
     */
    private List<Coteries> list;// 圈子数据

    private Request request;
    private Response<Coteries> talks;
    GroupManagerUtil groupManagerUtil;
    /**
     * Empty means no token is known yet; requests then carry no token parameter, and initTools
     * does not start the load.
     */
    private String Token = "";

    public MyApplication myapplication;

    /**
     * Each showDialog call replaces this reference, so cancelDialog dismisses only the most
     * recently shown dialog.
     */
    private CustomProgressDialog progressDialog = null;// 进度对话框

    // 成功 200 失败 400 请求太多 406
    private Handler mhandlerLogin = new Handler() {
        // Receives the auto-login result requested in onCreate; on 200 msg.obj holds the token,
        // and only a non-empty token starts the load thread and its progress dialog.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 200: {
                    String token = (String) msg.obj;
                    if (!token.equals("")) {
                        Token = token;
                        new Thread(Group_Note_Manager_Activity.this).start();
                        showDialog();
                    }
                    break;
                }
                case 400: {
                    ToastTools.show(Group_Note_Manager_Activity.this, "自动登录失败，帐号密码不正确");
                    // 如果登录失败
                    if (!myapplication.isLogin()) {
                        // 跳转到登录界面
                        startActivityForResult(new Intent(Group_Note_Manager_Activity.this, LoginRegisterActivity.class), 1);
                    }
                    break;
                }
                case 406: {
                    ToastTools.show(Group_Note_Manager_Activity.this, "超过登录次数");
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Handles the reply from exitThread; on 200 it passes true, the same flag onItemClick used to
     * choose leaving, together with the tapped item's coterieId.
     */
    private Handler exitHandler = new Handler() {
        public void dispatchMessage(Message msg) {
            // Every reply restores the clicks disabled in onItemClick before the request.
            dragGridView.setClickable(true);
            switch (msg.what) {
                case 200: {
                    cancelDialog();
                    adapter.changePosition(true, coterieId);
                    break;
                }
                case 400: {
                    cancelDialog();
                    ToastTools.show(Group_Note_Manager_Activity.this, "退出圈子失败");
                    break;
                }
                case 401: {
                    cancelDialog();
                    ToastTools.show(Group_Note_Manager_Activity.this, "请登录之后在执行操作");
                    if (!myapplication.isLogin()) {
                        // 跳转到登录界面
                        startActivityForResult(new Intent(Group_Note_Manager_Activity.this, LoginRegisterActivity.class), 1);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    private Handler joinHandler = new Handler() {
        public void dispatchMessage(Message msg) {
            // Mirrors exitHandler for joinThread, but a 200 reply passes false to changePosition
            // because the item was joined.
            dragGridView.setClickable(true);
            switch (msg.what) {
                case 200: {
                    cancelDialog();
                    adapter.changePosition(false, coterieId);
                    break;
                }
                case 400: {
                    cancelDialog();
                    ToastTools.show(Group_Note_Manager_Activity.this, "加入圈子失败");
                    break;
                }
                case 401: {
                    cancelDialog();
                    ToastTools.show(Group_Note_Manager_Activity.this, "请登录之后在执行操作");
                    if (!myapplication.isLogin()) {
                        // 跳转到登录界面
                        startActivityForResult(new Intent(Group_Note_Manager_Activity.this, LoginRegisterActivity.class), 1);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    private Handler mHandler = new Handler() {

        // Receives each load's code from run(), which has finished writing list by the time it
        // sends the message.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 200: {
                    cancelDialog();
                    // 如果数据为空
                    if (list == null || list.size() == 0) {
                        // 设置显示数据为空的界面
                        showEmptyLayout(true, "没有您想要的圈子");
                    } else {
                        // 设置显示数据不为空的界面
                        showEmptyLayout(false, "");
                    }

                    // The returned map is read under the keys "canMove" and "canAdd", which feed
                    // the adapter's two groups; it is rebuilt on every load.
                    Map<String, List<Map<String, Object>>> coteriesMap = groupManagerUtil
                            .getManagerSortList(list);
                    // 获取需要比较的中间数据
                    compareList = groupManagerUtil.getCompareList(list);

                    // The first load creates the adapter with the measured screen width; a later
                    // load, such as one restarted by the login handler, only swaps in new data.
                    if (adapter == null) {
                        adapter = new Group_Note_Manager_Adapter(Group_Note_Manager_Activity.this,
                                coteriesMap.get("canMove"), coteriesMap.get("canAdd"), screenWidth);
                        dragGridView.setAdapter(adapter);
                    } else {
                        adapter.changeGroupSortArray(coteriesMap.get("canMove"), coteriesMap.get("canAdd"));
                    }

                    break;
                }
                case 400: {
                    cancelDialog();
                    ToastTools.show(Group_Note_Manager_Activity.this, "圈子数据出现异常");
                    break;
                }
                case 401: {
                    cancelDialog();
                    // 如果登录失败
                    if (!myapplication.isLogin()) {
                        // 跳转到登录界面
                        startActivityForResult(new Intent(Group_Note_Manager_Activity.this, LoginRegisterActivity.class), 1);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_note_manager);
        myapplication = (MyApplication) getApplication();

        // An empty saved token triggers auto-login, whose result arrives in mhandlerLogin;
        // otherwise the saved token is used at once.
        SharedPreferences sp = getSharedPreferences("Login", MODE_PRIVATE);
        if (sp.getString("token", "").equals("")) {
            myapplication.executeLogin(mhandlerLogin);
        } else {
            Token = sp.getString("token", "");
        }
        // 管理界面排序工具
        groupManagerUtil = new GroupManagerUtil(this);

        // screenWidth is set here, before any load reply can pass it to the adapter.
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        screenWidth = metric.widthPixels; // 屏幕宽度（像素）

        initView();
        initTools();
    }

    // 初始化界面控件
    private void initView() {
        TextView group_info_TitleName = (TextView) findViewById(R.id.group_info_TitleName);
        ImageButton group_info_TitleBtnLeft = (ImageButton) findViewById(R.id.group_info_TitleBtnLeft);
        dragGridView = (DragGridView) findViewById(R.id.dragGridView);
        emptyView = findViewById(R.id.empty_view);
        // The empty view is shown without its tvEmpty text.
        emptyView.findViewById(R.id.tvEmpty).setVisibility(View.GONE);

        group_info_TitleBtnLeft.setOnClickListener(this);
        group_info_TitleName.setText("管理圈子");
        dragGridView.setOnItemClickListener(this);
    }

    /**
     * Builds a fresh GET /coteries request with category -1 on each run, adding the token only
     * when one is known.
     */
    public void run() {
        try {
            request = new Request(Request.Method.GET, "/coteries");
            request.addParam("category", "-1");
            if (!"".equals(Token)) {
                request.addParam("token", Token);
            }

            talks = controller.execute(request, Coteries.class);
            // The list is emptied before every fill, so any reply other than 200 leaves it empty.
            if (list != null) {
                list.clear();
            } else {
                list = new ArrayList<Coteries>();
            }

            // Entries are copied only from a 200 reply that carries data; a 200 reply with no data
            // leaves list empty, and mHandler then shows the empty view.
            if (talks.code == 200) {
                if (talks.dataList != null && talks.dataList.size() != 0) {
                    for (Coteries i : talks.dataList) {
                        list.add(i);
                    }
                }
            }
            // The HTTP code becomes msg.what. mHandler handles only 200, 400 and 401. An
            // IOException is posted as 400, which closes the dialog and says the load failed.
            mHandler.sendEmptyMessage(talks.code);
        } catch (IOException e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(400);
        }
    }

    /**
     * Runs at the end of onCreate and sets controller before any load thread can use it; the load
     * starts here only when a saved token was found.
     */
    private void initTools() {
        list = new ArrayList<Coteries>();
        controller = Controller.getInstance();
        request = new Request(Request.Method.GET, "/coteries");
        request.addParam("category", "-1");
        if (!Token.equals("")) {
            new Thread(this).start();
            showDialog();
        }
    }

    private void showDialog() {
        progressDialog = CustomProgressDialog.createDialog(this);
        progressDialog.setMessage("正在加载中");
        // Cancelable, so the user can dismiss the loading dialog with the back key.
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    private void cancelDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * 显示或隐藏空数据界面
     *
     * @param isshow
     * @param oneTips
     */
    void showEmptyLayout(boolean isshow, String oneTips) {
        // true shows the empty view in place of the grid; false shows the grid.
        if (isshow) {
            emptyView.setVisibility(View.VISIBLE);
            dragGridView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            dragGridView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key only broadcasts the refresh; unlike the title button it does not save the
        // sort order, and the default handling then closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent("com.fendelix.inmama.Refresh");
            intent.putExtra("type", "refresh");
            sendBroadcast(intent);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.group_info_TitleBtnLeft: {
                // 保存排序结果
                if (adapter != null) {
                    // Saves the adapter's current order, drag changes included, before the refresh
                    // broadcast.
                    groupManagerUtil.saveSortList(adapter.getAllList());
                }

                Intent intent = new Intent("com.fendelix.inmama.Refresh");
                intent.putExtra("type", "refresh");
                sendBroadcast(intent);
                finish();
                break;
            }
            default:
                break;
        }
    }

    int screenWidth = 0;// 屏幕宽度

    /**
     * Items lacking the targetId or target key are ignored. Otherwise the dialog is shown and grid
     * clicks are disabled until the reply handler restores them. For example, tapping an item
     * named 已关注 with targetId 12 starts exitThread, which sends DELETE /coterieNotice with
     * coterieId 12; a 200 reply then calls changePosition(true, "12"). Any other name starts a
     * join instead.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long positionId) {
        try {
            boolean isMoveTop = false;// 默认false为加入圈子，true 为退出圈子
            Map<String, Object> adapterMap = adapter.getItem(position);

            if (null == adapterMap || adapterMap.size() == 0
                    || !adapterMap.containsKey("targetId") || !adapterMap.containsKey("target")) {
                return;
            }
            // 显示请求加载对话框
            showDialog();
            dragGridView.setClickable(false);

            // 如果名称等于已关注,则退出圈子
            if ("已关注".equals(adapterMap.get("name").toString())) {
                isMoveTop = true;
            }
            // Kept in the shared field because the worker thread builds its request from it and
            // the reply handler reads it again.
            coterieId = adapterMap.get("targetId").toString();
            if (isMoveTop) {
                new exitThread().start();
            } else {
                new joinThread().start();
            }
        } catch (Exception e) {

        }
    }

    // 当前操作的圈子id
    private String coterieId = "";

    // 请求退出圈子
    class exitThread extends Thread {
        /**
         * Leaves the coterie in coterieId; an IOException is reported as 400, so the user sees the
         * leave-failed toast.
         */
        public void run() {
            super.run();
            Request request = new Request(Request.Method.DELETE, "/coterieNotice");
            request.addParam("coterieId", coterieId);
            if (!"".equals(Token)) {
                request.addParam("token", Token);
            }
            try {
                Response<Result> talks = controller.execute(request, Result.class);
                exitHandler.sendEmptyMessage(talks.code);
            } catch (IOException e) {
                e.printStackTrace();
                exitHandler.sendEmptyMessage(400);
            }
        }
    }

    // 请求加入关注
    class joinThread extends Thread {
        /**
         * Joins the coterie in coterieId with POST /coterieNotice; an IOException is reported as
         * 400, which shows the join-failed toast.
         */
        public void run() {
            super.run();
            Request request = new Request(Request.Method.POST, "/coterieNotice");
            request.addParam("coterieId", coterieId);
            if (!"".equals(Token)) {
                request.addParam("token", Token);
            }
            try {
                Response<Result> talks = controller.execute(request, Result.class);
                joinHandler.sendEmptyMessage(talks.code);
            } catch (IOException e) {
                e.printStackTrace();
                joinHandler.sendEmptyMessage(400);
            }
        }
    }
}
