/*
 * Lists coteries grouped by category in an expandable list and lets the user turn notices on or
 * off for each coterie. onCreate builds a category id-to-name table from two resource arrays,
 * attaches the adapter and listeners, then starts LoadCategoryTask. On the main thread that task
 * sorts the fetched coteries into coteriesMap, keyed by category name, with categoryNameList
 * giving the group order. The adapter reads only those two structures. A child click runs
 * ChangeNoticeTask, which flips the coterie's flag only when the server answers 200, and group
 * clicks keep at most one group expanded, tracked in expandedGroup.
 */
package com.fendelix.inmama.model.manger;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.fendelix.inmama.R;
import com.fendelix.inmama.base.web.Controller;
import com.fendelix.inmama.base.web.Request;
import com.fendelix.inmama.base.web.Response;
import com.fendelix.inmama.dialog.CustomProgressDialog;
import com.fendelix.inmama.util.backActivity.SwipeBackActivity;
import com.fendelix.inmama.util.image.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BangSelectionActivity extends SwipeBackActivity implements ExpandableListView.OnGroupClickListener,ExpandableListView.OnChildClickListener,View.OnClickListener {
 
    private ExpandableListView lv;
    /**
     * Category name to its coteries. SparseArray.get returns null for an unknown id, so coteries
     * whose category is missing from categoryArray share a null key.
     */
    private HashMap<String,List<Coteries>> coteriesMap;
    private List<String> categoryNameList;
    /**
     * Position of the single expanded group, or -1 when none is expanded. getGroupView reads it to
     * draw each header's arrow state.
     */
    private int expandedGroup = -1;
    /**
     * Category id to display name, filled from the two resource arrays by index.
     */
    private SparseArray<String> categoryArray;
    private ImageLoader loader;
    private MyAdapter myAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bang_selection);
        coteriesMap = new HashMap<String, List<Coteries>>();
        categoryNameList = new ArrayList<String>();
        loader = new ImageLoader(this);
        String[] categoryNames = getResources().getStringArray(R.array.category_name);
        int[] categoryIds = getResources().getIntArray(R.array.category_id);
        categoryArray = new SparseArray<String>();
        // Pairs the arrays by index. category_name must have at least as many entries as
        // category_id, or the loop throws.
        for (int i = 0; i < categoryIds.length; i++) {
            categoryArray.append(categoryIds[i], categoryNames[i]);
        }
        lv = (ExpandableListView) findViewById(R.id.lv);
        myAdapter = new MyAdapter();
        lv.setAdapter(myAdapter);
        lv.setOnGroupClickListener(this);
        lv.setOnChildClickListener(this);
        findViewById(R.id.dialog_setting_about_back_imageview32225).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
        // Loading starts after the adapter is attached, so notifyDataSetChanged in onPostExecute
        // redraws the list with the new groups.
        new LoadCategoryTask().execute();
    }
 
    // 加载圈子分类
    private class LoadCategoryTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Read in the background; onPostExecute puts its rows into the adapter's map and list on
         * the main thread, where the list reads them.
         */
        private Response<Coteries> coterieResponse;
        @Override
        protected void onPreExecute() {
            CustomProgressDialog.showDialog(BangSelectionActivity.this);
        }
 
        @Override
        protected Integer doInBackground(Void... params) {
            // One GET with category "-1" fetches every row this screen shows in a single request.
            Request request = new Request(Request.Method.GET, "/coteries");
            request.addParam("category", "-1");
            try {
                coterieResponse = Controller.getInstance().execute(request, Coteries.class);
            } catch (IOException e) {
                // On IOException coterieResponse stays null, but onPostExecute reads it only in
                // the 200 case.
                return Response.NETWORK_ERROR;
            }
            // Any other HTTP status is passed through unchanged for onPostExecute to dispatch on.
            return coterieResponse.code;
        }
 
        @Override
        protected void onPostExecute(Integer result) {
            CustomProgressDialog.dismissDialog();
            // Codes not listed, such as 500, fall through with no toast, and the list stays empty.
            switch (result) {
            case 200:
                for (Coteries coteries : coterieResponse.dataList) {
                    String name = categoryArray.get(coteries.getCategory());
                    // A name is added to categoryNameList only when its map entry is created. This
                    // keeps the two in step, and the adapter relies on that. Groups appear in the
                    // order their first coterie arrives.
                    if (coteriesMap.get(name) == null) {
                        coteriesMap.put(name, new ArrayList<Coteries>());
                        categoryNameList.add(name);
                    }
                    coteriesMap.get(name).add(coteries);
                }
                myAdapter.notifyDataSetChanged();
                break;
            case 400:
                Toast.makeText(getApplicationContext(), R.string.common_params_error, Toast.LENGTH_SHORT).show();
                break;
            case Response.NETWORK_ERROR: 
                Toast.makeText(getApplicationContext(), R.string.common_network_error, Toast.LENGTH_SHORT).show();
                break;
            case 401:
                Toast.makeText(getApplicationContext(), R.string.common_no_login, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }
 
    /**
     * 改变 接受通知接口
     * 
     */
    private class ChangeNoticeTask extends AsyncTask<Coteries, Void, Integer> {
        /**
         * Kept from doInBackground so onPostExecute can flip the same object the adapter holds.
         */
        private Coteries coteries;
        @Override
        protected void onPreExecute() {
            CustomProgressDialog.showDialog(BangSelectionActivity.this);
        }
 
        @Override
        protected Integer doInBackground(Coteries... params) {
            coteries = params[0];
            Request request;
            // The current flag picks the call. A noticed coterie gets DELETE and an un-noticed one
            // gets POST, so each click requests the opposite state.
            if (coteries.isNoticed()) {
                request = new Request(Request.Method.DELETE, "/coterieNotice");
            } else {
                request = new Request(Request.Method.POST, "/coterieNotice");
            }
            request.addParam("coterieId", String.valueOf(coteries.getCoterieId()));
            try {
                // A null class is passed because only the status code is used.
                return Controller.getInstance().execute(request, null).code;
            } catch (IOException e) {
                return Response.NETWORK_ERROR;
            }
        }
 
        @Override
        protected void onPostExecute(Integer result) {
            CustomProgressDialog.dismissDialog();
            switch (result) {
            case 200:
                // The flag changes only after the server accepts, so a failed call leaves the
                // model as it was.
                coteries.setNoticed(!coteries.isNoticed());
                // Finds the row by the Integer tag set in getChildView. If that row is scrolled
                // off, v is null, and the new state appears when getChildView rebinds it from the
                // model.
                TalkSelectionItemView v = (TalkSelectionItemView) lv.findViewWithTag(coteries.getCoterieId());
                if(v != null) {
                    v.setCheck(coteries.isNoticed());
                }
                
                break;
            case 400:
                Toast.makeText(getApplicationContext(), R.string.common_params_error, Toast.LENGTH_SHORT).show();
                break;
            case Response.NETWORK_ERROR: 
                Toast.makeText(getApplicationContext(), R.string.common_network_error, Toast.LENGTH_SHORT).show();
                break;
            case 401:
                Toast.makeText(getApplicationContext(), R.string.common_no_login, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }
 
    // 第一级 展开收起
    @Override
    public boolean onGroupClick(ExpandableListView l, View v, int groupPosition, long id) {
        // Group views come from getGroupView, so the cast holds.
        BangSelectionItemView g = (BangSelectionItemView) v;
        // Example: with expandedGroup 2, a click on group 0 collapses 2, clears its header's
        // arrow, expands 0 and sets expandedGroup to 0. Clicking 0 again collapses it and resets
        // expandedGroup to -1.
        if (expandedGroup >= 0) {
            if (expandedGroup == groupPosition) {
                l.collapseGroup(groupPosition);
                g.setExpanded(false);
                expandedGroup = -1;
            } else {
                l.collapseGroup(expandedGroup);
                // The old header may be off screen and return null. getGroupView then draws it
                // collapsed once expandedGroup has changed.
                BangSelectionItemView t = (BangSelectionItemView) l.findViewWithTag(expandedGroup);
                if(t != null) {
                    t.setExpanded(false);
                }
                l.expandGroup(groupPosition);
                g.setExpanded(true);
                expandedGroup = groupPosition;
            }
        } else {
            l.expandGroup(groupPosition);
            g.setExpanded(true);
            expandedGroup = groupPosition;
        }
        // Returning true marks the click as handled, so the list's own expand toggle does not also
        // run.
        return true;
    }
 
    // 第二级 点击切换通知
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        Coteries coteries = (Coteries) myAdapter.getChild(groupPosition, childPosition);
        // Each click starts its own task, and the dialog stays up until that task finishes.
        new ChangeNoticeTask().execute(coteries);
        return false;
    }
 
    private class MyAdapter extends BaseExpandableListAdapter {
        
        public MyAdapter() {
        }
 
        public Object getChild(int groupPosition, int childPosition) {
            // Assumes every name in categoryNameList has a map entry; LoadCategoryTask adds both
            // together.
            return coteriesMap.get(categoryNameList.get(groupPosition)).get(childPosition);
        }
 
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Every child and group id is 0. hasStableIds returns false, so the list does not rely
            // on these ids.
            return 0;
        }
 
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            Coteries talk = (Coteries) getChild(groupPosition, childPosition);
            // Reuses the recycled row when given. The tag is reset on every bind, so it always
            // matches the coterie now shown, which ChangeNoticeTask's lookup depends on.
            TalkSelectionItemView cv = (TalkSelectionItemView)convertView;
            if(cv == null) {
                cv = new TalkSelectionItemView(BangSelectionActivity.this);
            }
            cv.setTag(talk.getCoterieId());
            cv.setTalkTitle(talk.getCoterieName());
            cv.setCheck(talk.isNoticed());
            loader.DisplayImage(talk.getImageUrl(),cv.getTalkImageView(),false);
            return cv;
        }
 
        @Override
        public int getChildrenCount(int groupPosition) {
            // Uses the same name-to-map lookup as getChild, so counts and children come from one
            // list.
            return coteriesMap.get(categoryNameList.get(groupPosition)).size();
        }
 
        @Override
        public Object getGroup(int groupPosition) {
            // Group data is read straight from categoryNameList, so no group object is needed.
            return null;
        }
 
        @Override
        public int getGroupCount() {
            return categoryNameList.size();
        }
 
        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }
 
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            BangSelectionItemView gv = (BangSelectionItemView) convertView;
            if (gv == null) {
                gv = new BangSelectionItemView(getApplicationContext());
            }
            // The position tag lets onGroupClick find the previously expanded header.
            gv.setTag(groupPosition);
            gv.setCategoryName(categoryNameList.get(groupPosition));
            // Set from expandedGroup on every bind, so a recycled header never keeps another
            // group's arrow state.
            gv.setExpanded(groupPosition == expandedGroup);
            return gv;
        }
 
        @Override
        public boolean hasStableIds() {
            return false;
        }
 
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
 
    }
 
    @Override
    public void onClick(View v) {
        // The back image and the right button both just close the screen.
        switch (v.getId()) {
        case R.id.dialog_setting_about_back_imageview32225:
        case R.id.btn_right:
            finish();
            break;
        default:
            break;
        }
    } 
}
