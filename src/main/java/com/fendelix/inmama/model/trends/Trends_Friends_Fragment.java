/*
 * Shows a pull-to-refresh, pageable list of DynamicBean entries fetched from "/dynamicInfo", with
 * the "self" flag set from the state given to newInstance. A refresh runs run() on a new thread to
 * fetch page 1, and a load-more fetches the page held in page. Each worker stores the response in
 * the shared dynamics field and posts its code to handler or mHandler, which update list, the
 * adapter and the list view on the main thread. Requests wait for a token, read from the "Login"
 * preferences or, when missing, delivered by a login whose result arrives in mhandlerLogin. A
 * "refresh.trends" broadcast restarts the refresh, and results the adapter reports through
 * handler2 are broadcast onward.
 */
package com.fendelix.inmama.model.trends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendelix.inmama.MyApplication;
import com.fendelix.inmama.R;
import com.fendelix.inmama.base.web.Controller;
import com.fendelix.inmama.base.web.Request;
import com.fendelix.inmama.base.web.Request.Method;
import com.fendelix.inmama.base.web.Response;
import com.fendelix.inmama.model.login.LoginRegisterActivity;
import com.fendelix.inmama.model.manger.BangSelectionActivity;
import com.fendelix.inmama.util.SharedPreferences_Hint;
import com.fendelix.inmama.util.ToastTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;
import zrc.widget.ZrcListView.OnItemClickListener;
import zrc.widget.ZrcListView.OnStartListener;

public class Trends_Friends_Fragment extends Fragment implements Runnable,
        OnItemClickListener, OnClickListener {

    private View viewHint;
    /**
     * Remembers whether the hint was dismissed; slot 2 holding 2 means the user already closed
     * hint_2.
     */
    private SharedPreferences_Hint Shared;
    private Trends_Fragment_Adapter adapter;
    private Controller controller;
    private Request request;
    private LinearLayout llEmpty;
    public MyApplication myapplication;
    /**
     * Empty string means no token is known yet; requests are only started by this class once it is
     * non-empty.
     */
    private String Token = "";
    /**
     * Written by whichever worker thread finished last and read by handler or mHandler on the main
     * thread, so both handlers see the most recent response.
     */
    private Response<DynamicBean> dynamics;// 话题对象集
    /**
     * Backing list handed to the adapter; refresh clears and refills it in place, load-more
     * appends, so the adapter keeps the same list object.
     */
    private List<DynamicBean> list;// 话题对象列表
    private ZrcListView listView;
    private View view;
    /**
     * Next page for load-more; it starts at 2 because a refresh always loads page 1 itself.
     */
    private int page = 2; // 页码
    /**
     * Sent to the server as the "self" parameter; defaults to 0 when the fragment is built without
     * newInstance.
     */
    private int state = 0;
    private MyReceiver receiver = new MyReceiver();

    /**
     * The state is stored straight in the field, and onCreate reads it when it builds the request.
     */
    public static Fragment newInstance(int state) {
        Trends_Friends_Fragment fm = new Trends_Friends_Fragment();
        fm.state = state;
        return fm;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new ArrayList<DynamicBean>();
        controller = Controller.getInstance();
        // One Request object is reused for every refresh and load-more; only the token and page
        // parameters are set again before each call.
        request = new Request(Method.GET, "/dynamicInfo");
        request.addParam("talkerId", "");
        request.addParam("self", String.valueOf(state));
        myapplication = (MyApplication) getActivity().getApplication();
        SharedPreferences sp = getActivity().getSharedPreferences("Login",
                Context.MODE_PRIVATE);
        // With no saved token, a login is started and its outcome arrives in mhandlerLogin, which
        // sets Token and triggers the first refresh.
        if (sp.getString("token", "").equals("")) {
            myapplication.executeLogin(mhandlerLogin);
        } else {
            Token = sp.getString("token", "");
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.refresh.trends");
        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // fragment lifetime rather than only while the view exists.
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fm_group_info_fragment_mine_yes,
                container, false);
        llEmpty = (LinearLayout) view.findViewById(R.id.llEmpty);
        listView = (ZrcListView) view.findViewById(R.id.zListView2);

        viewHint = view.findViewById(R.id.hint_2);
        // Makes the hint view able to take focus and requests it, so it holds focus when the
        // layout is shown.
        viewHint.setFocusable(true);// 设置是否可以获取焦点
        viewHint.setFocusableInTouchMode(true);
        viewHint.requestFocus();

        viewHint.setOnClickListener(this);
        Shared = new SharedPreferences_Hint(getActivity());
        // Matches the SaveNum(2) in onClick, so a dismissed hint stays hidden on later visits.
        if (Shared.getNum(2) == 2) {
            viewHint.setVisibility(View.GONE);
        }

        SimpleHeader header2 = new SimpleHeader(getActivity());
        header2.setTextColor(getResources().getColor(R.color.fense));
        header2.setCircleColor(getResources().getColor(R.color.fense));
        listView.setHeadable(header2);

        SimpleFooter footer2 = new SimpleFooter(getActivity());
        footer2.setCircleColor(getResources().getColor(R.color.fense));
        listView.setFootable(footer2);

        listView.setOnRefreshStartListener(new OnStartListener() {
            @Override
            public void onStart() {
                // 下拉刷新
                refresh();
            }

            private void refresh() {
                new Thread(Trends_Friends_Fragment.this).start();
            }
        });

        listView.setOnLoadMoreStartListener(new OnStartListener() {

            @Override
            public void onStart() {
                loadMore();
            }
        });

        // When the view is recreated but the fragment kept its adapter, reattaching it shows the
        // already loaded entries at once.
        if (adapter != null) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        }
        // Without a token the first refresh is left to mhandlerLogin after login succeeds.
        if (!Token.equals("")) {
            listView.refresh();
        }
        return view;
    }

    /**
     * Does nothing when emptyView is null; otherwise fills the ivEmpty image and the tvEmpty text,
     * parsed as HTML from the string resource, and makes the view visible.
     */
    public static void showEmptyMSG(Context context, View emptyView,
                                    int emptyMSG, int ivRes) {
        if (emptyView != null) {
            ImageView iv = (ImageView) emptyView.findViewById(R.id.ivEmpty);
            iv.setImageDrawable(context.getResources().getDrawable(ivRes));
            TextView tv = (TextView) emptyView.findViewById(R.id.tvEmpty);
            tv.setText(Html.fromHtml(context.getResources().getString(emptyMSG)));
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void loadMore() {
        new Thread() {

            @Override
            public void run() {
                try {
                    // Token is read on this worker thread and added only when known, so a request
                    // without a token omits the parameter.
                    if (!"".equals(Token)) {
                        request.addParam("token", Token);
                    }
                    request.addParam("page", String.valueOf(page));
                    dynamics = controller.execute(request, DynamicBean.class);
                    // The response code is used directly as the message type, so mHandler branches
                    // on 200, 400, 401 or anything else.
                    mHandler.sendEmptyMessage(dynamics.code);
                } catch (IOException e) {
                    e.printStackTrace();
                    // 2 matches no case in mHandler, so a network failure ends load-more through
                    // the default branch.
                    mHandler.sendEmptyMessage(2);
                }
            }

        }.start();
    }

    /**
     * Refresh always requests page 1. On 200 handler clears the list on the main thread before it
     * appends the new page, so refresh replaces its contents. IOException is reported as code 2,
     * which falls to the default branch.
     */
    @Override
    public void run() {
        try {
            if (!"".equals(Token)) {
                request.addParam("token", Token);
            }
            request.addParam("page", "1");
            dynamics = controller.execute(request, DynamicBean.class);
            handler.sendEmptyMessage(dynamics.code);
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * Handles refresh results on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 200:
                    // A null dataList leaves the current entries untouched but still ends the
                    // refresh as a success.
                    if (dynamics.dataList != null) {
                        list.clear();
                        try {
                            for (DynamicBean bean : dynamics.dataList) {
                                list.add(bean);
                            }
                        } catch (Exception e) {
                        }

                        // An empty page shows the empty message; a non-empty page hides it again
                        // if an earlier refresh had shown it.
                        if (list.size() == 0) {
                            showEmptyMSG(getActivity(), llEmpty,
                                    R.string.empty_my_friends_tip,
                                    R.drawable.icon_hy_empty);
                        } else {
                            if (llEmpty.getVisibility() == View.VISIBLE) {
                                llEmpty.setVisibility(View.GONE);
                            }
                        }
                        // Exactly 10 entries counts as a full page, so more may exist: paging
                        // resets to 2 and load-more starts. For example, a refresh returning 10
                        // entries sets page to 2, while one returning 7 stops load-more.
                        if (list.size() == 10) {
                            page = 2;
                            listView.startLoadMore();
                        } else {
                            listView.stopLoadMore(); // 数据全部已经加载完
                        }
                        if (adapter != null) {
                            if (list != null) {
                                adapter.notifyDataSetChanged();
                            } else {
                                adapter = new Trends_Fragment_Adapter(
                                        getActivity(), list, handler2);
                                listView.setAdapter(adapter);
                            }
                        } else {
                            // The adapter is created on the first successful refresh and shares
                            // list, so later changes need only notifyDataSetChanged.
                            adapter = new Trends_Fragment_Adapter(getActivity(),
                                    list, handler2);
                            listView.setAdapter(adapter);
                        }

                        listView.setOnItemClickListener(Trends_Friends_Fragment.this);
                    }
                    listView.setRefreshSuccess();
                    break;
                case 400:
                    listView.setRefreshFail();
                    break;
                case 401:
                    listView.setRefreshFail();
                    // 返回值 非200
                    if (!myapplication.isLogin()) {
                        startActivityForResult(new Intent(getActivity(),
                                        LoginRegisterActivity.class),
                                1);
                    }
                    break;
                default:
                    // Reached for any code other than 200, 400 and 401, including the 2 sent on an
                    // IOException.
                    listView.setRefreshFail("");
                    break;
            }
        }
    };

    /**
     * Handles load-more results on the main thread; unlike handler it appends to list and never
     * clears it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 200:
                    if (dynamics.dataList != null) {
                        for (DynamicBean bean : dynamics.dataList) {
                            list.add(bean);
                        }
                        // page only advances after a full page of 10. Example: refresh sets page
                        // 2, a full load-more sets it to 3, then a load-more returning 4 entries
                        // stops load-more and leaves page at 3.
                        if (dynamics.dataList.size() == 10) {
                            listView.startLoadMore();
                            page++;
                        } else {
                            listView.stopLoadMore(); // 数据全部已经加载完
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    listView.setLoadMoreSuccess();
                    break;
                // Every non-200 result ends loading and stops further load-more so the footer does
                // not keep retrying.
                case 400:
                    listView.setLoadMoreSuccess();
                    listView.stopLoadMore();
                    break;
                case 401:
                    listView.setLoadMoreSuccess();
                    listView.stopLoadMore();
                    // 返回值 非200
                    if (!myapplication.isLogin()) {
                        startActivityForResult(new Intent(getActivity(),
                                        LoginRegisterActivity.class),
                                1);
                    }
                    break;
                default:
                    listView.setLoadMoreSuccess();
                    listView.stopLoadMore();
                    break;
            }
        }
    };

    @Override
    public void onItemClick(ZrcListView parent, View view, int position,
                            long id) {
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // After the login screen opened with 852 returns, the host activity is closed if the
            // user is still not logged in.
            case 852:// 登陆
                if (!myapplication.isLogin()) {
                    getActivity().finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Receives the outcome of executeLogin started in onCreate.
     */
    private Handler mhandlerLogin = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 200:// 收到登录结果成功
                    String token = (String) msg.obj;
                    // A 200 with an empty token string leaves Token empty, so no refresh is
                    // started.
                    if (!token.equals("")) {
                        Token = token;
                        listView.refresh();
                    }
                    break;
                case 203:
                    getActivity().finish();
                    break;
                case 400:
                    // Only a failed login while the application reports no logged-in user opens
                    // the login screen, using the 852 code checked in onActivityResult.
                    if (!myapplication.isLogin()) {
                        startActivityForResult(new Intent(getActivity(),
                                        LoginRegisterActivity.class),
                                852);
                    }
                    break;
                case 406:
                    ToastTools.show(getActivity(), "超过登录次数");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.ivTitleBtnRigh:
                SharedPreferences sp = getActivity().getSharedPreferences(
                        "Login", Context.MODE_PRIVATE);
                // Login state here comes from the "isLogin" flag in the "Login" preferences, not
                // from myapplication.
                boolean isLogin = sp.getBoolean("isLogin", false);
                if (!isLogin) {
                    startActivityForResult(new Intent(getActivity(),
                            LoginRegisterActivity.class), 1);
                    return;
                } else {
                    startActivity(new Intent(getActivity(),
                            BangSelectionActivity.class));
                }

                break;
            case R.id.hint_2:
                arg0.setVisibility(View.GONE);
                // Saves 2 in slot 2, the value onCreateView checks to keep the hint hidden.
                Shared.SaveNum(2);
                break;
        }
    }

    class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reuses run(), so a broadcast reloads page 1; page is reset to 2 so the next
            // load-more follows that first page.
            new Thread(Trends_Friends_Fragment.this).start();
            page = 2;
        }

    }

    /**
     * Passed to the adapter; for 200, 400 and 401 it shows the optional message text and then
     * sends the "refresh.trends2" broadcast, a different action from the one MyReceiver listens
     * for.
     */
    private Handler handler2 = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 200:
                    // 若果消息text为空就不提醒
                    if (msg.obj != null) {
                        ToastTools.show(getActivity(), (String) msg.obj);
                    }
                    // 广播
                    Intent intent0 = new Intent(
                            "android.intent.action.refresh.trends2");
                    getActivity().sendBroadcast(intent0);
                    break;
                case 400:
                    // 若果消息text为空就不提醒
                    if (msg.obj != null) {
                        ToastTools.show(getActivity(), (String) msg.obj);
                    }
                    // 广播
                    Intent intent1 = new Intent(
                            "android.intent.action.refresh.trends2");
                    getActivity().sendBroadcast(intent1);
                    break;
                case 401:
                    // 若果消息text为空就不提醒
                    if (msg.obj != null) {
                        ToastTools.show(getActivity(), (String) msg.obj);
                    }
                    // 广播
                    Intent intent2 = new Intent(
                            "android.intent.action.refresh.trends2");
                    getActivity().sendBroadcast(intent2);
                    break;

                default:
                    break;
            }
        }
    };
}
