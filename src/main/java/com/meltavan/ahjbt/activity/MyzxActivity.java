/*
 * Shows a paged list of entries for the signed-in user, with a name, a year-and-month line and a
 * content text per row. search fetches the first page and replaces the rows, and loadMore appends
 * later pages when scrolling stops at the list end. Both send the stored user.idcard through
 * doSearch, whose callback parses start, total and five columns per entry. It then updates the
 * adapter and hides the loading footer. The shared isLoading flag blocks a new load while one is
 * pending.
 */
package com.meltavan.ahjbt.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.http.Http;
import com.meltavan.ahjbt.http.OnResponse;
import com.meltavan.ahjbt.util.SPUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyzxActivity extends AppCompatActivity {

	/**
	 * Rows per page, also used to compute the next offset.
	 */
	private static final int limit = 20;
	private int total = 0;
	/**
	 * Overwritten from each reply by parseResult; total caps how far loadMore goes.
	 */
	private int start = -1;
	/**
	 * Raised before a request is sent and lowered in both callbacks, so search and loadMore do
	 * nothing while it is set.
	 */
	private boolean isLoading;
	
	private View footer;
	private ListView lvResult;
	private TextView tvnone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_myzx);
	}

	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		tvnone = (TextView) super.findViewById(R.id.tv_myzx_none);
		// Created before search runs, since search shows this footer immediately after sending.
		footer = LayoutInflater.from(MyzxActivity.this).inflate(
				R.layout.footermore, null);
		lvResult = (ListView) super.findViewById(R.id.lv_result_myzx);
		lvResult.setAdapter(new ResultListAdapter());
		// With the footer attached, getAdapter returns a HeaderViewListAdapter, so later code
		// unwraps it to reach ResultListAdapter.
		lvResult.addFooterView(footer);
		lvResult.setOnScrollListener(new MoreScrollListener());
		search();
	}

	private void search() {
		if (isLoading) {
			return;
		}
		isLoading = true;
		start = 0;
		// Zeroing start and total makes this a first-page request; total remains 0 if parsing
		// fails.
		total = 0;

		Map<String, Object> parameters = new HashMap<>();
		parameters.put("start", start);
		parameters.put("limit", limit);
		parameters.put("total", total);
		parameters.put("idcard", SPUtil.get(this, "user.idcard", ""));

		doSearch(parameters, false);
		footer.findViewById(R.id.ll_footer).setVisibility(View.VISIBLE);
	}

	private void loadMore() {
		if (isLoading) {
			return;
		}
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) lvResult
				.getAdapter();
		ResultListAdapter dataAdapter = (ResultListAdapter) adapter
				.getWrappedAdapter();

		// Stops when loaded rows reach the reported total, e.g. total 25 with 20 loaded still
		// fetches, 25 loaded does not.
		if (dataAdapter.getCount() >= total) {
			return;
		}
		isLoading = true;

		Map<String, Object> parameters = new HashMap<>();
		// Offset derived from the server's last start: a reply with start 0 makes this ask from
		// row 20.
		parameters.put("start", (start + 1) * limit);
		parameters.put("limit", limit);
		parameters.put("total", total);
		parameters.put("idcard", SPUtil.get(this, "user.idcard", ""));

		doSearch(parameters, true);
		footer.findViewById(R.id.ll_footer).setVisibility(View.VISIBLE);
	}

	private void doSearch(Map<String, Object> parameters, final boolean append) {

		String url = "http://203.0.113.10:6060/AHPLSuper/app/listMyzxApp.action";

		Http.post(url, parameters, new OnResponse() {
			@Override
			public void onResponse(String response) {
				// Cleared ahead of parsing so a bad reply does not block later loads.
				isLoading = false;
				try {
					List<String[]> result = parseResult(response);
					// total was just set by parseResult, so the empty label appears when the
					// server reports no entries.
					if (total < 1) {
						tvnone.setVisibility(View.VISIBLE);
						tvnone.setText("暂无排行榜信息");
					}
					HeaderViewListAdapter adapter = (HeaderViewListAdapter) lvResult
							.getAdapter();
					if (append) {
						((ResultListAdapter) adapter.getWrappedAdapter())
								.appendResult(result);
					} else {
						((ResultListAdapter) adapter.getWrappedAdapter())
								.updateResult(result);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Sits after the try block, so the footer hides even when parsing throws.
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
	 * Saves start and total into the fields, then maps each root entry to a five-item array
	 * ordered id, xm, year, month, content, which getView reads by index. A missing root gives an
	 * empty list; any other missing field throws JSONException.
	 */
	private List<String[]> parseResult(String json) throws JSONException {

		JSONObject o = new JSONObject(json);

		start = o.getInt("start");
		total = o.getInt("total");

		List<String[]> result = new ArrayList<>();
		if (o.has("root")) {
			JSONArray array = o.getJSONArray("root");
			int length = array.length();

			for (int i = 0; i < length; i++) {
				JSONObject info = array.getJSONObject(i);
				String[] data = new String[] { info.getString("id"),
						info.getString("xm"), info.getString("year") , info.getString("month"), info.getString("content")};
				result.add(data);
			}
		}
		return result;
	}

	private class MoreScrollListener implements AbsListView.OnScrollListener {
		private int lastVisibieItem;
		private int totalItemCount;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The footer is included in totalItemCount, so 20 rows give a total of 21, matched
			// only when the footer is on screen; loading starts once scrolling stops.
			if (totalItemCount == lastVisibieItem
					&& scrollState == SCROLL_STATE_IDLE) {
				loadMore();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			this.lastVisibieItem = firstVisibleItem + visibleItemCount;
			this.totalItemCount = totalItemCount;
		}

	}

	private class ResultListAdapter extends BaseAdapter {

		private List<String[]> result;

		@Override
		public int getCount() {
			// A null list, before the first updateResult, counts as empty.
			return result == null ? 0 : result.size();
		}

		@Override
		public String[] getItem(int position) {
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
			// Column 0 is the id; a non-numeric value makes Long.valueOf throw
			// NumberFormatException.
			return Long.valueOf(result.get(position)[0]);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(MyzxActivity.this).inflate(
						R.layout.item_list_myzx, null);
			}

			String[] info = getItem(position);
			TextView tv_myzx_xm = (TextView) convertView
					.findViewById(R.id.tv_myzx_xm);
			TextView tv_myzx_sj = (TextView) convertView
					.findViewById(R.id.tv_myzx_sj);
			TextView tv_myzx_nr = (TextView) convertView
					.findViewById(R.id.tv_myzx_nr);
			
			// Joins the year and month columns with a suffix after each to form the time line.
			String sj = info[2] + "年" + info[3] + "月";
			tv_myzx_xm.setText(info == null ? "" : info[1]);
			tv_myzx_sj.setText(sj);
			tv_myzx_nr.setText(info[4]);
			
			convertView.setTag(position);
			return convertView;
		}

		/**
		 * Appends to the list set by updateResult; a null or empty page neither changes it nor
		 * redraws.
		 */
		public void appendResult(List<String[]> result) {
			if (result != null && result.size() > 0) {
				this.result.addAll(result);
				super.notifyDataSetChanged();
			}
		}

		/**
		 * Replaces all rows with the first page and redraws.
		 */
		public void updateResult(List<String[]> result) {
			this.result = result;
			super.notifyDataSetChanged();
		}
	}
}
