/*
 * Searches units of one corptype by name through a remote list service and lets the user pick one,
 * returning its fields to the caller. search starts a fresh query at offset 0, and loadMore asks
 * for the next page of limit rows when the list is scrolled to its bottom. Both go through
 * doSearch, whose callback parses the JSON with parseResult and then replaces or extends the
 * ResultListAdapter data. The fields start, total, corpname and isLoading are shared between these
 * steps: parseResult overwrites start and total from each response, and isLoading blocks a second
 * request until the current one answers or fails.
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

public class BjcdwActivity extends AppCompatActivity {
	/**
	 * Extra key the caller must use for the unit type; it is read once in onCreate and sent
	 * unchanged with every request.
	 */
	private static final String EXTRA_NAME_CORPTYPE = "corptype";
	/**
	 * Key under which the picked row is returned with RESULT_OK, as an 11-element String[] in
	 * parseResult order.
	 */
	public static final String EXTRA_RESULT_BJCDW = "result.bjcdw";
	/**
	 * Page size sent with every request; loadMore multiplies it by the next page index to get the
	 * offset.
	 */
	private static final int limit = 20;
	private int total;
	/**
	 * Starts at -1, so a loadMore before any response would compute offset (-1 + 1) * 20 = 0;
	 * search resets it to 0 and parseResult then replaces it with the start the server returns.
	 */
	private int start;
	private ListView lvResult;
	private String corpname;
	private String corptype;
	private View footer;
	/**
	 * True while a request is in flight; both the response and failure callbacks clear it.
	 */
	private boolean isLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_bjcdw);
		this.total = 0;
		this.start = -1;
		this.corptype = super.getIntent().getStringExtra(EXTRA_NAME_CORPTYPE);
	}

	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ImageButton btnHome = (ImageButton) super.findViewById(R.id.btn_back);
		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BjcdwActivity.super.finish();
			}
		});
		TextView tvSearch = (TextView) super.findViewById(R.id.tv_search);
		tvSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText edtName = (EditText) findViewById(R.id.edt_corpname);
				String corpname = edtName.getText().toString();
				search(corpname);
			}
		});
		// The footer holds the ll_footer loading indicator, which is shown when a request is sent
		// and hidden when it ends.
		footer = LayoutInflater.from(BjcdwActivity.this).inflate(R.layout.footermore, null);
		lvResult = (ListView) super.findViewById(R.id.lv_result);
		lvResult.setAdapter(new ResultListAdapter());
		lvResult.addFooterView(footer);
		// Scrolling to the bottom and stopping triggers loadMore through this listener.
		lvResult.setOnScrollListener(new MoreScrollListener());
	}

	private void loadMore() {
		if (isLoading) {
			return;
		}
		// addFooterView makes getAdapter return a HeaderViewListAdapter wrapper, so the own
		// adapter is unwrapped to count data rows without the footer.
		ResultListAdapter adapter = (ResultListAdapter) ((HeaderViewListAdapter) lvResult.getAdapter())
				.getWrappedAdapter();
		// Stops once every row counted in the last response's total is shown; while total is still
		// 0, nothing is requested.
		if (adapter.getCount() >= total) {
			return;
		}
		isLoading = true;
		Map<String, Object> params = new HashMap<String, Object>();
		// Offset is one page past start: if the last response carried start 0, this asks for rows
		// from 20.
		params.put("start", (start + 1) * limit);
		params.put("limit", limit);
		params.put("total", total);
		// Uses the name stored by the last search, not the current text of the edit box, so pages
		// stay on the same query.
		params.put("supervise.corpname", corpname);
		params.put("supervise.corptype", corptype);
		doSearch(params, true);
		footer.findViewById(R.id.ll_footer).setVisibility(View.VISIBLE);
	}

	private void search(String corpname) {
		if (isLoading) {
			return;
		}
		isLoading = true;
		// Resetting start and total makes the new query replace the list instead of extending it.
		this.start = 0;
		this.total = 0;
		this.corpname = corpname;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("start", start);
		params.put("limit", limit);
		params.put("total", total);
		params.put("supervise.corpname", this.corpname);
		params.put("supervise.corptype", corptype);
		doSearch(params, false);
		footer.findViewById(R.id.ll_footer).setVisibility(View.VISIBLE);
	}

	/**
	 * append chooses whether the parsed rows extend or replace the adapter's list; the footer is
	 * hidden on both success and failure.
	 */
	private void doSearch(Map<String, Object> params, final boolean append) {
		Http.post("http://203.0.113.10:6060/AHPLSuper/app/bjcdwList.action", params, new OnResponse() {
			@Override
			public void onResponse(String responseBody) {
				// Cleared before parsing, so a body that fails to parse still lets the next search
				// or scroll send a request.
				isLoading = false;
				try {
					List<String[]> result = parseResult(responseBody);
					HeaderViewListAdapter hvAdapter = (HeaderViewListAdapter) lvResult.getAdapter();
					ResultListAdapter adapter = (ResultListAdapter) hvAdapter.getWrappedAdapter();
					if (append) {
						adapter.appendResult(result);
					} else {
						adapter.updateResult(result);
					}
				} catch (JSONException e) {
					// On a parse error the list keeps its previous rows.
					e.printStackTrace();
				}
				footer.findViewById(R.id.ll_footer).setVisibility(View.GONE);
			}

			@Override
			public void onFailure(IOException e) {
				isLoading = false;
				footer.findViewById(R.id.ll_footer).setVisibility(View.GONE);
			}
		}, BjcdwActivity.this);
	}

	/**
	 * 解析查询服务，返回结果
	 */
	private List<String[]> parseResult(String responseBody) throws JSONException {
		// Paging state is taken from the response before rows are read; a response without root
		// yields an empty list. Index 1 is corpname and index 10 is dxorqyname, which getView
		// relies on.
		JSONObject jsonAll = new JSONObject(responseBody);
		this.start = jsonAll.getInt("start");
		this.total = jsonAll.getInt("total");
		List<String[]> result = new ArrayList<String[]>();
		if (jsonAll.has("root")) {
			JSONArray jsonRoot = jsonAll.getJSONArray("root");
			int size = jsonRoot.length();
			for (int i = 0; i < size; i++) {
				JSONObject jsonResult = jsonRoot.getJSONObject(i);
				String[] data = new String[] { jsonResult.getString("corpid"), jsonResult.getString("corpname"),
						jsonResult.getString("corptype"), jsonResult.getString("legalname"),
						jsonResult.getString("bjcdwdz"), jsonResult.getString("secsercode"),
						jsonResult.getString("tracode"), jsonResult.getString("selfempcode"),
						jsonResult.getString("othercode"), jsonResult.getString("dxorqyid"),
						jsonResult.getString("dxorqyname") };
				result.add(data);
			}
		}
		return result;
	}

	/**
	 * 列表创建器
	 */
	private class ResultListAdapter extends BaseAdapter {
		/**
		 * Null until the first response; getCount treats null as empty.
		 */
		private List<String[]> result;

		@Override
		public int getCount() {
			return result == null ? 0 : result.size();
		}

		@Override
		public String[] getItem(int position) {
			// Positions past the data rows give null.
			if (position >= getCount()) {
				return null;
			}
			return result.get(position);
		}

		@Override
		public long getItemId(int position) {
			if (position >= getCount()) {
				return -1;
			}
			// The row id is the corpid at index 0, parsed as a number.
			return Long.valueOf(result.get(position)[0]);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(BjcdwActivity.this).inflate(R.layout.item_list_search, null);
				// The click listener is attached only when a view is first inflated. It reads the
				// position from the tag set below, so a recycled view returns the row it currently
				// shows.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent();
						intent.putExtra(EXTRA_RESULT_BJCDW, getItem((int) view.getTag()));
						BjcdwActivity.super.setResult(RESULT_OK, intent);
						BjcdwActivity.super.finish();
					}
				});
			}
			final String[] data = getItem(position);
			TextView tvResult = (TextView) convertView.findViewById(R.id.tv_result);
			// For corptypes outside the six listed, a row shows dxorqyname with corpname in
			// brackets on the next line; for the listed ones it shows only corpname.
			if (!"101".equals(corptype) && !"102".equals(corptype) && !"103".equals(corptype)
					&& !"104".equals(corptype) && !"105".equals(corptype) && !"109".equals(corptype)) {
				tvResult.setText(data == null ? "" : data[10] + "\n【" + data[1] + "】");
			} else {
				tvResult.setText(data == null ? "" : data[1]);
			}
			convertView.setTag(position);
			return convertView;
		}

		public void updateResult(List<String[]> result) {
			this.result = result;
			// Replaces the whole list and redraws it.
			super.notifyDataSetChanged();
		}

		public void appendResult(List<String[]> data) {
			// Null or empty pages leave the list and the view unchanged.
			if (data == null || data.size() <= 0) {
				return;
			}
			this.result.addAll(data);
			super.notifyDataSetChanged();
		}
	}

	/**
	 * onScroll records where the visible range ends. Because totalItemCount includes the footer,
	 * the two values match only when the footer is on screen, and loadMore then runs once
	 * scrolling stops.
	 */
	private class MoreScrollListener implements AbsListView.OnScrollListener {
		private int lastVisibieItem;
		private int totalItemCount;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (totalItemCount == lastVisibieItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				loadMore();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			this.lastVisibieItem = firstVisibleItem + visibleItemCount;
			this.totalItemCount = totalItemCount;
		}
	}
}
