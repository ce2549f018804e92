/*
 * Searches organisations by name and returns the one the user picks to the calling activity.
 * Tapping search sends a first-page request, and scrolling to the bottom asks for the next page of
 * 20 rows. doSearch posts the request; its callback parses the JSON into paging state and rows,
 * then replaces or extends the adapter's list. The isLoading flag and the footer indicator are set
 * together before a request and reset together when it ends. A tapped row is put into the result
 * Intent and the activity finishes.
 */
package com.meltavan.ahjbt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.meltavan.ahjbt.R;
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

/**
 * 单位名称查询页面
 */
public class CorpActivity extends AppCompatActivity {

	/**
	 * 查询结果返回Activity中
	 */
	public static final String EXTRA_RESULT_CORP = "result.corp";

	private ListView lvResult;
	/**
	 * Footer row whose ll_footer part is the loading indicator; it is shown when a request starts
	 * and hidden in both response callbacks.
	 */
	private View footer;
	/**
	 * 一页显示二十条
	 */
	private static final int limit = 20;
	/**
	 * 总记录
	 */
	private int total = 0;
	/**
	 * 当前页
	 */
	private int start = -1;
	/**
	 * Set before each request and cleared in both callbacks; while it is set, search and loadMore
	 * return at once, so only one request runs at a time.
	 */
	private boolean isLoading;

	/**
	 * 查询条件
	 */
	private String corpname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_corp);
	}

	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		((ImageButton) super.findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {// 返回按钮
			@Override
			public void onClick(View v) {
				CorpActivity.super.finish();
			}
		});
		((TextView) super.findViewById(R.id.tv_search)).setOnClickListener(new View.OnClickListener() {// 查询
					@Override
					public void onClick(View v) {
						EditText edtCorpname = (EditText) CorpActivity.super.findViewById(R.id.edt_corpname);
						search(edtCorpname.getText().toString());
					}
				});

		footer = LayoutInflater.from(this).inflate(R.layout.footermore, null);

		lvResult = (ListView) super.findViewById(R.id.lv_result);
		// Once the footer is added, getAdapter returns a HeaderViewListAdapter, and loadMore and
		// doSearch unwrap it to reach this adapter.
		lvResult.setAdapter(new ResultListAdapter());
		lvResult.addFooterView(footer);
		lvResult.setOnScrollListener(new MoreScrollListener());
	}

	/**
	 * 加载更多
	 */
	private void loadMore() {
		if (isLoading) {
			return;
		}
		ResultListAdapter adapter = (ResultListAdapter) ((HeaderViewListAdapter) lvResult.getAdapter())
				.getWrappedAdapter();
		// Stops when every server row is held; for example, with total 45 and 45 rows loaded, no
		// request is sent.
		if (adapter.getCount() >= total) {
			return;
		}
		isLoading = true;
		Map<String, Object> params = new HashMap<>();
		// The next offset comes from the start value of the last response, so start 0 asks for
		// rows from 20 and start 1 asks for rows from 40.
		params.put("start", (start + 1) * limit);
		params.put("limit", limit);
		params.put("total", total);
		params.put("appreg.corpname", corpname);

		doSearch(params, true);

		footer.findViewById(R.id.ll_footer).setVisibility(View.VISIBLE);
	}

	/**
	 * 查询
	 * 
	 * @param corpname
	 *            单位名称
	 */
	private void search(String corpname) {
		if (isLoading) {
			return;
		}
		isLoading = true;
		// A new search resets the paging state, and the response is passed with append false so it
		// replaces the list.
		start = 0;
		total = 0;
		this.corpname = corpname;

		Map<String, Object> params = new HashMap<>();
		params.put("start", start);
		params.put("limit", limit);
		params.put("total", total);
		params.put("appreg.corpname", this.corpname);

		doSearch(params, false);

		footer.findViewById(R.id.ll_footer).setVisibility(View.VISIBLE);
	}

	/**
	 * 请求查询
	 * 
	 * @param params
	 *            查询参数
	 * @param append
	 *            是否分页查询
	 */
	private void doSearch(Map<String, Object> params, final boolean append) {
		Http.post("http://203.0.113.10:6060/AHPLSuper/app/corpList.action", params, new OnResponse() {
			@Override
			public void onResponse(String response) {
				// Cleared before parsing, so a JSON error does not block later searches.
				isLoading = false;
				try {
					List<String[]> result = parseResult(response);
					HeaderViewListAdapter h = (HeaderViewListAdapter) lvResult.getAdapter();
					if (append) {// 分页查询追加查询结果
						((ResultListAdapter) h.getWrappedAdapter()).appendResult(result);
					} else {// 首次查询或查询条件变化查询
						((ResultListAdapter) h.getWrappedAdapter()).updateResult(result);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				footer.findViewById(R.id.ll_footer).setVisibility(View.GONE);
			}

			@Override
			public void onFailure(IOException e) {
				isLoading = false;

				footer.findViewById(R.id.ll_footer).setVisibility(View.GONE);
			}
		}, this);
	}

	/**
	 * 查询结果解析
	 * 
	 * @param jstr
	 *            查询结果json
	 * @return 解析结果
	 * @throws JSONException
	 */
	private List<String[]> parseResult(String jstr) throws JSONException {
		JSONObject result = new JSONObject(jstr);

		// Overwrites the paging state that loadMore reads for its next offset and its stop check.
		start = result.getInt("start");
		total = result.getInt("total");

		List<String[]> r = new ArrayList<>();
		// With no root array the list is empty: a new search then clears the view, while an append
		// changes nothing.
		if (result.has("root")) {
			JSONArray root = result.getJSONArray("root");
			int len = root.length();
			JSONObject o;
			for (int i = 0; i < len; i++) {
				o = root.getJSONObject(i);
				// Each row holds corpid, corptype and sername in that order; getItemId parses
				// index 0 as a number and the list shows index 2.
				r.add(new String[] { o.getString("corpid"), o.getString("corptype"), o.getString("sername") });
			}
		}
		return r;
	}

	/**
	 * 是否加载更多监听器
	 */
	private class MoreScrollListener implements AbsListView.OnScrollListener {

		private int totalItemCount;
		private int lastVisibieItem;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads more only when scrolling stops with the last item in view, footer included;
			// for example, first visible 12 plus 9 visible gives 21, which is 20 rows plus the
			// footer.
			if (totalItemCount == lastVisibieItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				CorpActivity.this.loadMore();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			this.lastVisibieItem = firstVisibleItem + visibleItemCount;
			this.totalItemCount = totalItemCount;
		}
	}

	/**
	 * 查询结果Adapter
	 */
	private class ResultListAdapter extends BaseAdapter {

		private List<String[]> result;

		@Override
		public int getCount() {
			return result == null ? 0 : result.size();
		}

		@Override
		public String[] getItem(int i) {
			// Positions past the data return null instead of throwing.
			if (i >= this.getCount()) {
				return null;
			}
			return result.get(i);
		}

		@Override
		public long getItemId(int i) {
			if (i >= this.getCount()) {
				return -1L;
			}
			return Long.valueOf(result.get(i)[0]);
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = LayoutInflater.from(CorpActivity.this).inflate(R.layout.item_list_search, null);
				// The listener is attached once per inflated view and reads the position from the
				// tag set below, so a recycled view still returns its current row.
				view.setOnClickListener(new View.OnClickListener() {// 点击结果，将结果放到返回的Intent中，并结束该Activity
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						// The whole row array goes back to the caller under EXTRA_RESULT_CORP with
						// RESULT_OK.
						intent.putExtra(EXTRA_RESULT_CORP, getItem((int) v.getTag()));
						CorpActivity.super.setResult(RESULT_OK, intent);
						CorpActivity.super.finish();
					}
				});
			}
			String[] r = this.getItem(i);
			((TextView) view.findViewById(R.id.tv_result)).setText(r == null ? "" : r[2]);
			view.setTag(i);
			return view;
		}

		/**
		 * 更新查询结果
		 * 
		 * @param result
		 *            查询结果
		 */
		public void updateResult(List<String[]> result) {
			this.result = result;
			super.notifyDataSetChanged();
		}

		/**
		 * 分页追加查询结果
		 * 
		 * @param result
		 *            查询结果
		 */
		public void appendResult(List<String[]> result) {
			if (result == null || result.size() <= 0) {
				return;
			}
			this.result.addAll(result);
			super.notifyDataSetChanged();
		}
	}
}
