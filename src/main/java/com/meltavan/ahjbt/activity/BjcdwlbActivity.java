/*
 * Shows the units of one type in a three-column grid and opens a detail screen for the one tapped.
 * The query parameters arrive as a HashMap under the extra map. They are posted once when the
 * screen is built, and again with the typed name added on each search tap. Each response is parsed
 * by parseResult into 12-field rows, turned into Action items by prepareActions_bjcdwlb and handed
 * to a new MainAdapter, after which setGridViewLayout fixes the grid's height. A modal progress
 * dialog covers each request and is closed when the grid draws or the request fails.
 */
package com.meltavan.ahjbt.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.meltavan.ahjbt.Action;
import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.adapter.MainAdapter;
import com.meltavan.ahjbt.http.Http;
import com.meltavan.ahjbt.http.OnResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BjcdwlbActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private static final int limit = 20;
    private int total;
    private int start;
    private GridView mGridview_bjcdwlb;
    private EditText edt_bjcdwlb_corpname;
    private TextView tv_bjcdwlb_search;
    private List<String[]> result;
    /**
     * Request parameters shared by every search; the entered corpname is written into this map, so
     * later requests keep the last name.
     */
    HashMap<String, Object> supervise;
    private ProgressDialog waitingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_bjcdwlb);
        Bundle bundle = getIntent().getExtras();
        // The caller must pass extras holding a HashMap under map that includes
        // supervise.corptype.
        supervise = (HashMap<String, Object>) bundle.get("map");
    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        edt_bjcdwlb_corpname = (EditText) super.findViewById(R.id.edt_bjcdwlb_corpname);
        tv_bjcdwlb_search = (TextView)  super.findViewById(R.id.tv_bjcdwlb_search);
        tv_bjcdwlb_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The trimmed text is sent even when empty.
                String corpname = edt_bjcdwlb_corpname.getText().toString().trim();
                supervise.put("supervise.corpname", corpname);
                doSearch(supervise);
            }
        });
        initBjcdw();
    }


    /* 初始化列表 */
    private void initBjcdw() {
        // The first request is sent with only the parameters the caller passed.
        doSearch(supervise);
    }

    //解决GridView下部分内容显示不全的问题
    private void setGridViewLayout(GridView mGridView) {

        //获取系统状态栏高度
        int resourceId = getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        // Stays -1 when the platform has no status_bar_height dimension, and that value then
        // becomes the top margin below.
        int statusBarHeight = -1;
        int itemHeight = 0;  //列表项高度
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        ListAdapter listAdapter = mGridView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        //设置每行规定三列
        int numColumns = 3;
        int totalHeight = 0;
        //i每次加3，相当于gridview的每一行
        for (int i = 0; i < listAdapter.getCount(); i += numColumns) {
            // Only the first item of each row is measured, with unspecified size, and the whole
            // row is taken to be that tall: 7 items of 100 px give rows at 0, 3 and 6 and a height
            // of 3 × 102 + 2 = 308.
            View listItem = listAdapter.getView(i, null, mGridView);
            listItem.measure(0, 0);
            itemHeight = listItem.getMeasuredHeight() + 2;//获取item的高度
            totalHeight += itemHeight;
        }
        //修复高度
        totalHeight += 2;
        // The cast below requires the grid's layout params to support margins.
        ViewGroup.LayoutParams params = mGridView.getLayoutParams();
        params.height = totalHeight;
        ((ViewGroup.MarginLayoutParams) params).setMargins(1, statusBarHeight, 1, 1);
        mGridView.setLayoutParams(params);
    }


    /**
     * Builds one Action per row with the name, the num field as its number, an icon chosen by
     * corptype (only 101, 102 and 103 set one) and the row's fields as the map passed to
     * JdjcActivity.
     */
    private List<Action> prepareActions_bjcdwlb(List<String[]> result) {
        List<Action> actions = new ArrayList<Action>();
        String corptype = (String) supervise.get("supervise.corptype");
        int maxCharLength = 0;
        for (int i = 0; i < result.size(); i++) {
            String[] single = result.get(i);
            Action action = new Action();
            action.setName(single[1]);
            // Integer.valueOf throws if num is not a whole number.
            action.setNumber(Integer.valueOf(single[11]));
            if ("101".equals(corptype)) {
                action.setIconRes(R.drawable.secser);
            } else if ("102".equals(corptype)) {
                action.setIconRes(R.drawable.sectra);
            } else if ("103".equals(corptype)) {
                action.setIconRes(R.drawable.selfemp);
            }
            action.setActivity("com.meltavan.ahjbt.activity.JdjcActivity");
            action.setMap(initMap(single));
            actions.add(action);
            //通过计算每一行最大的长度，确定上下两行之间留出“空行”，避免上下不齐和交叠。
            if (i % 3 == 0) {
                // maxCharLength restarts at the first item of each row of three and ends as the
                // longest name in that row.
                maxCharLength = single[1].length();
            } else {
                if (maxCharLength < single[1].length()) {
                    maxCharLength = single[1].length();
                }
            }
            int c=3;
            // At the end of a row, or at the last item for a partial final row, each name from j =
            // i back to the row's first item is rebuilt.
            if (i % c == c - 1 || i == result.size() - 1) {
                for (int j = i; j >= i - (i % c); j--) {
                    String originName = result.get(j)[1];
                    StringBuilder sb = new StringBuilder(originName);
                    int charCounter = 6;
                    int addLineBreak = 0;
                    // Breaks every 6 characters and pads short names with newlines so all names in
                    // a row have equal line counts. With lengths 4, 14 and 8, the 14-char name
                    // gets breaks at 6 and at 13 (12 plus the inserted break), the 8-char name a
                    // break at 6 and an appended one, and the 4-char name two appended ones: three
                    // lines each.
                    while (charCounter < maxCharLength) {
                        if (charCounter < originName.length()) {
                            sb.insert(charCounter + addLineBreak, "\n");
                        } else {
                            sb.append("\n");
                        }
                        addLineBreak++;
                        charCounter += 6;
                    }
                    // Overwrites the plain name set earlier in the loop.
                    actions.get(j).setName(sb.toString());
                }
            }
        }
        return actions;
    }

    /**
     * Copies the first 11 fields under supervise.-prefixed keys, leaving out num; this map becomes
     * the extra passed to JdjcActivity.
     */
    private HashMap<String, Object> initMap(String[] single) {
        HashMap<String,Object> map = new HashMap<>();
        map.put("supervise.corpid", single[0]);
        map.put("supervise.corpname", single[1]);
        map.put("supervise.corptype", single[2]);
        map.put("supervise.legalname", single[3]);
        map.put("supervise.bjcdwdz", single[4]);
        map.put("supervise.secsercode", single[5]);
        map.put("supervise.tracode", single[6]);
        map.put("supervise.selfempcode", single[7]);
        map.put("supervise.othercode",single[8]);
        map.put("supervise.dxorqyid", single[9]);
        map.put("supervise.dxorqyname", single[10]);
        return map;
    }

    private void doSearch(Map<String, Object> params) {
        // Each request gets its own non-cancelable dialog, and the field always points at the
        // latest one.
        waitingDialog = new ProgressDialog(this);
        waitingDialog.setMessage("单位列表加载中，请耐心等待……");
        waitingDialog.setIndeterminate(true);
        waitingDialog.setCancelable(false);
        waitingDialog.show();
        Http.post("http://203.0.113.10:6060/AHPLSuper/app/bjcdwList.action", params, new OnResponse() {
            @Override
            public void onResponse(String responseBody) {
                try {
                    result = parseResult(responseBody);
                    // The grid is looked up and given a new MainAdapter on every response, so each
                    // search replaces the whole list.
                    mGridview_bjcdwlb = (GridView) BjcdwlbActivity.super.findViewById(R.id.gv_bjcdwlb);
                    mGridview_bjcdwlb.setAdapter(new MainAdapter(BjcdwlbActivity.this, prepareActions_bjcdwlb(result)));
                    mGridview_bjcdwlb.setOnItemClickListener(BjcdwlbActivity.this);
                    setGridViewLayout(mGridview_bjcdwlb);
                    final ViewTreeObserver observer = mGridview_bjcdwlb.getViewTreeObserver();
                    // 只关闭本次查询的对话框，之后的查询各自关闭自己的
                    final ProgressDialog dialog = waitingDialog;
                    // Cancels the dialog captured for this request when the grid draws with its
                    // new content.
                    observer.addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
                        @Override
                        public void onDraw() {
                            dialog.cancel();
                        }
                    });
                } catch (JSONException e) {
                    // A body that fails to parse is treated like a failed request: the dialog
                    // closes and the same message is shown.
                    waitingDialog.cancel();
                    Toast.makeText(BjcdwlbActivity.this, "单位列表请求失败，请退回上一页面重新选择单位类型" +
                            "或重新登录本应用", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(IOException e) {
                waitingDialog.cancel();
                Toast.makeText(BjcdwlbActivity.this, "单位列表请求失败，请退回上一页面重新选择单位类型" +
                        "或重新登录本应用", Toast.LENGTH_SHORT).show();
            }
        }, BjcdwlbActivity.this);
    }

    private List<String[]> parseResult(String responseBody) throws JSONException {
        JSONObject jsonAll = new JSONObject(responseBody);
        this.start = jsonAll.getInt("start");
        this.total = jsonAll.getInt("total");
        List<String[]> result = new ArrayList<String[]>();
        if (jsonAll.has("root")) {
            JSONArray jsonRoot = jsonAll.getJSONArray("root");
            int size = jsonRoot.length();
            for (int i = 0; i < size; i++) {
                JSONObject jsonResult = jsonRoot.getJSONObject(i);
                String[] data = new String[]{jsonResult.getString("corpid"),
                        jsonResult.getString("corpname"),
                        jsonResult.getString("corptype"),
                        jsonResult.getString("legalname"),
                        jsonResult.getString("bjcdwdz"),
                        jsonResult.getString("secsercode"),
                        jsonResult.getString("tracode"),
                        jsonResult.getString("selfempcode"),
                        jsonResult.getString("othercode"),
                        jsonResult.getString("dxorqyid"),
                        jsonResult.getString("dxorqyname"),
                        jsonResult.getString("num")};
                result.add(data);
            }
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the class named by the tapped Action and passes its map under the extra map.
        MainAdapter adapter = (MainAdapter) parent.getAdapter();
        Action action = adapter.getItem(position);
        Intent intent = new Intent();
        intent.setClassName(BjcdwlbActivity.this, action.getActivity());
        Bundle bunde = new Bundle();
        bunde.putSerializable("map",action.getMap());
        intent.putExtras(bunde);

        BjcdwlbActivity.super.startActivity(intent);

        int number = action.getNumber();
        // getChildAt indexes only on-screen views, so the visible child is found by subtracting
        // the first visible position. For a positive count, that view is passed 0 and then the
        // original count through showNew.
        if (number > 0) {
            // 点击之后的视图刷新
            View targetView = parent.getChildAt(position - parent.getFirstVisiblePosition());
            adapter.saveAndRefreshIf(targetView, position, 0);
            // 重新设置应用图标右上角未读消息提示数目
            showNew(position, number);
        }
    }

    /**
     * Looks up the on-screen view for a grid position and passes it to the adapter with the given
     * count.
     */
    private void showNew(int position, int count) {
        MainAdapter adapter = (MainAdapter) mGridview_bjcdwlb.getAdapter();
        // 重新设置应用图标右上角未读消息提示数目
        View view = mGridview_bjcdwlb.getChildAt(position - mGridview_bjcdwlb.getFirstVisiblePosition());
        adapter.saveAndRefreshIf(view, position, count);
    }
}
