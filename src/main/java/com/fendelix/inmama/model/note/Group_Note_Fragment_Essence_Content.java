/*
 * Shows one category's posts in a pull-to-refresh list that grows page by page. A refresh runs
 * this fragment's run() on a new thread, which fetches the list and posts the response code and
 * data to mHandler. A load-more runs a loadData thread, which stores its page in loadedPage and
 * posts only the code to handler. Both handlers run on the looper of the thread that built the
 * fragment, ignore results once the fragment has no activity, and update the shared list the
 * adapter displays. A page of exactly 10 items means more may follow; any other size ends loading.
 */
package com.fendelix.inmama.model.note;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fendelix.inmama.R;
import com.fendelix.inmama.base.web.Controller;
import com.fendelix.inmama.base.web.Request;
import com.fendelix.inmama.base.web.Response;
import com.fendelix.inmama.model.content.Group_Info_Content_Activity;
import com.fendelix.inmama.util.StringValues;
import com.fendelix.inmama.util.ToastTools;

import java.io.IOException;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

public class Group_Note_Fragment_Essence_Content extends Fragment implements Runnable, ZrcListView.OnItemClickListener {

    //action 1-精华
    private int action;
    private int categoryId;
    private View view;

    //翻页的数据
    private ZrcListView listview;
    private Group_Note_Adapter_Public adapter;
    /**
     * Next page number for load more: a refresh resets it to 2 and each full page of 10 moves it
     * on, so after a refresh and one full extra page it is 3.
     */
    private int page=2;
    private boolean hasMore=false;//判断是否继续下拉
    /**
     * False until the first initView, which triggers the one automatic refresh; later view
     * recreations keep the current list.
     */
    private boolean isFirst=false;


    //网络访问
    private Controller controller;
    private Request request;

    /**
     * Items of this Result back the adapter; they are cleared and appended in place and the object
     * is never replaced, so the adapter sees every change after notifyDataSetChanged.
     */
    private Result list;
    private Response<Result> talks;

    private String title = "";

    public Group_Note_Fragment_Essence_Content() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTools();
    }

    /**
     * action is sent as a query parameter, categoryId as categoryId on refresh and as coterieId on
     * load more, and title is handed on to the detail screen.
     */
    public static Group_Note_Fragment_Essence_Content newInstance(int action, int categoryId, String title) {
        Group_Note_Fragment_Essence_Content fm = new Group_Note_Fragment_Essence_Content();
        fm.action = action;
        fm.categoryId = categoryId;
        fm.title = title;
        return fm;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_note, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        listview = (ZrcListView)view.findViewById(R.id.zListView_fragment_note);

        //绘制头部View
        SimpleHeader header = new SimpleHeader(getActivity());
        header.setTextColor(getResources().getColor(R.color.fense));
        header.setCircleColor(getResources().getColor(R.color.fense));
        listview.setHeadable(header);

        //绘制脚部View
        SimpleFooter footerView = new SimpleFooter(getActivity());
        footerView.setCircleColor(getResources().getColor(R.color.fense));
        listview.setFootable(footerView);

        // 订阅刷新
        listview.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                refresh();
            }

            private void refresh() {
                new Thread(Group_Note_Fragment_Essence_Content.this).start();
            }
        });
        //订阅加载更多
        listview.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
            @Override
            public void onStart() {
                loadMore();
            }
            private void loadMore() {
                new loadData().start();
            }
        });
        // When the pager recreates this view, the fragment keeps its adapter and list, so the old
        // data is shown again at once.
        if(adapter!=null){
            listview.setAdapter(adapter);
        }

        // 订阅点击事件
        listview.setOnItemClickListener(this);
        // Restores the load-more footer if the last response was a full page.
        if(hasMore) {
            listview.startLoadMore();
        }
        if(!isFirst) {
            listview.refresh();
            isFirst=true;
        }

    }

    @Override
    public void run() {
        try {
            request = new Request(Request.Method.GET, "/SuperList");
            request.addParam("action", String.valueOf(action));
            request.addParam("categoryId",String.valueOf(categoryId));
            // controller.execute blocks on this worker thread; an IOException skips the response
            // and sends 203 instead.
            talks = controller.execute(request, Result.class);

            // The response code is the message id and its data the object; mHandler refills list on
            // the main thread. 200, 400 and 401 are handled; other codes are ignored.
            mHandler.obtainMessage(talks.code, talks.data).sendToTarget();
        } catch (IOException e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(203);
        }
    }

    private Result loadedPage;
    private Handler handler =new Handler(){

        @Override
        public void handleMessage(Message msg) {
            // a result that comes back after the fragment has left its activity is dropped
            if (getActivity() == null)
                return;
            switch (msg.what) {
                case 200:
                    if(loadedPage!=null){

                        // Any size other than 10 means the last page; exactly 10 advances page, so
                        // the next load more asks for the following one.
                        if (loadedPage.getItems().size()!=10) {
                            listview.stopLoadMore();
                            hasMore=false;
                        } else {
                            page++;

                            listview.startLoadMore();
                            hasMore=true;
                        }
                        // Appends to the shared list, keeping earlier pages above the new one.
                        for (CoterieTalks i : loadedPage.getItems())
                            list.getItems().add(i);
                        adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        listview.stopLoadMore();
                        hasMore=false;
                    }
                    break;
                case 400:
                    listview.stopLoadMore();
                    hasMore=false;
                    ToastTools.show(getActivity(), "没有更多数据了");
                    break;
                case 401:
                    listview.stopLoadMore();
                    hasMore=false;
                    ToastTools.show(getActivity(), "请登录之后在执行操作");
                    break;
                // 203 marks an IOException, as in mHandler.
                case 203:
                    listview.stopLoadMore();
                    hasMore=false;
                    ToastTools.show(getActivity(), "网络异常，加载失败");
                    break;
            }
        }

    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (getActivity() == null)
                return;
            switch (msg.what) {
                case 200:
                    // A refresh replaces the whole list; null data leaves it empty and, with size
                    // 0, turns load more off.
                    list.getItems().clear();
                    if (msg.obj != null) {
                        for (CoterieTalks i : ((Result) msg.obj).getItems())
                            list.getItems().add(i);
                    }
                    page=2;
                    if(list.getItems().size()==10) {
                        listview.startLoadMore();
                        hasMore=true;
                    }
                    else {
                        listview.stopLoadMore();
                        hasMore=false;
                    }
                    // The adapter is created on the first successful refresh over list's item list
                    // and reused afterwards.
                    if(adapter==null) {
                        adapter = new Group_Note_Adapter_Public(getActivity(),list.getItems());
                        listview.setAdapter(adapter);
                    }
                    else
                        adapter.notifyDataSetChanged();
                    listview.setRefreshSuccess("");
                    break;
                case 203:
                    listview.setRefreshFail();
                    break;
                case 400:
                    hasMore=false;
                    listview.setRefreshFail("");
                    ToastTools.show(getActivity(), "圈子不存在");
                    break;
                case 401:
                    hasMore=false;
                    listview.setRefreshFail("");
                    ToastTools.show(getActivity(), "未登录，没有权限获取数据");
                    break;

            }
        }
    };

    /**
     * Creates the shared list and controller; the request built here is used by load more until
     * the first refresh replaces the field with a /SuperList request.
     */
    private void initTools(){
        list = new Result();
        controller = Controller.getInstance();
        request = new Request(Request.Method.GET, "/coterieTalks");
        request.addParam("categoryId", String.valueOf(44));
        request.addParam("page", String.valueOf(1));
    }

    @Override
    public void onItemClick(ZrcListView parent, View view, int position, long id) {
        try {
            Intent intent = new Intent(getActivity(), Group_Info_Content_Activity.class);
            // The talk id of the tapped row is read from the shared list by position and passed
            // with the page title; any exception here stops the detail screen from opening without
            // notice.
            intent.putExtra("_id", StringValues.valueOf(String.valueOf(list.getItems().get(position).getTalkId())));
            intent.putExtra("_title", StringValues.valueOf(title));
            startActivity(intent);
        }
        catch (Exception e){

        }}

    class loadData extends Thread{

        @Override
        public void run() {
            super.run();
            // Parameters are added to whichever request the field holds, which after a refresh is
            // the /SuperList one built in run().
            request.addParam("action", String.valueOf(action));
            request.addParam("coterieId", String.valueOf(categoryId));
            request.addParam("page", String.valueOf(page));
            try {
                talks = controller.execute(request, Result.class);
                // loadedPage is written before the message is sent, so handler reads the page this
                // thread fetched.
                loadedPage = talks.data;
                handler.sendEmptyMessage(talks.code);
            } catch (IOException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(203);
            }

        }
    }
}
