/*
 * Shows a fixed three-item grid menu of unit types. Tapping an item opens BjcdwlbActivity with a
 * HashMap holding only supervise.corptype, which that screen uses as its query. The grid is filled
 * in onCreate, and its height is set by measuring the first item of each row of three.
 */
package com.meltavan.ahjbt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.meltavan.ahjbt.Action;
import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.adapter.MainAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BjcdwlxActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private GridView mGridview_bjcdwlx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_bjcdwlx);
        //初始化菜单
        initMenus();
    }
    /* 初始化菜单 */
    private void initMenus() {

        // The adapter must be set before setGridViewLayout, which returns early when the grid has
        // none.
        mGridview_bjcdwlx = (GridView) super.findViewById(R.id.gv_bjcdwlx);
        mGridview_bjcdwlx.setAdapter(new MainAdapter(this, prepareActions_bjcdwlx()));
        mGridview_bjcdwlx.setOnItemClickListener(this);
        setGridViewLayout(mGridview_bjcdwlx);
    }
    //解决GridView下部分内容显示不全的问题
    private void setGridViewLayout(GridView mGridView) {

        //获取系统状态栏高度
        int resourceId = getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        // Stays -1 when the status_bar_height dimension is missing and is then used as the top
        // margin.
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
        for (int i = 0; i <  listAdapter.getCount(); i+=numColumns) {
            View listItem = listAdapter.getView(i, null, mGridView);
            listItem.measure(0, 0);
            // With these three items the loop runs once, at i = 0, so the height is the first
            // item's measured height plus 4 px.
            itemHeight= listItem.getMeasuredHeight() + 2;//获取item的高度
            totalHeight += itemHeight;
        }
        //修复高度
        totalHeight += 2;
        ViewGroup.LayoutParams params = mGridView.getLayoutParams();
        params.height = totalHeight;
        ((ViewGroup.MarginLayoutParams) params).setMargins(1, statusBarHeight, 1, 1);
        mGridView.setLayoutParams(params);
    }
    /**
     * Each entry pairs a name, an icon, the target class and corptype 101, 102 or 103;
     * BjcdwlbActivity chooses the same icons for those codes. Each name has one newline, so every
     * cell spans two lines and the three line up.
     */
    private List<Action> prepareActions_bjcdwlx() {
        List<Action> actions = new ArrayList<Action>();
        Action action = new Action();
        action.setName("保安服务公司\n");
        action.setIconRes(R.drawable.secser);
        action.setActivity("com.meltavan.ahjbt.activity.BjcdwlbActivity");
        HashMap<String,Object> mapsec = new HashMap<>();
        mapsec.put("supervise.corptype", "101");
        action.setMap(mapsec);
        actions.add(action);
        action = new Action();
        action.setName("保安培训单位\n");
        action.setIconRes(R.drawable.sectra);
        action.setActivity("com.meltavan.ahjbt.activity.BjcdwlbActivity");
        HashMap<String,Object> maptra = new HashMap<>();
        maptra.put("supervise.corptype", "102");
        action.setMap(maptra);
        actions.add(action);
        action = new Action();
        action.setName("自行招用保安\n员单位");
        action.setIconRes(R.drawable.selfemp);
        action.setActivity("com.meltavan.ahjbt.activity.BjcdwlbActivity");
        HashMap<String,Object> mapself = new HashMap<>();
        mapself.put("supervise.corptype", "103");
        action.setMap(mapself);
        actions.add(action);
        return actions;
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
        MainAdapter adapter = (MainAdapter) parent.getAdapter();
        Action action = adapter.getItem(position);
        Intent intent = new Intent();
        // The activity class comes from the tapped Action and receives its map as the map extra.
        intent.setClassName(BjcdwlxActivity.this, action.getActivity());
        Bundle bunde = new Bundle();
        bunde.putSerializable("map",action.getMap());
        intent.putExtras(bunde);

        BjcdwlxActivity.super.startActivity(intent);
        int number = action.getNumber();
        // For a positive count, the visible child is passed 0, and showNew passes 0 again.
        if (number > 0) {
            // 点击之后的视图刷新
            View targetView = parent.getChildAt(position - parent.getFirstVisiblePosition());
            adapter.saveAndRefreshIf(targetView, position, 0);
            // 重新设置应用图标右上角未读消息提示数目
            showNew(position, 0);
        }
    }

    /**
     * Finds the on-screen view for a position and passes it to the adapter with the given count.
     */
    private void showNew(int position, int count) {
        MainAdapter adapter = (MainAdapter) mGridview_bjcdwlx.getAdapter();
        // 重新设置应用图标右上角未读消息提示数目
        View view = mGridview_bjcdwlx.getChildAt(position - mGridview_bjcdwlx.getFirstVisiblePosition());
        adapter.saveAndRefreshIf(view, position, count);
    }
}
