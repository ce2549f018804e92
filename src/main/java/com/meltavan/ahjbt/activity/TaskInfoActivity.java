/*
 * Shows one task's details and offers the one action that matches the task's state. onCreate
 * fetches the detail and fills three text views from the first record returned. onPostCreate reads
 * the task id and two state codes from the intent extras and reveals only the buttons those codes
 * allow. Two of the buttons post the task id through submit. The third opens a dialog whose
 * feedback text is posted through submit together with the saved user and company details. submit
 * shows the server's message and closes the screen when the action succeeds.
 */
package com.meltavan.ahjbt.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meltavan.ahjbt.MyApplication;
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

public class TaskInfoActivity extends AppCompatActivity {
    /**
     * Extra key for the task id; the state codes arrive under the separate keys "rwzt" and "jlzt".
     */
    private static final  String PARAM_ID_NAME = "task_id";
    private String rwid;
    private Button btlqrw;
    private Button btlqjl;
    private Button btlrwfk;
    private String rwzt;
    private String jlzt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_info);
        // Runs before onPostCreate assigns rwid, so loadData reads the task id from the extras
        // itself.
        loadData();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The starting intent must carry extras; getExtras returns null otherwise.
        Bundle bundle = super.getIntent().getExtras();
        rwid = bundle.getString(PARAM_ID_NAME);
        rwzt = bundle.getString("rwzt");
        jlzt = bundle.getString("jlzt");

        btlqrw = (Button) findViewById(R.id.btn_lqrw);
        btlqjl = (Button) findViewById(R.id.btn_lqjl);
        btlrwfk = (Button) findViewById(R.id.btn_fkrw);

        // The codes are compared as strings, so they must be put as String extras; getString
        // returns null for another type, and then no button is shown. For example, rwzt "3"
        // reveals only the feedback button.
        if("1".equals(jlzt)&&"4".equals(rwzt)){
           btlqjl.setVisibility(View.VISIBLE);
           btlqjl.setOnClickListener(new lqjlOnclick());
        }
        if("2".equals(rwzt)){
            btlqrw.setVisibility(View.VISIBLE);
            btlqrw.setOnClickListener(new lqrwOnclick());
        }
        if("3".equals(rwzt)){
            btlrwfk.setVisibility(View.VISIBLE);
            btlrwfk.setOnClickListener(new fkrwOnclick());
        }



    }

    private void loadData() {
        Bundle bundle = super.getIntent().getExtras();
        String taskid = bundle.getString(PARAM_ID_NAME);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("id", taskid);
        String url = "http://203.0.113.10:6060/AHPLSuper/task/loadRwqyForMobile.action";
        Http.post(url, param, new OnResponse() {
            // These lookups run when loadData builds the callback, which is after setContentView,
            // so the views exist.
            TextView xfsj = (TextView) findViewById(R.id.tvxfsj);
            TextView bt = (TextView) findViewById(R.id.tvbt1);
            TextView nr = (TextView) findViewById(R.id.tvxnr1);

            @Override
            public void onResponse(String body) {
                try {
                    List<String[]> items = TaskInfoActivity.this.parseResult(body);
                    // 任务已不存在时没有内容可显示
                    if (items.isEmpty()) {
                        return;
                    }

                    xfsj.setText(items.get(0)[0]);
                    bt.setText(items.get(0)[1]);
                    // The content is rendered as HTML rather than plain text.
                    nr.setText(Html.fromHtml(items.get(0)[2]));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException ex) {

            }
        }, this);
    }

    /**
     * Builds one String[5] per element of "root", in the order xfsjstr, bt, nr, rwzt, jlzt, with
     * the two numeric fields turned to text (a rwzt of 3 becomes "3"); an element missing any of
     * these keys throws and aborts the whole parse.
     */
    private List<String[]> parseResult(String body) throws JSONException {
        JSONObject jo = new JSONObject(body);
        List<String[]> items = new ArrayList<String[]>();
        if (jo.has("root")) {
            JSONArray ja = jo.getJSONArray("root");
            for (int i = 0, il = ja.length(); i < il; i++) {
                JSONObject childjo = ja.getJSONObject(i);
                items.add(new String[]{
                        childjo.getString("xfsjstr"),
                        childjo.getString("bt"),
                        childjo.getString("nr"),
                        String.valueOf(childjo.getLong("rwzt")),
                        String.valueOf(childjo.getLong("jlzt"))
                });
            }
        }
        return items;
    }

    private class lqrwOnclick implements View. OnClickListener{
        @Override
        public void onClick(View view) {
            Map<String, Object> param = new HashMap<String, Object>();
            // Only the task id is sent.
            param.put("id",rwid);
            String url="http://203.0.113.10:6060/AHPLSuper/task/qsRwqyForMobile.action";
            TaskInfoActivity.this.submit(url,param);

        }
    }
    private class lqjlOnclick implements View. OnClickListener{

        @Override
        public void onClick(View view) {
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("id",rwid);
            String url="http://203.0.113.10:6060/AHPLSuper/task/lqjlForMobile.action";
            TaskInfoActivity.this.submit(url,param);
        }
    }
    private class fkrwOnclick implements View. OnClickListener{
        @Override
        public void onClick(View view) {
               TaskInfoActivity.this.showFkDialog();
        }
    }

    /**
     * Shared by all three actions: on success the server message is shown and the screen closes,
     * otherwise the message is shown and the screen stays open.
     */
    protected void submit( String url ,Map<String, Object> param) {

        Http.post(url, param, new OnResponse() {

            @Override
            public void onResponse(String body) {
                try {
                    JSONObject jo = new JSONObject(body);
                    if(jo.getBoolean("success")) {
                        // The application context is used so the message still shows after finish
                        // closes this activity.
                        Toast.makeText(MyApplication.getInstance(), jo.getString("msg"), Toast.LENGTH_LONG).show();
                        TaskInfoActivity.this.finish();

                    } else {
                        Toast.makeText(MyApplication.getInstance(), jo.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(IOException ex) {

            }
        }, this);
    }
    private void showFkDialog() {
        AlertDialog.Builder builder;
        final EditText editText = new EditText(this);
        // Height in pixels, so the input area does not scale with screen density.
        editText.setHeight(300);
        builder = new AlertDialog.Builder(this);
        builder.setTitle("请输入任务反馈情况").setView(editText);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String inputNr = editText.getText().toString();
                // An empty entry only shows a warning; the dialog still closes after the positive
                // click, so the user must open it again.
                if(editText.getText() == null || "".equals(inputNr)) {
                    Toast.makeText(MyApplication.getInstance(), "请输入反馈内容", Toast.LENGTH_LONG).show();
                    return;
                }
                Map<String, Object> mapParam = new HashMap<>();

                // Gives the saved company id as text, e.g. 42 becomes "42".
                String dwid = (String.valueOf(SPUtil.get(TaskInfoActivity.this, "corp.id", 0L) == null ? "" :
                        SPUtil.get(TaskInfoActivity.this, "corp.id", 0L)));
                // Type "1" and the task id identify this as feedback on the current task.
                mapParam.put("feedback.type", "1");
                mapParam.put("feedback.rwid", rwid);
                mapParam.put("feedback.nr", inputNr);
                mapParam.put("feedback.idcard", SPUtil.get(TaskInfoActivity.this, "user.idcard", ""));
                mapParam.put("feedback.name", SPUtil.get(TaskInfoActivity.this, "user.name", ""));
                mapParam.put("feedback.dwid", dwid);
                mapParam.put("feedback.dwlx", SPUtil.get(TaskInfoActivity.this, "corp.type", ""));
                String url = "http://203.0.113.10:6060/AHPLSuper/task/addFeedbackFromMobile.action";
                TaskInfoActivity.this.submit(url,mapParam);
            }
        }).show();
    }



}
