/*
 * Shows a paginated pull-to-refresh list of talks from a GET to "/SuperList" with action 3. A
 * refresh runs this fragment as a Runnable that loads page 1 and posts the code and data to
 * mHandler, which refills list. A load-more starts a loadData thread that fetches the page held in
 * page and posts to handler, which appends the items. A full page of 10 items keeps the footer
 * loading and advances page, while a shorter page stops it. The token comes from stored
 * preferences or an automatic login, and isFirst allows the automatic first refresh to be
 * triggered only once.
 */
package com.fendelix.inmama.model.note;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fendelix.inmama.MyApplication;
import com.fendelix.inmama.R;
import com.fendelix.inmama.base.web.Controller;
import com.fendelix.inmama.base.web.Request;
import com.fendelix.inmama.base.web.Response;
import com.fendelix.inmama.model.content.Group_Info_Content_Activity;
import com.fendelix.inmama.model.login.LoginRegisterActivity;
import com.fendelix.inmama.util.StringValues;
import com.fendelix.inmama.util.ToastTools;

import java.io.IOException;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

public class Group_Note_Fragment_Topics extends Fragment implements Runnable,
        ZrcListView.OnItemClickListener {

    private Group_Note_Adapter_Topics adapter;

    private ZrcListView listview;

    /**
     * The next page number to load. Page 1 comes from a refresh, so this is reset to 2 after each
     * refresh and increased by one after each full load-more page.
     */
    private int page = 2;

    // true while a full page came back and more items may be loaded
    private boolean hasMore = false;

    /**
     * Set once the automatic refresh has been triggered by either mhandlerLogin or initView, so
     * the other one does not trigger it again.
     */
    private boolean isFirst = false;

    public MyApplication myapplication;
    private String Token = "";

    private Request request;
    private Controller controller;
    /**
     * talks is written by both run() and loadData. loadedPage holds the last loaded page, and list holds
     * every item shown.
     */
    private Response<Result> talks;
    private Result loadedPage;
    private Result list;

    private View view;
    /**
     * 200 stores the token and refreshes once if no automatic refresh has happened yet. 400 opens
     * login when needed, and 406 shows a toast.
     */
    private Handler mhandlerLogin = new Handler() {
        public void handleMessage(Message msg) {
            // a result that comes back after the fragment has left its activity is dropped
            if (getActivity() == null)
                return;
            switch (msg.what) {
                case 200:
                    String token = (String) msg.obj;
                    if (!token.equals("")) {
                        Token = token;
                        if (!isFirst) {
                            listview.refresh();

                            isFirst = true;
                        }
                    }
                    break;
                case 400:
                    ToastTools.show(getActivity(), "自动登录失败，帐号密码不正确");
                    if (!myapplication.isLogin()) {
                        startActivityForResult(new Intent(getActivity(),
                                LoginRegisterActivity.class), 1);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Token is resolved here, before the view exists, so that initView can check it. With no
        // stored token, the list waits for mhandlerLogin.
        myapplication = (MyApplication) getActivity().getApplication();

        SharedPreferences sp = getActivity().getSharedPreferences("Login", Context.MODE_PRIVATE);
        if (sp.getString("token", "").equals("")) {
            myapplication.executeLogin(mhandlerLogin);
        } else {
            Token = sp.getString("token", "");
        }
        // initTools starts a fetch immediately, so a load is already running before onCreateView.
        // Its result reaches mHandler.
        initTools();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_note, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        listview = (ZrcListView) view.findViewById(R.id.zListView_fragment_note);

        SimpleHeader header = new SimpleHeader(getActivity());
        header.setTextColor(getResources().getColor(R.color.fense));
        header.setCircleColor(getResources().getColor(R.color.fense));
        listview.setHeadable(header);

        SimpleFooter footer = new SimpleFooter(getActivity());
        footer.setCircleColor(getResources().getColor(R.color.fense));
        listview.setFootable(footer);

        // Pull-down starts run() on a new thread, and run() loads page 1 every time.
        listview.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                refresh();
            }

            private void refresh() {
                new Thread(Group_Note_Fragment_Topics.this).start();
            }
        });

        // Load-more from the footer starts a loadData thread for the page currently held in page.
        listview.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                loadMore();
            }

            private void loadMore() {
                new loadData().start();
            }
        });

        // When the view is recreated, the existing adapter is reattached, so the loaded items
        // remain without a new fetch.
        if (adapter != null) {
            listview.setAdapter(adapter);
        }
        listview.setOnItemClickListener(this);
        // Restores the footer state when the view is recreated. hasMore is set true only after a
        // full page in which the adapter already exists.
        if (hasMore) {
            listview.startLoadMore();
        }
        if (!Token.equals("") && isFirst == false) {
            listview.refresh();
            isFirst = true;
        }
    }

    @Override
    public void run() {
        try {
            // A new Request is built on each refresh. loadData then reuses this object for the
            // following pages.
            request = new Request(Request.Method.GET, "/SuperList");
            request.addParam("action", String.valueOf(3));
            request.addParam("page", String.valueOf(1));
            if (!"".equals(Token)) {
                request.addParam("token", Token);
            }
            talks = controller.execute(request, Result.class);
            // mHandler refills list from the data on the main thread.
            mHandler.obtainMessage(talks.code, talks.data).sendToTarget();
        } catch (IOException e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(203);
        }
    }

    private void initTools() {
        // list is created once and never replaced. Both handlers change only its items.
        list = new Result();
        controller = Controller.getInstance();
        // run() replaces this request at its start, and this method starts run() on a new thread
        // right after.
        request = new Request(Request.Method.GET, "/SuperList");
        request.addParam("page", String.valueOf(1));
        new Thread(Group_Note_Fragment_Topics.this).start();
    }

    /**
     * Handles refresh results. For example, 10 items set hasMore to true and keep the footer
     * loading, while 7 items stop the footer. In both cases page returns to 2.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            if (getActivity() == null)
                return;
            switch (msg.what) {
                case 200:
                    // list is kept and refilled in place rather than replaced, with the items of
                    // code 200 only; other codes leave it as it is.
                    list.getItems().clear();
                    if (msg.obj != null) {
                        for (CoterieTalks i : ((Result) msg.obj).getItems()) {
                            list.getItems().add(i);
                        }
                    }
                    page = 2;
                    if (list.getItems().size() == 10) {
                        hasMore = true;
                        listview.startLoadMore();
                    } else {

                        listview.stopLoadMore();
                        hasMore = false;
                    }
                    // The adapter is created over list.getItems() on the first successful refresh.
                    // Later refreshes only notify it.
                    if (adapter == null) {
                        adapter = new Group_Note_Adapter_Topics(getActivity(),
                                list.getItems());
                        listview.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    listview.setRefreshSuccess("");
                    break;
                case 400:
                    listview.setRefreshFail("");
                    ToastTools.show(getActivity(), "圈子不存在");
                    // 400 and 401 clear hasMore, so a recreated view does not restart the footer.
                    hasMore = false;
                    break;
                case 401:
                    listview.setRefreshFail("");
                    hasMore = false;
                    if (!myapplication.isLogin()) {
                        startActivityForResult(new Intent(getActivity(),
                                LoginRegisterActivity.class), 1);
                    }
                    break;
                case 203:
                    listview.setRefreshFail();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles load-more results from loadData (203 for an IOException). Only code 200 changes page.
     */
    private Handler handler = new Handler() {

        // Example trace: after a refresh, page is 2. A load-more that returns 10 items raises page
        // to 3 and keeps the footer running. A following load-more that returns 4 items leaves
        // page at 3, stops the footer and still appends those 4 items.
        public void handleMessage(android.os.Message msg) {
            if (getActivity() == null)
                return;
            switch (msg.what) {
                case 200:
                    if (loadedPage != null) {
                        if (loadedPage.getItems().size() == 10) {
                            page++;
                            listview.startLoadMore();

                            hasMore = true;
                        } else {
                            listview.stopLoadMore();

                            hasMore = false;
                        }
                        for (CoterieTalks i : loadedPage.getItems()) {
                            list.getItems().add(i);
                        }
                        // New items are appended after the existing ones before the adapter is
                        // notified.
                        adapter.notifyDataSetChanged();
                    } else {
                        listview.stopLoadMore();
                        hasMore = false;
                    }
                    break;
                case 400:
                    hasMore = false;
                    listview.stopLoadMore();
                    ToastTools.show(getActivity(), "没有更多数据了");
                    break;
                case 401:
                    hasMore = false;
                    listview.stopLoadMore();
                    ToastTools.show(getActivity(), "请登录之后在执行操作");
                    if (!myapplication.isLogin()) {
                        startActivityForResult(new Intent(getActivity(),
                                LoginRegisterActivity.class), 1);
                    }
                    break;
                // 203 marks an IOException, as in mHandler.
                case 203:
                    hasMore = false;
                    listview.stopLoadMore();
                    ToastTools.show(getActivity(), "网络异常，加载失败");
                    break;
            }

        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onItemClick(ZrcListView parent, View view, int position, long id) {
            // position indexes directly into list.getItems(). Any exception, such as a position
            // out of range, is caught and the click does nothing.
            try {
                Intent intent = new Intent(getActivity(),
                        Group_Info_Content_Activity.class);
                intent.putExtra("_id", StringValues.valueOf(String
                        .valueOf(list.getItems().get(position).getTalkId())));
                intent.putExtra("_title", String.valueOf(list.getItems()
                        .get(position).getCoterieName()));
                startActivity(intent);
            } catch (Exception e) {

            }

    }

    /**
     * Reuses the request last built by run() and adds action, page and token to it. An IOException
     * posts 203 to handler.
     */
    class loadData extends Thread {
        public void run() {
            super.run();
            // These parameters go onto the Request built by the most recent run(), which already
            // carries the action and page 1 from that call.
            request.addParam("action", String.valueOf(3));
            request.addParam("page", String.valueOf(page));
            if (!"".equals(Token)) {
                request.addParam("token", Token);
            }
            try {
                talks = controller.execute(request, Result.class);
                // loadedPage is set before the message is sent so that handler reads this page.
                // talks is also written by run().
                loadedPage = talks.data;

                handler.sendEmptyMessage(talks.code);
            } catch (IOException e) {
                e.printStackTrace();
                // 203 lets handler stop the footer and show the network failure toast.
                handler.sendEmptyMessage(203);
            }
        }
    }

}
