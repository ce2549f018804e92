/*
 * Lists members fetched page by page from a server and marks each with its count of unread
 * messages from the local t_msg table, ordering rows by most recent time first. search loads the
 * first page once the activity is created. A scroll listener calls loadMore at the end of the list
 * for further pages. Both go through doSearch, whose callback parses the reply, replaces or
 * appends adapter rows, hides the footer and calls queryMsg. queryMsg also runs on resume and on
 * each "com.meltavan.ahjbt.msg.all" broadcast, copying counts and latest times into rows and
 * re-sorting. isLoading, start and total are shared so only one request runs at a time and paging
 * stops at total.
 */
package com.meltavan.ahjbt.base;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.activity.MsgActivity;
import com.meltavan.ahjbt.http.Http;
import com.meltavan.ahjbt.http.OnResponse;
import com.meltavan.ahjbt.util.CommUtil;
import com.meltavan.ahjbt.util.DBHelper;
import com.meltavan.ahjbt.util.SPUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TalkFragment extends Fragment {
	/**
	 * Per sender, counts flag-0 rows addressed to the given user and takes their latest ltsj;
	 * queryMsg matches fuser against column 0 of each row.
	 */
	private static final String SQL_QUERY = "select fuser,count(0) as cnt,max(ltsj) as ltsj from t_msg where tuser=? and flag=0 group by fuser";
	/**
	 * Parses addtime in parseResult; the resulting epoch milliseconds are stored as text in column
	 * 5.
	 */
	private static final SimpleDateFormat DF_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Page size sent as limit with every request.
	 */
	private static final int limit = 300;

	private DBHelper helper;

	private ListView lvMember;
	private View footer;

	private MsgBroadCastReceiver receiver;

	/**
	 * Both are overwritten from each reply; loadMore sends (start + 1) * limit as the next offset,
	 * so a reply with start 0 leads to offset 300.
	 */
	private int total = 0;
	private int start = -1;
	/**
	 * Set when a request starts and cleared in both callbacks, so search and loadMore ignore calls
	 * while a request is pending.
	 */
	private boolean isLoading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered here and unregistered in onDestroy, so broadcasts can arrive before the view
		// exists; queryMsg returns early when lvMember is still null.
		receiver = new MsgBroadCastReceiver();
		super.getContext().registerReceiver(receiver, new IntentFilter("com.meltavan.ahjbt.msg.all"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_talk, container, false);
		// Inflated without a parent; its ll_footer is shown while a request runs and hidden when
		// it ends.
		footer = LayoutInflater.from(super.getContext()).inflate(R.layout.footermore, null);
		lvMember = (ListView) view.findViewById(R.id.lv_member);
		lvMember.setAdapter(new MemberListAdapter());
		// Adding a footer makes getAdapter return a HeaderViewListAdapter, which is why every
		// reader unwraps it to reach MemberListAdapter.
		lvMember.addFooterView(footer);
		lvMember.setOnScrollListener(new MoreScrollListener());

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		queryMsg();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// helper is created here; before the first page loads, the adapter is empty and queryMsg
		// returns before touching helper.
		helper = new DBHelper(super.getContext());
		search();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		super.getContext().unregisterReceiver(receiver);
	}

	/**
	 * 查询消息
	 */
	private void queryMsg() {
		if (lvMember == null) {
			return;
		}

		MemberListAdapter adapter = (MemberListAdapter) ((HeaderViewListAdapter) lvMember.getAdapter())
				.getWrappedAdapter();
		// With no rows yet there is nothing to annotate, and helper is not queried.
		if (adapter.getCount() <= 0) {
			return;
		}

		String userIdCard = SPUtil.get(super.getContext(), "user.idcard", "");
		List<ContentValues> values = helper.query(SQL_QUERY, userIdCard);

		int cnt = 0;
		long gxsj = 0;
		String[] content = null;

		// Each row takes the matching sender's count and latest time, or gets count 0 when no
		// group matches. Column 5 keeps its earlier value when no time is found; for example, a
		// sender with 3 unread rows gets "3" in column 4 and their max ltsj in column 5.
		for (int i = 0, len = adapter.getCount(); i < len; i++) {
			content = adapter.getItem(i);
			cnt = 0;
			gxsj = 0;
			
			if (values != null && !values.isEmpty()) {
				for (ContentValues item : values) {
					if (item.getAsString("fuser").equals(content[0])) {
						cnt = item.getAsInteger("cnt");
						gxsj = item.getAsLong("ltsj");
						break;
					}
				}
			}

			content[4] = String.valueOf(cnt);
			if (gxsj > 0) {
				content[5] = String.valueOf(gxsj);
			}
		}
		// Sorting after the times are copied in moves rows with newer messages to the top.
		adapter.sortAndNotify();
	}

	/**
	 * 滚动加载
	 */
	private void loadMore() {
		if (isLoading) {
			return;
		}

		MemberListAdapter adapter = (MemberListAdapter) ((HeaderViewListAdapter) lvMember.getAdapter())
				.getWrappedAdapter();
		// Stops once the adapter holds total rows; total is 0 before the first reply, so nothing
		// pages until search has been answered.
		if (adapter.getCount() >= total) {
			return;
		}

		isLoading = true;

		Map<String, Object> params = new HashMap<>();
		// For example, a last reply with start 1 gives offset 600.
		params.put("start", (start + 1) * limit);
		params.put("limit", limit);
		params.put("total", total);
		params.put("idcard", SPUtil.get(super.getContext(), "user.idcard", ""));

		doSearch(params, true);
		footer.findViewById(R.id.ll_footer).setVisibility(View.VISIBLE);
	}

	/**
	 * 查询会员列表
	 */
	private void search() {
		if (isLoading) {
			return;
		}
		isLoading = true;

		// Resets paging before a first-page request; the response then replaces all rows through
		// updateResult.
		start = 0;
		total = 0;

		Map<String, Object> params = new HashMap<>();
		params.put("start", start);
		params.put("limit", limit);
		params.put("total", total);
		params.put("idcard", SPUtil.get(super.getContext(), "user.idcard", ""));

		doSearch(params, false);
		footer.findViewById(R.id.ll_footer).setVisibility(View.VISIBLE);
	}

	/**
	 * 执行查询
	 * 
	 * @param params
	 *            参数
	 * @param append
	 *            追加结果标识
	 */
	private void doSearch(Map<String, Object> params, final boolean append) {
		Http.post("http://203.0.113.1:6060/AHPLSuper/app/memberList.action", params, new OnResponse() {
			@Override
			public void onResponse(String response) {
				// isLoading is cleared before parsing, so a malformed reply still lets later
				// requests run.
				isLoading = false;

				try {
					// parseResult also updates start and total as a side effect, before the rows
					// reach the adapter.
					List<String[]> result = parseResult(response);
					HeaderViewListAdapter wrapper = (HeaderViewListAdapter) lvMember.getAdapter();
					if (append) {
						((MemberListAdapter) wrapper.getWrappedAdapter()).appendResult(result);
					} else {
						((MemberListAdapter) wrapper.getWrappedAdapter()).updateResult(result);
					}
				} catch (Exception e) {
					// On a parse failure the error is logged and the list keeps its previous rows;
					// the footer is still hidden and queryMsg still runs.
					e.printStackTrace();
				}

				footer.findViewById(R.id.ll_footer).setVisibility(View.GONE);
				queryMsg();
			}

			@Override
			public void onFailure(IOException e) {
				isLoading = false;
				footer.findViewById(R.id.ll_footer).setVisibility(View.GONE);
			}
		}, super.getActivity());
	}

	/**
	 * 解析查询结果
	 */
	private List<String[]> parseResult(String content) throws Exception {
		// A reply lacking start or total throws JSONException, which doSearch logs.
		JSONObject json = new JSONObject(content);
		start = json.getInt("start");
		total = json.getInt("total");

		List<String[]> result = new ArrayList<>();
		// A reply without root yields an empty list. Each row starts with "0" unread and an
		// addtime in epoch milliseconds, or "" when addtime is absent or empty; the comparator
		// treats "" as 0, so such rows sort last.
		if (json.has("root")) {
			JSONArray root = json.getJSONArray("root");
			for (int i = 0, len = root.length(); i < len; i++) {
				JSONObject item = root.getJSONObject(i);
				if (item.has("addtime") && !"".equals(item.getString("addtime"))) {
					result.add(new String[] { item.getString("idcard"), item.getString("xm"), item.getString("corpname"), item.getString("piccode"), "0", String.valueOf(DF_TIME.parse(item.getString("addtime")).getTime()) });
				} else {
					result.add(new String[] { item.getString("idcard"), item.getString("xm"), item.getString("corpname"), item.getString("piccode"), "0", "" });
				}
			}
		}

		return result;
	}

	/**
	 * 跳转至消息界面
	 * 
	 * @param idcard    接收人身份证
	 * @param name      接收人姓名
	 * @param photoPath 头像
	 */
	private void toMsg(String idcard, String name, String photoPath) {
		// A null or empty id card does nothing; otherwise MsgActivity is opened with the id card,
		// name and photo string as extras.
		if (idcard == null || "".equals(idcard)) {
			return;
		}

		Intent intent = new Intent();
		intent.setClass(super.getContext(), MsgActivity.class);
		intent.putExtra("idcard", idcard);
		intent.putExtra("name", name);
		intent.putExtra("photo", photoPath);
		super.startActivity(intent);
	}

	/**
	 * 会员列表适配器
	 */
	private class MemberListAdapter extends BaseAdapter {
		// 数组下标：0-身份证号 1-姓名 2-单位名称 3-照片 4-未读消息数量 5-时间
		private List<String[]> result;

		@Override
		public int getCount() {
			// result is null until the first updateResult, so the count is 0 until then.
			return result == null ? 0 : result.size();
		}

		@Override
		public String[] getItem(int i) {
			// An index at or past the end returns null instead of throwing.
			if (i >= getCount()) {
				return null;
			}
			return result.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Views are recycled, so the click listener is attached only once, when the view is
			// inflated. It reads the position from the tag set at the end of each bind, so a
			// reused view opens the row it currently shows.
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.item_list_talk, null);

				// 添加点击事件监听
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int i = (Integer) view.getTag();
						String[] content = getItem(i);
						if (content != null) {
							toMsg(content[0], content[1], content[3]);
						}
					}
				});
			}

			String[] content = getItem(i);
			((TextView) view.findViewById(R.id.tv_name)).setText(content == null ? "" : content[1]);
			((TextView) view.findViewById(R.id.tv_corpname)).setText(content == null ? "" : content[2]);
			
			if (content[3] != null && !"".equals(content[3])) {
				((ImageView) view.findViewById(R.id.iv_pic)).setImageBitmap(CommUtil.convert2Bitmap(content[3]));
			}
			
			TextView newView = (TextView) view.findViewById(R.id.tv_new);
			// The badge is shown only for a positive count; "0" or blank hides it.
			if(content[4] != null && !"".equals(content[4]) && Integer.parseInt(content[4]) > 0) {
				newView.setText(content[4]);
				newView.setVisibility(View.VISIBLE);
			} else {
				newView.setText("");
				newView.setVisibility(View.GONE);
			}

			// Must be set on every bind because the listener created at inflate time reads it.
			view.setTag(i);
			return view;
		}

		/**
		 * 排序并刷新列表
		 */
		public void sortAndNotify() {
			// Sorts by column 5 as a number, descending, with blank treated as 0; for example,
			// times 200, "" and 500 end up ordered 500, 200, "".
			Collections.sort(result, new Comparator<String[]>() {
				@Override
				public int compare(String[] o1, String[] o2) {
					long gxsj1 = 0, gxsj2 = 0;
					if (o1[5] != null && !"".equals(o1[5])) {
						gxsj1 = Long.parseLong(o1[5]);
					}
					if (o2[5] != null && !"".equals(o2[5])) {
						gxsj2 = Long.parseLong(o2[5]);
					}

					if (gxsj1 == gxsj2) {
						return 0;
					} else {
						// Returns 1 when o1 is older, which places newer rows first.
						return gxsj1 < gxsj2 ? 1 : -1;
					}
				}
			});
			super.notifyDataSetChanged();
		}

		/**
		 * 更新列表数据(首次加载及查询时调用)
		 */
		public void updateResult(List<String[]> result) {
			// Replaces the list reference; appendResult adds into this list, so it needs an
			// earlier updateResult.
			this.result = result;
			sortAndNotify();
		}

		/**
		 * 追加列表数据(滚动加载时调用)
		 */
		public void appendResult(List<String[]> result) {
			// An empty page adds nothing but still re-sorts and refreshes.
			if (result != null && result.size() > 0) {
				this.result.addAll(result);
			}			
			sortAndNotify();
		}
	}

	/**
	 * 列表滚动监听（滚动加载）
	 */
	private class MoreScrollListener implements AbsListView.OnScrollListener {
		private int lastVisibieItem;
		private int totalItemCount;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads only when scrolling stops with the last item visible. The totalItemCount seen
			// in onScroll includes the footer, so the footer must be on screen.
			if (totalItemCount == lastVisibieItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				loadMore();
			}
		}

		@Override
		public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Index just past the last visible item; for example, first 10 and 5 visible against
			// total 15 marks the end.
			lastVisibieItem = firstVisibleItem + visibleItemCount;
			this.totalItemCount = totalItemCount;
		}
	}

	/**
	 * 消息广播接收器（刷新消息数量）
	 */
	private class MsgBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only recounts unread messages from the local table; no server request is made.
			queryMsg();
		}
	}
}
