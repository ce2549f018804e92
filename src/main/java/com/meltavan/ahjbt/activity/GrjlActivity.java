/*
 * Shows the logged-in user's personal reward records as a list. onCreate sends a POST with the
 * identity card number stored under "user.idcard" and shows a non-cancelable progress dialog while
 * it waits. parseResult turns the reply's "root" array into five-string rows. The callback passes
 * those rows to the list adapter and shows a placeholder text when there are none. The adapter and
 * placeholder view are bound in onPostCreate, and the response callback depends on both being set
 * by the time it runs.
 */
package com.meltavan.ahjbt.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

/**
 * 个人奖励界面
 */

public class GrjlActivity extends AppCompatActivity {
    /**
     * Filled by ResultListAdapter; assigned in onPostCreate rather than onCreate.
     */
    private ListView lvResult;
    /**
     * Placeholder text view, shown with a "no rewards" message when the query returns zero rows.
     */
    private TextView tvnone;

    /**
     * The query starts here, before onPostCreate binds lvResult and tvnone, so its callback must
     * arrive after that binding to find them.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grjl);

        // 查询
        doSearch();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        this.tvnone = (TextView)super.findViewById(R.id.tv_grjl_none);

        // 查询结果列表
        this.lvResult = (ListView)super.findViewById(R.id.lv_result_grjl);
        // The adapter starts with a null result, so getCount reports 0 and the list stays empty
        // until the query callback calls updateResult.
        this.lvResult.setAdapter(new GrjlActivity.ResultListAdapter());
    }

    /**
     * 查询
     */
    private void doSearch() {
        // 准备查询参数
        Map<String, Object> params = new HashMap();
        // An empty string is sent when no identity card number was saved locally.
        params.put("idcard", SPUtil.get(this, "user.idcard", ""));

        // 等待提示
        final ProgressDialog waitingDialog = new ProgressDialog(this);
        waitingDialog.setMessage("正在查询，请耐心等待……");
        waitingDialog.setIndeterminate(true);
        // Not cancelable, so the user cannot close it with the back key; each callback path below
        // closes it.
        waitingDialog.setCancelable(false);
        waitingDialog.show();

        // 发起请求
        String url = "http://203.0.113.1:6060/AHPLSuper/app/getGrjl.action";
        Http.post(url, params, new OnResponse() {
            @Override
            public void onResponse(String body) {
                try {
                    // 解析结果
                    List<String[]> result = parseResult(body);

                    // hideLoading
                    waitingDialog.cancel();
                    waitingDialog.dismiss();

                    // Zero rows, including a reply without a "root" key, show the placeholder; the
                    // adapter is still updated below with the empty list.
                    if(result.size()<1){
                        tvnone.setVisibility( View.VISIBLE);
//                        没有列表数据时添加文字说明
                        tvnone.setText( "暂无奖励" );
                    }
                    // 渲染列表
                    ((GrjlActivity.ResultListAdapter)lvResult.getAdapter()).updateResult(result);
                } catch (JSONException e) {
                    // A malformed reply, or a row missing one of the five keys, lands here; the
                    // list keeps its previous content and only the dialog is closed.
                    e.printStackTrace();
                    // hideLoading
                    waitingDialog.cancel();
                    waitingDialog.dismiss();
                }
            }

            @Override
            public void onFailure(IOException e) {
                // On a network failure only the dialog closes, so on first load the list stays
                // empty and no placeholder is shown.
                waitingDialog.cancel();
                waitingDialog.dismiss();
            }
        }, this);
    }

    /**
     * 解析查询结果
     */
    private List<String[]> parseResult(String body) throws JSONException {
        // Throws JSONException when the body is not a JSON object; onResponse catches it.
        JSONObject result = new JSONObject(body);

        List<String[]> dxjlList = new ArrayList();
        // A reply without "root" yields an empty list rather than an error.
        if(result.has("root")) {
            JSONArray root = result.getJSONArray("root");
            int size = root.length();
            for(int i=0; i<size; i++) {
                JSONObject dxjl = root.getJSONObject(i);
                // Row layout: 0 rewardsid, 1 redate, 2 reason, 3 cont, 4 pername. getItemId reads
                // index 0 and getView reads indexes 1 to 3. getString throws if any key is absent,
                // which aborts the whole parse.
                dxjlList.add(new String[] {
                        dxjl.getString("rewardsid"),
                        dxjl.getString("redate"),
                        dxjl.getString("reason"),
                        dxjl.getString("cont"),
                        dxjl.getString("pername")
                });
            }
        }

        return dxjlList;
    }

    /**
     * 查询结果列表适配器
     */
    private class ResultListAdapter extends BaseAdapter {
        /**
         * Rows from parseResult; null until the first updateResult.
         */
        private List<String[]> result;

        public int getCount() {
            return this.result == null ? 0 : this.result.size();
        }

        public String[] getItem(int position) {
            // Positions past the end return null, which getView turns into blank text.
            if (position >= this.getCount()) {
                return null;
            }

            return this.result.get(position);
        }

        public long getItemId(int position) {
            if (position >= this.getCount()) {
                return -1;
            }

            // Parses the rewardsid string as a long, so "42" gives 42; a non-numeric id throws
            // NumberFormatException.
            return Long.valueOf(this.result.get(position)[0]);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused as they are; a new row is inflated only when
            // convertView is null.
            if (convertView == null) {
                convertView = LayoutInflater.from(GrjlActivity.this).inflate(R.layout.item_list_grjl, null);
            }

            String[] data = this.getItem(position);

            TextView jlsj = (TextView) convertView.findViewById(R.id.tv_grjl_jlsj);
            TextView jlyy = (TextView) convertView.findViewById(R.id.tv_grjl_jlyy);
            TextView jlnr = (TextView) convertView.findViewById(R.id.tv_grjl_jlnr);

            jlsj.setText(data == null ? "" : data[1 ]);
            jlyy.setText(data == null ? "" : data[2 ]);
            jlnr.setText(data == null ? "" : data[3 ]);

            convertView.setTag(position);

            return convertView;
        }

        /**
         * Replaces the list reference with the caller's list, without copying it, and tells the
         * ListView to redraw.
         */
        public void updateResult(List<String[]> result) {
            this.result = result;
            super.notifyDataSetChanged();
        }
    }
}
