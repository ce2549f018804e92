/*
 * Shows a paged list of notices for the user whose ID card number is saved in preferences, and
 * opens a detail screen when a row is tapped. search() loads the first page once the screen is set
 * up, and MoreScrollListener calls loadMore() when the list comes to rest at its bottom. Both
 * build a parameter map and hand it to doSearch(), whose callback lets parseResult() overwrite
 * start and total from the reply before the rows replace or extend the adapter's list. isLoading
 * allows one request at a time, and the footer's loading view is shown while a request is out.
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

public class NoticeActivity extends AppCompatActivity {

    private ListView lvResult;
    private View footer;
    /**
     * Total row count as last reported by the server; loadMore() stops once the adapter holds this
     * many rows.
     */
    private int total = 0;
    /**
     * Offset echoed back by the server in the last reply; the next page is requested at (start +
     * 1) * limit.
     */
    private int start = -1;
    /**
     * Set when a request is posted and cleared in either callback; search() and loadMore() return
     * at once while it is set.
     */
    private boolean isLoading;
    private static final int limit = 20;
    private TextView tvnone;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        tvnone = (TextView)super.findViewById(R.id.tv_task_none);
        // loadMore() and doSearch() cast getAdapter() to HeaderViewListAdapter, which relies on
        // this footer being added to the list.
        footer = LayoutInflater.from(this).inflate(R.layout.footermore, null);
        lvResult = (ListView) super.findViewById(R.id.lv_result_notice);
        lvResult.setAdapter(new ResultListAdapter());
        lvResult.addFooterView(footer);
        lvResult.setOnScrollListener(new MoreScrollListener());
        //加载通知
        search();

    }

    private void search() {
        if (isLoading) {
            return;
        }
        isLoading = true;
        // Paging is reset so the first page is asked for at offset 0 with total 0; the reply then
        // sets both fields.
        start = 0;
        total = 0;
        Map<String, Object> params = new HashMap<>();
        params.put("start", start);
        params.put("limit", limit);
        params.put("total", total);
        params.put("idcard", SPUtil.get(this,"user.idcard",""));//身份证号码
        doSearch(params, false);
        footer.findViewById(R.id.ll_footer).setVisibility(View.VISIBLE);
    }

    private void loadMore() {
        if (isLoading) {
            return;
        }

        HeaderViewListAdapter hvAdapter = (HeaderViewListAdapter) lvResult.getAdapter();
        ResultListAdapter adapter = (ResultListAdapter)hvAdapter.getWrappedAdapter();
        // Example: 20 rows shown and a total of 20 means nothing is left to fetch, so no request
        // is sent and isLoading stays false.
        if(adapter.getCount() >= this.total){
            //最后一页
            return ;
        }

        isLoading = true;
        Map<String, Object> params = new HashMap<>();
        // With start 0 echoed by the first reply and limit 20, this asks for offset 20.
        params.put("start", (start + 1) * limit);
        params.put("limit", limit);
        params.put("total", total);
        params.put("idcard", SPUtil.get(this,"user.idcard",""));//身份证号码
        doSearch(params, true);
        footer.findViewById(R.id.ll_footer).setVisibility(View.VISIBLE);
    }

    private void doSearch(Map<String, Object> data, final boolean append) {
        Http.post("http://203.0.113.10:6060/AHPLSuper/announcementSec/listBayTztbApp.action", data, new OnResponse() {
            @Override
            public void onResponse(String response) {

                // Cleared before parsing so a reply that fails to parse does not block later
                // scrolls or searches.
                isLoading = false;
                try {
                    List<String[]> result = parseResult(response);
                    // total was just overwritten by parseResult(), so this tests the server's
                    // count for this reply, not the value sent in the request.
                    if(total<1)
                    {
                        tvnone.setVisibility(View.VISIBLE);
                        tvnone.setText("暂无通知");
                    }
                    HeaderViewListAdapter hvAdapter = (HeaderViewListAdapter) lvResult.getAdapter();
                    // append is true only for loadMore(); a fresh search replaces the list.
                    if (append) {
                        ((ResultListAdapter) hvAdapter.getWrappedAdapter()).appendResult(result);
                    } else {
                        ((ResultListAdapter) hvAdapter.getWrappedAdapter()).updateResult(result);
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
     * As a side effect start and total are set from the reply before any rows are read, and getInt
     * throws JSONException if either key is absent. Each row becomes {annid, anntitle, xfsjstr}; a
     * reply without root yields an empty list.
     */
    private List<String[]> parseResult(String text) throws JSONException {
        JSONObject doc = new JSONObject(text);
        start = doc.getInt("start");
        total = doc.getInt("total");
        List<String[]> result = new ArrayList<>();
        if (doc.has("root")) {
            JSONArray array = doc.getJSONArray("root");
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject object = array.getJSONObject(i);
                result.add(new String[]{object.getString("annid"), object.getString("anntitle"), object.getString("xfsjstr")});
            }
        }
        return result;
    }

    private class MoreScrollListener implements AbsListView.OnScrollListener {

        private int lastVisibieItem;
        private int totalItemCount;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Example: first visible 15, 6 visible and 21 items (20 rows plus the footer) gives 21
            // == 21, so the list is at its end and, once scrolling stops, the next page is
            // requested.
            if (totalItemCount == lastVisibieItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                loadMore();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Index just past the last visible item, counting the footer view.
            lastVisibieItem = firstVisibleItem + visibleItemCount;
            this.totalItemCount = totalItemCount;
        }
    }

    private class ResultListAdapter extends BaseAdapter {

        private List<String[]> result;

        @Override
        public int getCount() {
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
            // Row ids are the annid strings parsed as numbers.
            return Long.valueOf(result.get(position)[0]);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(NoticeActivity.this).inflate(R.layout.item_list_notice, null);
            }

            String[] item = getItem(position);
            TextView tvbt = (TextView) convertView.findViewById(R.id.tv_task_bt);
            TextView tvsj = (TextView) convertView.findViewById(R.id.tv_task_sj);
            tvbt.setText(item == null ? "" : item[1]);
            tvsj.setText(item == null ? "" : item[2]);
            // The position is kept on the view so the click listener reads the row the view shows
            // at click time.
            convertView.setTag(position);
            // A new listener is set on every bind; it starts NoticeInfoActivity with the row's
            // annid under notice_id, the key that screen reads.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    String[] item1 = getItem((int)v.getTag());
                    Intent intent = new Intent();
                    intent.setClass(NoticeActivity.this,NoticeInfoActivity.class);
                    intent.putExtra("notice_id", item1[0]);
                    startActivity(intent);
                }
            });
            return convertView;
        }

        public void appendResult(List<String[]> items) {
            // An empty page leaves the list and its observers untouched.
            if (items == null || items.size() <= 0) {
                return;
            }
            result.addAll(items);
            notifyDataSetChanged();
        }

        public void updateResult(List<String[]> items) {
            // Replaces the list reference with the parsed page; appendResult() later adds to this
            // same list.
            result = items;
            notifyDataSetChanged();
        }
    }
}
