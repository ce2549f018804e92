/*
 * Lets the user search organizations by name at a level given by the caller, shows the matches in
 * a paged list, and hands the tapped organization back as an activity result. Tapping the search
 * text runs search() with the entered name, and MoreScrollListener calls loadMore() when the list
 * rests at its bottom. Both post through doSearch(), whose callback lets parseResult() overwrite
 * start and total before the rows replace or extend the adapter. The last searched name and the
 * level stay in fields so later pages use the same query, and isLoading allows one request at a
 * time.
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

public class OrgActivity extends AppCompatActivity {

    /**
     * Key under which the caller passes the organization level; 5 is used when it is absent.
     */
    private static final String EXTRA_NAME_ORGLEVEL = "orglevel";
    /**
     * Result extra holding the chosen organization as a {orgcode, orgname} String array.
     */
    public static final String EXTRA_RESULT_ORG = "result.org";
    private static final int limit = 20;
    /**
     * Name from the last search, reused by loadMore() so further pages match the same query.
     */
    private String orgname;
    private long orglevel;
    private ListView lvResult;
    private View footer;
    private int total = 0;
    /**
     * Offset echoed by the server; the next page is requested at (start + 1) * limit.
     */
    private int start = -1;
    private boolean isLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org);
        orglevel = super.getIntent().getLongExtra(EXTRA_NAME_ORGLEVEL, 5);

    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ImageButton btnBack = (ImageButton) super.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without setResult, so the caller receives the default cancelled result.
                OrgActivity.super.finish();
            }
        });

        TextView tvSearch = (TextView) super.findViewById(R.id.tv_search);
        tvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edtOrgname = (EditText) OrgActivity.super.findViewById(R.id.edt_orgname);
                // This local shadows the orgname field; search() stores it into the field.
                String orgname = edtOrgname.getText().toString();
                search(orgname);
            }
        });

        // loadMore() and doSearch() cast getAdapter() to HeaderViewListAdapter, which relies on
        // this footer being added to the list.
        footer = LayoutInflater.from(this).inflate(R.layout.footermore, null);
        lvResult = (ListView) super.findViewById(R.id.lv_result);
        lvResult.setAdapter(new ResultListAdapter());
        lvResult.addFooterView(footer);
        lvResult.setOnScrollListener(new MoreScrollListener());

    }

    private void loadMore() {
        if (isLoading) {
            return;
        }

        HeaderViewListAdapter hvAdapter = (HeaderViewListAdapter) lvResult.getAdapter();
        ResultListAdapter adapter = (ResultListAdapter)hvAdapter.getWrappedAdapter();
        // Example: 40 rows loaded and a total of 40 means the last page is in, so nothing is sent
        // and isLoading stays false.
        if(adapter.getCount() >= this.total){
            //最后一页
            return ;
        }

        isLoading = true;
        Map<String, Object> params = new HashMap<>();
        // With start 0 echoed by the first reply and limit 20, this requests offset 20.
        params.put("start", (start + 1) * limit);
        params.put("limit", limit);
        params.put("total", total);
        params.put("org.orgname", orgname);
        params.put("org.orglevel", orglevel);
        doSearch(params, true);
        footer.findViewById(R.id.ll_footer).setVisibility(View.VISIBLE);
    }
    private void search(String orgname) {
        if (isLoading) {
            return;
        }
        isLoading = true;
        // A new search resets paging and stores the name so loadMore() repeats the same query.
        start = 0;
        total = 0;
        this.orgname = orgname;
        Map<String, Object> params = new HashMap<>();
        params.put("start", start);
        params.put("limit", limit);
        params.put("total", total);
        params.put("org.orgname", this.orgname);
        params.put("org.orglevel", orglevel);
        doSearch(params, false);
        footer.findViewById(R.id.ll_footer).setVisibility(View.VISIBLE);
    }

    private void doSearch(Map<String, Object> data, final boolean append) {
        Http.post("http://203.0.113.10:6060/AHPLSuper/app/orgList.action", data, new OnResponse() {
            @Override
            public void onResponse(String response) {

                // Cleared first so a reply that fails to parse does not block later requests.
                isLoading = false;
                try {
                    List<String[]> result = parseResult(response);
                    HeaderViewListAdapter hvAdapter = (HeaderViewListAdapter) lvResult.getAdapter();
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

    private List<String[]> parseResult(String text) throws JSONException {
        JSONObject doc = new JSONObject(text);
        // start and total are updated here as a side effect, before the rows are read; each row
        // becomes {orgcode, orgname}, the same array later handed back to the caller.
        start = doc.getInt("start");
        total = doc.getInt("total");
        List<String[]> result = new ArrayList<>();
        if (doc.has("root")) {
            JSONArray array = doc.getJSONArray("root");
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject object = array.getJSONObject(i);
                result.add(new String[]{object.getString("orgcode"), object.getString("orgname")});
            }
        }
        return result;
    }

    private class MoreScrollListener implements AbsListView.OnScrollListener {

        private int lastVisibieItem;
        private int totalItemCount;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Example: first visible 14, 7 visible and 21 items (20 rows plus the footer) gives 21
            // == 21, so when scrolling stops the next page is asked for.
            if (totalItemCount == lastVisibieItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                loadMore();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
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
            // Row ids are the orgcode strings parsed as numbers.
            return Long.valueOf(result.get(position)[0]);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(OrgActivity.this).inflate(R.layout.item_list_search, null);
                // The listener is attached only when a view is inflated; recycled views keep it,
                // and it reads the position from the tag refreshed on each bind, so it picks the
                // row the view currently shows.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] organization = getItem((int) v.getTag());
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_RESULT_ORG, organization);
                        // Returns RESULT_OK with the {orgcode, orgname} array under
                        // EXTRA_RESULT_ORG and closes the screen.
                        OrgActivity.super.setResult(RESULT_OK, intent);
                        OrgActivity.super.finish();
                    }
                });
            }

            String[] item = getItem(position);
            TextView tvorgname = (TextView) convertView.findViewById(R.id.tv_result);
            tvorgname.setText(item == null ? "" : item[1]);
            convertView.setTag(position);
            return convertView;
        }

        public void updateResult(List<String[]> items) {
            // Replaces the list with the parsed page; appendResult() later adds to this same list.
            result = items;
            notifyDataSetChanged();
        }

        public void appendResult(List<String[]> items) {
            // An empty page changes nothing and sends no change notice.
            if (items == null || items.size() <= 0) {
                return;
            }
            result.addAll(items);
            notifyDataSetChanged();
        }
    }
}
