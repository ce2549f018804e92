/*
 * Builds a grid menu of five report entries, and every entry opens the same activity,
 * MyjbfkActivity, by its class name. onCreate inflates the layout and then calls initMenus, which
 * attaches a MainAdapter over the Action list. initMenus then sizes the grid so that it holds all
 * of its rows, with a top margin equal to the status bar height. A tap starts the entry's activity
 * and passes along the entry's map. If the entry carries a positive number, the tap also asks the
 * adapter to redraw that cell with a count of 0.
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
import java.util.List;

/**
 * 举报反馈界面
 * 
 */
public class JbfkActivity extends AppCompatActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Assigned in initMenus and read again in showNew, so showNew must not run before onCreate has
	 * finished.
	 */
	private GridView mGridview_jbfk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jbfk);
		// This must follow setContentView, because initMenus looks up gv_jbfk in the inflated
		// layout.
		initMenus();
	}

	private void initMenus() {
		mGridview_jbfk = (GridView) super.findViewById(R.id.gv_jbfk);
		mGridview_jbfk.setAdapter(new MainAdapter(this,
				prepareActions_jbfk()));
		mGridview_jbfk.setOnItemClickListener(this);
		// This runs after setAdapter because setGridViewLayout returns without changes when the
		// grid has no adapter.
		setGridViewLayout(mGridview_jbfk);
	}

	/**
	 *设置Gridview高度根据行数，顶部留出状态栏高度
	 *
	 */
	private void setGridViewLayout(GridView gridView) {
		//获取状态栏高度资源
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		int statusBarHeight ;//状态栏高度
		// A resource id of 0 means the platform dimension was not found. The height then falls
		// back to -1, and that value becomes the top margin below.
		if (resourceId > 0) {
			statusBarHeight = getResources().getDimensionPixelSize(
					resourceId);
		}else {
			statusBarHeight = -1;
		}
		//获取适配器
		ListAdapter  listAdapter= gridView.getAdapter();
		if (listAdapter==null){
			return;
		}
		//所有行的高度
		int totalHeight = 0;
		//每行取一项计算高度
		for (int i=0;i<listAdapter.getCount();i+=3){
			View listItem = listAdapter.getView(i,null,gridView);
			// A spec of 0 is an UNSPECIFIED measure spec with size 0, so getMeasuredHeight returns
			// the item's natural height.
			listItem.measure(0,0);
			totalHeight += listItem.getMeasuredHeight()+2 ;
		}
		//设置高度
		totalHeight +=2;
		ViewGroup.LayoutParams layoutParams = gridView.getLayoutParams();
		layoutParams.height = totalHeight;
		//设置margin
		ViewGroup.MarginLayoutParams marginLayoutParams =(ViewGroup.MarginLayoutParams) layoutParams;
		marginLayoutParams.setMargins(1,statusBarHeight,1,1);
		// The params are set back on the view so that the new height and margins trigger a
		// relayout.
		gridView.setLayoutParams(layoutParams);
	}
	/**
	 * 构建操作定义列表
	 * 
	 */
	private List<Action> prepareActions_jbfk() {
		// The list order is the grid order, and onItemClick maps a tapped position back to its
		// Action through this order.
		List<Action> actions = new ArrayList<Action>();
		Action action_jdjb = new Action();// 警情报告
		action_jdjb.setName("警情报告" + "\n");
		action_jdjb.setIconRes(R.drawable.jhyj_jdjb);
		action_jdjb
				.setActivity("com.meltavan.ahjbt.activity.MyjbfkActivity");
		actions.add(action_jdjb);

		Action action_fkjb = new Action();// 抓获现行
		action_fkjb.setName("抓获现行" + "\n");
		action_fkjb.setIconRes(R.drawable.jhyj_fkjb);
		action_fkjb
				.setActivity("com.meltavan.ahjbt.activity.MyjbfkActivity");
		actions.add(action_fkjb);
		
		Action action_qtjb = new Action();// 其他举报
		action_qtjb.setName("其他举报" + "\n");
		action_qtjb.setIconRes(R.drawable.jhyj_qtjb);
		action_qtjb
				.setActivity("com.meltavan.ahjbt.activity.MyjbfkActivity");
		actions.add(action_qtjb);
		
		Action action_wyzt = new Action();// 我要追逃
		action_wyzt.setName("我要追逃" + "\n");
		action_wyzt.setIconRes(R.drawable.jhyj_wyzt);
		action_wyzt
				.setActivity("com.meltavan.ahjbt.activity.MyjbfkActivity");
		actions.add(action_wyzt);
		
		Action action_wypa = new Action();// 我要破案
		action_wypa.setName("我要破案" + "\n");
		action_wypa.setIconRes(R.drawable.jhyj_wypa);
		action_wypa
				.setActivity("com.meltavan.ahjbt.activity.MyjbfkActivity");
		actions.add(action_wypa);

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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The cast holds because initMenus installed a MainAdapter on this grid.
		MainAdapter adapter = (MainAdapter) parent.getAdapter();
		Action action = adapter.getItem(position);

		Intent intent = new Intent();
		// The class name must match an activity declared in the manifest, otherwise startActivity
		// throws ActivityNotFoundException.
		intent.setClassName(this, action.getActivity());
		Bundle bundle=new Bundle();
		bundle.putSerializable("map",action.getMap());
		intent.putExtras(bundle);
		startActivity(intent);
		if (action.getNumber() > 0) {
			// 有新的信息需要更新显示
			View targetView=parent.getChildAt(position
					- parent.getFirstVisiblePosition());
			adapter.saveAndRefreshIf(targetView,position,0);
			// showNew finds the same cell again through mGridview_jbfk and passes the count to the
			// adapter a second time.
			showNew(position,0);
		}

	}

	/**
	 * Redraws the cell at an adapter position with a given count. It takes the same visible-child
	 * offset as onItemClick.
	 */
	private void showNew(int position, int number) {
		MainAdapter adapter = (MainAdapter) mGridview_jbfk.getAdapter();
		View view = mGridview_jbfk.getChildAt(position
				- mGridview_jbfk.getFirstVisiblePosition());
		adapter.saveAndRefreshIf(view, position, number);
	}

}
