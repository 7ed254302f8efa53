/*
 * Shows a pull-to-refresh list of Coteries fetched with a GET to "/coteries" (category 0, noticed
 * true), along with a manager button and a hint that is shown once. Each refresh runs this
 * fragment as a Runnable on a new thread. That thread executes the shared request and posts the
 * response code to handler, which rebuilds list on the main thread and switches between the list
 * and emptyView. The token comes from the "Login" preferences or, when none is stored, from an
 * automatic login whose result reaches mhandlerLogin. A broadcast receiver, registered in onCreate
 * and unregistered in onDestroy, lets other screens force a refresh.
 */
package com.fendelix.inmama.model.note;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fendelix.inmama.MyApplication;
import com.fendelix.inmama.R;
import com.fendelix.inmama.base.web.Controller;
import com.fendelix.inmama.base.web.Request;
import com.fendelix.inmama.base.web.Response;
import com.fendelix.inmama.model.login.LoginRegisterActivity;
import com.fendelix.inmama.model.manger.BangSelectionActivity;
import com.fendelix.inmama.model.manger.Coteries;
import com.fendelix.inmama.model.manger.Group_Note_Manager_Activity;
import com.fendelix.inmama.util.SharedPreferences_Hint;
import com.fendelix.inmama.util.ToastTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

public class Group_Note_Fragment_Mine extends Fragment implements Runnable,
        ZrcListView.OnItemClickListener, View.OnClickListener {

    private ZrcListView listView;

    private Content_Group_Adapter adapter;

    private List<Coteries> list;

    private Controller controller;
    private Request request;
    /**
     * Set by run() on a worker thread and read by handler on the main thread once the code message
     * for that run arrives.
     */
    private Response<Coteries> coteries;

    private View view;
    Button group_manager_btn;
    public MyApplication myapplication;
    private SharedPreferences_Hint Shared;
    private View viewHint;
    View emptyView;
    /**
     * Empty means no token is known yet. run() adds a token parameter only when this is non-empty,
     * and onCreateView starts a refresh only when it is set.
     */
    private String Token = "";
    RefreshReceier refreshReceier;

    /**
     * Receives the outcome of myapplication.executeLogin. 200 carries the new token in msg.obj,
     * 400 opens login when needed, and 406 shows a toast.
     */
    private Handler mhandlerLogin = new Handler() {
        public void handleMessage(Message msg) {
            // a result that comes back after the fragment has left its activity is dropped
            if (getActivity() == null)
                return;
            switch (msg.what) {
                case 200:
                    String token = (String) msg.obj;
                    // An empty token is ignored, so no refresh starts without one. Otherwise
                    // listView.refresh() fires the refresh listener, which starts a new fetch that
                    // now includes the token.
                    if (!token.equals("")) {
                        Token = token;
                        listView.refresh();
                    }
                    break;
                case 400:
                    ToastTools.show(getActivity(), "自动登录失败，帐号密码不正确");
                    // The login screen opens, with request code 1, only when the application does
                    // not already report a logged-in state.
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
        list = new ArrayList<Coteries>();
        controller = Controller.getInstance();
        // One Request is built here and reused by every run(), so the token parameter from run()
        // is added to this same object on each fetch.
        request = new Request(Request.Method.GET, "/coteries");
        request.addParam("category", "0");
        request.addParam("noticed", "true");
        // getActivity() is available in onCreate because the fragment is attached by then. The
        // application object supplies the login state and executeLogin.
        myapplication = (MyApplication) getActivity().getApplication();

        refreshReceier = new RefreshReceier();
        IntentFilter intentFilter = new IntentFilter("com.fendelix.inmama.Refresh");
        // Registered on the activity and paired with unregisterReceiver in onDestroy. A broadcast
        // with this action and the extra type "refresh" restarts the list load.
        getActivity().registerReceiver(refreshReceier, intentFilter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated runs after onCreateView. On first creation the token check in
        // onCreateView therefore still sees an empty Token, and the initial load comes from the
        // thread started below.
        SharedPreferences sp = getActivity().getSharedPreferences("Login", Context.MODE_PRIVATE);
        if (sp.getString("token", "").equals("")) {
            // With no stored token, login runs asynchronously and mhandlerLogin triggers a refresh
            // when it succeeds.
            myapplication.executeLogin(mhandlerLogin);
        } else {
            Token = sp.getString("token", "");
        }

        // The first fetch starts right away, with or without a token. If login succeeds later,
        // mhandlerLogin refreshes again with the token.
        new Thread(this).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(
                R.layout.fm_group_info_fragment_mine_yes_new, container,
                false);

        listView = (ZrcListView) view.findViewById(R.id.zListView2);
        emptyView = view.findViewById(R.id.empty_view);
        group_manager_btn = (Button) view.findViewById(R.id.group_manager_btn);
        group_manager_btn.setOnClickListener(this);

        viewHint = view.findViewById(R.id.hint_2);
        viewHint.setFocusable(true);
        viewHint.setFocusableInTouchMode(true);
        viewHint.requestFocus();
        viewHint.setOnClickListener(this);

        Shared = new SharedPreferences_Hint(getActivity());
        // The hint stays hidden once onClick has stored 2 under key 2 through SaveNum.
        if (Shared.getNum(2) == 2) {
            viewHint.setVisibility(View.GONE);
        }

        final float density = getResources().getDisplayMetrics().density;
        // Converts 10 dp to pixels. On a density of 2.0 this gives an offset of 20 px, and the int
        // cast drops any fraction.
        listView.setFirstTopOffset((int) (10 * density));

        SimpleHeader header = new SimpleHeader(getActivity());
        header.setTextColor(getResources().getColor(R.color.fense));
        header.setCircleColor(getResources().getColor(R.color.fense));
        listView.setHeadable(header);

        SimpleFooter footer = new SimpleFooter(getActivity());
        footer.setCircleColor(getResources().getColor(R.color.fense));
        listView.setFootable(footer);

        // The pull-down gesture starts a new thread on this fragment's run(). This is the same
        // path used by onActivityCreated and by the broadcast receiver.
        listView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                refresh();
            }

            public void refresh() {
                new Thread(Group_Note_Fragment_Mine.this).start();
            }
        });

        listView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                loadMore();
            }
        });

        // When the view is recreated, the existing adapter and its list are reattached without a
        // new fetch. Otherwise a refresh starts only if a token is already known.
        if (adapter != null) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        } else {
            if (!Token.equals("")) {
                listView.refresh();
            }
        }

        return view;
    }

    private void loadMore() {
        // No request is made here. After 2000 ms the footer is marked successful and load-more
        // stops, so list holds only what the last refresh returned.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setLoadMoreSuccess();

                listView.stopLoadMore();
            }
        }, 2000);
    }

    /**
     * Processes the code posted by run(). 200 rebuilds list from coteries.dataList, 400 and 203
     * mark the refresh as failed, and 401 also opens login when the user is not logged in. The
     * getActivity() check drops results that arrive after the fragment has detached.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (getActivity() == null)
                return;
            switch (msg.what) {
                case 200:
                    // list is cleared here, on the main thread, so these items replace the
                    // previous contents.
                    list.clear();
                    if (coteries.dataList != null) {
                        // Items are copied one by one, so list stays the same instance that was
                        // handed to the adapter.
                        for (Coteries coterie : coteries.dataList) {
                            list.add(coterie);
                        }
                        if (adapter != null) {
                            // An empty result shows emptyView in place of the list here too.
                            if (list != null && list.size() != 0) {
                                showEmpty(false);
                                adapter.notifyDataSetChanged();
                            } else if (list != null && list.size() != 0) {
                                showEmpty(false);
                                adapter = new Content_Group_Adapter(getActivity(), list);
                                listView.setAdapter(adapter);
                            } else {
                                showEmpty(true);
                            }
                        } else {
                            // The first non-empty result creates the adapter. Empty results show
                            // emptyView and leave adapter null.
                            if (list != null && list.size() != 0) {
                                showEmpty(false);
                                adapter = new Content_Group_Adapter(getActivity(), list);
                                listView.setAdapter(adapter);
                            } else {
                                showEmpty(true);
                            }
                        }
                        listView.setOnItemClickListener(Group_Note_Fragment_Mine.this);
                    } else {
                        // adapter stays null until a non-empty result arrives, and the catch
                        // absorbs that case.
                        try {
                            list.clear();
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                        }
                    }
                    // The refresh header is closed even when dataList was null or empty.
                    listView.setRefreshSuccess("");
                    break;

                case 400:
                    listView.setRefreshFail("");
                    break;
                case 401:
                    listView.setRefreshFail("");
                    if (!myapplication.isLogin()) {
                        startActivityForResult(new Intent(getActivity(),
                                LoginRegisterActivity.class), 1);
                    }
                    break;
                case 203:
                    // 203 comes from the IOException branch of run() and uses the no-argument
                    // setRefreshFail.
                    listView.setRefreshFail();
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * Runs on a worker thread. It adds the token when known, then posts the code to handler, which
     * refills list.
     */
    @Override
    public void run() {
        try {
            if (!"".equals(Token)) {
                request.addParam("token", Token);
            }
            coteries = controller.execute(request, Coteries.class);
            // The server's status code becomes the message's what value, and handler reads the
            // data from the coteries field.
            handler.sendEmptyMessage(coteries.code);
        } catch (IOException e) {
            e.printStackTrace();
            // 203 is posted for an I/O failure so that handler still closes the refresh header.
            handler.sendEmptyMessage(203);
        }
    }

    @Override
    public void onItemClick(ZrcListView parent, View view, int position, long id) {
    }

    @Override
    public void onClick(View v) {
        // hint_2 hides the hint and stores 2 so that onCreateView keeps it hidden. ivTitleBtnRigh
        // and group_manager_btn each open login first when the user is not logged in.
        switch (v.getId()) {
            case R.id.hint_2:
                v.setVisibility(View.GONE);
                Shared.SaveNum(2);
                break;
            case R.id.ivTitleBtnRigh:
                if (!myapplication.isLogin()) {
                    startActivityForResult(new Intent(getActivity(),
                            LoginRegisterActivity.class), 1);
                } else {
                    startActivity(new Intent(getActivity(),
                            BangSelectionActivity.class));
                }
                break;
            case R.id.group_manager_btn:
                if (!myapplication.isLogin()) {
                    startActivityForResult(new Intent(getActivity(),
                            LoginRegisterActivity.class), 1);
                } else {
                    Intent intent = new Intent(getActivity(), Group_Note_Manager_Activity.class);
                    // CLEAR_TOP reuses a manager activity already in the task by finishing the
                    // activities above it, instead of stacking another copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Exactly one of emptyView and listView is visible after each call.
     */
    public void showEmpty(boolean isShowEmpty) {
        if (isShowEmpty) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    class RefreshReceier extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            // Extras are checked before type is read, so a broadcast without a "type" extra, or
            // with any value other than "refresh", is ignored.
            if(data != null && data.getExtras() != null && data.getExtras().containsKey("type")) {
                String type = data.getStringExtra("type");
                if("refresh".equals(type)) {
                    listView.refresh();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate on the same activity.
        getActivity().unregisterReceiver(refreshReceier);
    }
}
