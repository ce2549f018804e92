/*
 * Shows a grid of menu entries built in code and launches the activity named by the tapped entry,
 * using its class name. onCreateView inflates the layout and calls initMenus, which binds a
 * MainAdapter over the entry list, registers this fragment as the click listener and then sizes
 * the grid to fit its contents. On a click the Action is read back from the adapter. An entry with
 * no activity name only shows a toast, and an entry whose number is above zero has 0 passed to the
 * adapter's saveAndRefreshIf after launch.
 */
package com.meltavan.ahjbt.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.meltavan.ahjbt.Action;
import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.adapter.MainAdapter;

import java.util.ArrayList;
import java.util.List;

public class HomeGAFragment extends Fragment implements AdapterView.OnItemClickListener {
	private View rootView;
	private GridView mGridview_jdjc;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_home_ga, container, false);
		initMenus();
		return rootView;
	}

	/**
	 * 初始化菜单
	 */
	private void initMenus() {
		mGridview_jdjc = (GridView) rootView.findViewById(R.id.gv_jdjc);
		mGridview_jdjc.setAdapter(new MainAdapter(getContext(), prepareActions_jdjc()));
		mGridview_jdjc.setOnItemClickListener(this);
		setGridViewLayout(mGridview_jdjc);
	}
	
	/**
	 * Sets a fixed grid height so every row is visible without the grid scrolling itself. Only
	 * every second item is measured (i steps by 2), so each pair of items counts as one row. It
	 * adds 2 px per row plus 2 px at the end; with the two entries built here, only item 0 is
	 * measured, giving its height + 4. Returns unchanged when no adapter is set. The cast below
	 * requires the grid's layout params to be MarginLayoutParams.
	 */
	private void setGridViewLayout(GridView mGridviewDb) {
		ListAdapter listAdapter = mGridviewDb.getAdapter();  
        if(listAdapter == null){  
            return ;  
        }  
        int totalHeight = 0;  
        for(int i=0;i<listAdapter.getCount();i=i+2){
            View listItem = listAdapter.getView(i, null, mGridviewDb);  
            // measure(0, 0) passes UNSPECIFIED specs, so each item reports its natural height.
            listItem.measure(0, 0);  
            totalHeight += listItem.getMeasuredHeight();
            totalHeight=totalHeight+2;
        }  
        totalHeight=totalHeight+2;
        ViewGroup.LayoutParams params = mGridviewDb.getLayoutParams();  
        params.height = totalHeight;
        //设置View与父容器的间距  
        ((ViewGroup.MarginLayoutParams)params).setMargins(1,1,1,1);
        mGridviewDb.setLayoutParams(params);
	}
	
	/**
	 * 准备菜单集合1
	 */
	private List<Action> prepareActions_jdjc(){
		List<Action> actions = new ArrayList<>();
		
		Action action = new Action();
		action.setName("日常监督检查");
		action.setIconRes(R.drawable.jdjc_rcjdjc);
		action.setActivity("com.meltavan.ahjbt.activity.BjcdwlxActivity");
		actions.add(action);
		
		action = new Action();
		action.setName("保安员证查询");
		action.setIconRes(R.drawable.zscx);
		action.setActivity("com.meltavan.ahjbt.activity.BayzCxActivity");
		actions.add(action);
		
		return actions;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MainAdapter adapter = (MainAdapter) parent.getAdapter();
		Action action = adapter.getItem(position);
		// Entries without an activity name show a "module under development" toast instead of
		// launching anything.
		if (action.getActivity() == null) {
			String desc = "【" + action.getName() + "】模块正在开发，敬请期待！";
			Toast.makeText(getContext(), desc, Toast.LENGTH_SHORT).show();
			return;
		}
		
		Intent intent = new Intent();
		// setClassName resolves the class by string, so a wrong name fails only when the entry is
		// tapped.
		intent.setClassName(getContext(), action.getActivity());
		super.startActivity(intent);
		
		if (action.getNumber() > 0) {
			// getChildAt takes an index among visible children, so the adapter position is offset
			// by the first visible position; for example, position 5 with first visible 4 gives
			// child 1.
			View item = parent.getChildAt(position - parent.getFirstVisiblePosition());
			adapter.saveAndRefreshIf(item, position, 0);
			showNew(position, 0);
		}
    }
	
	/**
	 * Reads mGridview_jdjc, so it depends on initMenus having run; it repeats the saveAndRefreshIf
	 * call using the stored grid rather than the click's parent.
	 */
	private void showNew(int position, int count) {
		MainAdapter adapter = (MainAdapter) mGridview_jdjc.getAdapter();
		View item = mGridview_jdjc.getChildAt(position - mGridview_jdjc.getFirstVisiblePosition());
		adapter.saveAndRefreshIf(item, position, count);
	}
}
