/*
 * Shows the signed-in user's task list one page at a time. search loads the first page and
 * replaces the adapter's rows. The scroll listener calls loadMore, which fetches and appends later
 * pages once the user stops at the end of the list. Both build a POST parameter map holding the
 * stored user.idcard and hand it to doSearch. Its callback parses the JSON into String arrays,
 * stores start and total, toggles the empty label and hides the loading footer. The shared
 * isLoading flag keeps search and loadMore to one pending request at a time.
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

public class MyTaskActivity extends AppCompatActivity {

	/**
	 * Page size sent with every request; loadMore also uses it to compute the next offset.
	 */
	private static final int limit = 20;
	/**
	 * Both start and total are overwritten from each server reply by parseResult; total is the
	 * upper bound that loadMore checks.
	 */
	private int total = 0;
	private int start = -1;
	/**
	 * Set before a request is sent and cleared in both callbacks, so search and loadMore return
	 * early while a request is pending.
	 */
	private boolean isLoading;
	
	private View footer;
	private ListView lvResult;
	private TextView tvnone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.activity_my_task);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPostCreate runs before onResume, so on first launch its search is usually still
		// pending and this call returns on isLoading; on later returns to the screen it reloads
		// from the first page.
		search();
	}

	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		tvnone = (TextView) super.findViewById(R.id.tv_task_none);
		// Inflated before the first search, since search and loadMore change this footer's
		// visibility right after sending.
		footer = LayoutInflater.from(MyTaskActivity.this).inflate(
				R.layout.footermore, null);
		lvResult = (ListView) super.findViewById(R.id.lv_result_task);
		lvResult.setAdapter(new ResultListAdapter());
		// With a footer attached, getAdapter returns a HeaderViewListAdapter wrapper, which is why
		// the other methods unwrap it to reach ResultListAdapter.
		lvResult.addFooterView(footer);
		lvResult.setOnScrollListener(new MoreScrollListener());
		search();
	}

	private void search() {
		if (isLoading) {
			return;
		}
		isLoading = true;
		// Resetting start and total makes this a first-page query; total stays 0 if the reply
		// cannot be parsed.
		start = 0;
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

		// Stops once the rows held reach the server's total; with total 45, 40 loaded rows still
		// request more but 45 do not.
		if (dataAdapter.getCount() >= total) {
			return;
		}
		isLoading = true;
		Map<String, Object> parameters = new HashMap<>();
		// The offset comes from the start value the server last reported: a reply with start 0
		// makes this request ask from row 20.
		parameters.put("start", (start + 1) * limit);
		parameters.put("limit", limit);
		parameters.put("total", total);
		parameters.put("idcard", SPUtil.get(this, "user.idcard", ""));

		doSearch(parameters, true);
		footer.findViewById(R.id.ll_footer).setVisibility(View.VISIBLE);
	}

	private void doSearch(Map<String, Object> parameters, final boolean append) {

		String url = "http://203.0.113.10:6060/AHPLSuper/task/listRwqyForMobile.action";

		Http.post(url, parameters, new OnResponse() {
			@Override
			public void onResponse(String response) {
				// Cleared before parsing, so a JSON error still lets the next search or loadMore
				// run.
				isLoading = false;
				try {
					List<String[]> result = parseResult(response);
					// total was just set by parseResult, so the empty label shows exactly when the
					// server reports no tasks.
					if (total < 1) {
						tvnone.setVisibility(View.VISIBLE);
						tvnone.setText("暂无任务");
					} else {
						tvnone.setVisibility(View.GONE);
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
				// Placed after the try block, so the footer hides whether or not parsing
				// succeeded.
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
	 * Reads start and total into the fields, then turns each root entry into a five-item array
	 * ordered id, bt, xfsjstr, rwzt, jlzt, which getView and the click handler index by position.
	 * A missing root gives an empty list, while a missing start, total or entry field throws
	 * JSONException.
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
						info.getString("bt"), info.getString("xfsjstr"),
						info.getString("rwzt"), info.getString("jlzt") };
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
			// totalItemCount includes the footer, so with 20 rows plus the footer the sum 21 is
			// reached only when the footer is on screen; the load starts when scrolling then
			// stops.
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
			// result stays null until the first updateResult, and null counts as no rows.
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
			// Column 0 holds the id; Long.valueOf throws NumberFormatException if it is not
			// numeric.
			return Long.valueOf(result.get(position)[0]);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(MyTaskActivity.this).inflate(
						R.layout.item_list_task, null);
			}

			String[] info = getItem(position);
			TextView tv_task_sj = (TextView) convertView
					.findViewById(R.id.tv_task_sj);
			TextView tv_task_bt = (TextView) convertView
					.findViewById(R.id.tv_task_bt);
			TextView tv_rwzt = (TextView) convertView
					.findViewById(R.id.tv_task_rwzt);
			TextView tv_jlzt = (TextView) convertView
					.findViewById(R.id.tv_task_jlzt);
			
			String rwzt = info[3];
			String jlzt = info[4];
			
			tv_task_bt.setText(info == null ? "" : info[1]);
			tv_task_sj.setText(info == null ? "" : info[2]);
			
			// jlzt codes 1 and 3 have their own labels; any other value gets the third label.
			if (jlzt.equals("1")) {
				tv_jlzt.setText("奖励未领取");
			} else if(jlzt.equals("3")){
				tv_jlzt.setText("奖励已领取");
			} else {
				tv_jlzt.setText("无奖励");
			}
			
			// rwzt codes 2, 3 and 4 each map to a label; any other code clears the field.
			if (rwzt.equals("2")) {
				tv_rwzt.setText("未领取");
			} else if(rwzt.equals("3")){
				tv_rwzt.setText("未反馈");
			} else if(rwzt.equals("4")){
				tv_rwzt.setText("已反馈");
			} else {
				tv_rwzt.setText("");
			}

			// The tag carries the row's current position, so the listener reads back the right row
			// after the view is reused for another position.
			convertView.setTag(position);
			convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    String[] info = getItem(position);
                    Intent intent = new Intent();
                    intent.setClass(MyTaskActivity.this, TaskInfoActivity.class);
                    intent.putExtra("task_id", info[0]);
                    intent.putExtra("rwzt", info[3]);
                    intent.putExtra("jlzt", info[4]);
                    MyTaskActivity.this.startActivity(intent);
                }
            });

			return convertView;
		}

		/**
		 * Adds to the list that updateResult installed; an empty or null page changes nothing and
		 * triggers no redraw.
		 */
		public void appendResult(List<String[]> result) {
			if (result != null && result.size() > 0) {
				this.result.addAll(result);
				super.notifyDataSetChanged();
			}
		}

		/**
		 * Replaces the whole list and redraws; used for the first page.
		 */
		public void updateResult(List<String[]> result) {
			this.result = result;
			super.notifyDataSetChanged();
		}
	}
}
