/*
 * Shows and edits the logged-in user's personal profile. onPostCreate queries profile data by the
 * stored identity card number and fills the form. It also prefills three certificate fields from
 * local storage and wires the service area and jurisdiction fields to open picker activities.
 * onActivityResult stores what the pickers return in serareaid, serareaname and orgcode, which the
 * save listener later sends. The save button requires a name and a phone number, posts the edited
 * values, and on success writes them to local storage and runs the profile query again.
 */
package com.meltavan.ahjbt.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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
 * 个人资料界面
 */

public class GrxxActivity extends AppCompatActivity {
    /**
     * Request code that identifies a return from FwdxActivity or FwqyActivity in onActivityResult.
     */
    private final static int REQUEST_CODE_CORP = 333;
    /**
     * Request code that identifies a return from OrgActivity.
     */
    private final static int REQUEST_CODE_ORG = 444;
    /**
     * Extra key under which the organization level is passed to OrgActivity.
     */
    private final static String EXTRA_NAME_ORGLEVEL = "orglevel";
    /**
     * 保安及保安单位的相关属性
     */
    private long serareaid = -1;
    private String serareaname;
    /**
     * Reloaded from local storage on every toCorp call.
     */
    private long corpid = -1;
    /**
     * Set by toCorp before it starts the picker; onActivityResult uses it to decide how to read
     * that picker's result.
     */
    private String corptype;
    /**
     * Organization code returned by OrgActivity; null until one is picked, and sent as it is in
     * the save request.
     */
    private String orgcode;
    /**
     * Kept as a field because onActivityResult writes the picked organization name into it.
     */
    private TextView edtOrgname;
    private String orgname;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grxx);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The profile query is started here, after setContentView, because its callback looks up
        // the views as soon as the callback object is created.
        super.onPostCreate(savedInstanceState);

        //查询个人相关信息的方法
        doSearch();

        // 保存按钮的单击事件
        Button btnSave = (Button) super.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new GrxxActivity.BtOnclickListener());

        final TextView edtCorpname = (TextView) findViewById(R.id.t_fwqy);
        this.edtOrgname = (TextView) findViewById(R.id.tv_gxdwmc);
        EditText edtgjbayname = (EditText) findViewById(R.id.et_gjbay);
        EditText edtbaszname = (EditText) findViewById(R.id.et_baszbh);
        EditText edtgjbaszname = (EditText) findViewById(R.id.et_gjbas);
        final TextView edtwindowareaname = (TextView) findViewById(R.id.t_fwdwmc);

        // These three certificate fields come only from local storage and default to "无" when
        // nothing was saved; the profile query does not fill them.
        edtgjbayname.setText(SPUtil.get(GrxxActivity.this, "user.gjbay", "无"));
        edtbaszname.setText(SPUtil.get(GrxxActivity.this, "user.basz", "无"));
        edtgjbaszname.setText(SPUtil.get(GrxxActivity.this, "user.gjbasz", "无"));

        // Tapping the service area field opens a picker chosen by the stored corporation type.
        edtCorpname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                toCorp();
            }
        });

        edtOrgname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toOrg(5l);
            }
        });

    }

    /**
     * 到企业管理选择页面
     */
    private void toCorp() {
        Intent intent = new Intent();
        // Corporation id and type are read from local storage on each tap, with -1 and "" as
        // defaults.
        this.corpid = SPUtil.get(GrxxActivity.this, "corp.id", -1l);
        this.corptype = SPUtil.get(GrxxActivity.this, "corp.type", "");

        // Types "104" and "101" open FwdxActivity, and "103" and "109" open FwqyActivity. Any
        // other type, including the empty default, opens nothing. Both pickers use
        // REQUEST_CODE_CORP.
        if (this.corptype.equals("104") || this.corptype.equals("101")) {

            intent.putExtra("corp.id", this.corpid);
            intent.putExtra("corp.type", corptype);

            intent.setClass(this, FwdxActivity.class);
            super.startActivityForResult(intent, REQUEST_CODE_CORP);
        }
        if (this.corptype.equals("103") || this.corptype.equals("109")) {
            intent.putExtra("corp.id", this.corpid);
            intent.putExtra("corp.type", corptype);

            intent.setClass(this, FwqyActivity.class);
            super.startActivityForResult(intent, REQUEST_CODE_CORP);
        }
    }

    /**
     * 跳转到机构页面
     */
    private void toOrg(Long orgLevel) {
        Intent intent = new Intent();

        intent.setClass(GrxxActivity.this, OrgActivity.class);

        intent.putExtra(EXTRA_NAME_ORGLEVEL, 5L);
        super.startActivityForResult(intent, REQUEST_CODE_ORG);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Looked up on each call because no field holds the service area view.
        TextView edtCorpname = (TextView) GrxxActivity.this.findViewById(R.id.t_fwqy);

        // A result other than RESULT_OK, such as a back press, leaves the previous selection
        // unchanged.
        if (requestCode == REQUEST_CODE_CORP) {
            if (resultCode == RESULT_OK) {
                // The returned array is [id, name]. For example, ["12", "North"] displays "North"
                // and stores 12 as serareaid; Long.parseLong throws if the id is not numeric.
                if (corptype.equals("104") || corptype.equals("101")) {
                    String[] fwdd = data.getStringArrayExtra(FwdxActivity.EXTRA_RESULT_FWDD);
                    edtCorpname.setText(fwdd[1]);
                    this.serareaname = fwdd[1];
                    this.serareaid = Long.parseLong(fwdd[0]);
                }

                if (corptype.equals("103") || corptype.equals("109")) {

                    String[] qyxx = data.getStringArrayExtra(FwdxActivity.EXTRA_RESULT_FWDD);
                    edtCorpname.setText(qyxx[1]);
                    this.serareaname = qyxx[1];
                    this.serareaid = Long.parseLong(qyxx[0]);
                }
            }
        }
        if (requestCode == REQUEST_CODE_ORG) {
            if (resultCode == RESULT_OK) {
                // The returned array is [code, name]: index 1 is displayed, and index 0 is kept as
                // orgcode for the save request.
                String[] org = data.getStringArrayExtra(OrgActivity.EXTRA_RESULT_ORG);
                this.edtOrgname.setText(org[1]);
                this.orgcode = org[0];
            }
        }
    }

    /**
     * 查询用户个人信息
     */
    private void doSearch() {
        /**
         * 查询的参数，传进来查询的是身份证号
         */
        Map<String, Object> params = new HashMap();
        // Sends an empty string when no identity card number is stored.
        params.put("idcard", SPUtil.get(this, "user.idcard", ""));

        final ProgressDialog waitingDialog = new ProgressDialog(this);
        waitingDialog.setMessage("正在查询，请耐心等待……");
        waitingDialog.setIndeterminate(true);
        waitingDialog.setCancelable(false);
        // Not cancelable; each of the three outcomes below closes it.
        waitingDialog.show();

        // 发起请求，请求的URL,参数的封装，
        String url = "http://203.0.113.1:6060/AHPLSuper/app/secperQuery.action";

        // The anonymous callback's field initializers look up the seven display views once, when
        // this call creates the callback.
        Http.post(url, params, new OnResponse() {
            EditText tvName = (EditText) GrxxActivity.this.findViewById(R.id.et_name);
            TextView tvIdcard = (TextView) GrxxActivity.this.findViewById(R.id.tv_idcard);
            EditText tvTel = (EditText) GrxxActivity.this.findViewById(R.id.et_lxdh);
            TextView tvDwmc = (TextView) GrxxActivity.this.findViewById(R.id.t_fwdwmc);
            TextView tvBayzh = (TextView) GrxxActivity.this.findViewById(R.id.tv_certcode);
            TextView tvGxdwmc = (TextView) GrxxActivity.this.findViewById(R.id.tv_gxdwmc);
            TextView tvt_fwqy = (TextView) GrxxActivity.this.findViewById(R.id.t_fwqy);

            @Override
            public void onResponse(String body) {
                try {
                    // 解析结果
                    List<String[]> result = parseResult(body);

                    // hideLoading
                    waitingDialog.cancel();
                    waitingDialog.dismiss();
                    //设置TextView的text
                    tvIdcard.setText(result.get(0)[0]);
                    tvDwmc.setText(result.get(0)[1]);
                    tvName.setText(result.get(0)[2]);
                    String certCode = result.get(0)[3];
                    // An empty certificate code is shown as "无" instead of blank.
                    if ("".equals(certCode)) {
                        certCode = "无";
                    }
                    tvBayzh.setText(certCode);
                    tvTel.setText(result.get(0)[4]);
                    tvGxdwmc.setText(result.get(0)[5]);
                    tvt_fwqy.setText(result.get(0)[6]);

                } catch (JSONException | IndexOutOfBoundsException e) {
                    // A malformed reply and an empty result both end here; the fields keep
                    // whatever they showed before.
                    e.printStackTrace();
                    // hideLoading
                    waitingDialog.cancel();
                    waitingDialog.dismiss();
                }
            }

            @Override
            public void onFailure(IOException e) {
                // A network failure only closes the dialog and leaves the form as it was.
                waitingDialog.cancel();
                waitingDialog.dismiss();
            }
        }, this);
    }

    /**
     * 解析查询结果
     */
    private List<String[]> parseResult(String body) throws JSONException {
        JSONObject result = new JSONObject(body);

        List<String[]> grxxList = new ArrayList();
        // A reply without "root" returns an empty list, which onResponse then turns into an
        // IndexOutOfBoundsException.
        if (result.has("root")) {
            JSONArray root = result.getJSONArray("root");
            int size = root.length();
            for (int i = 0; i < size; i++) {
                JSONObject grxx = root.getJSONObject(i);
                // Seven columns in a fixed order; any missing key makes getString throw and fails
                // the whole parse.
                grxxList.add(new String[]{
                        grxx.getString("idcard"),
                        grxx.getString("corpname"),
                        grxx.getString("name"),
                        grxx.getString("certcode"),
                        grxx.getString("tel"),
                        grxx.getString("belongplName"),
                        grxx.getString("sername")
                });
            }
        }

        return grxxList;
    }

    /**
     * Reads the form, checks it and sends the edit request. The values are held in effectively
     * final locals, so the response callback stores exactly what was sent.
     */
    public class BtOnclickListener implements View.OnClickListener {
        @Override
        public void onClick(View source) {
            EditText edtname = (EditText) GrxxActivity.this.findViewById(R.id.et_name);
            EditText edttel = (EditText) GrxxActivity.this.findViewById(R.id.et_lxdh);
            EditText edtgjbayname = (EditText) GrxxActivity.this.findViewById(R.id.et_gjbay);
            EditText edtbaszname = (EditText) GrxxActivity.this.findViewById(R.id.et_baszbh);
            EditText edtgjbaszname = (EditText) GrxxActivity.this.findViewById(R.id.et_gjbas);

            String name = edtname.getText().toString();
            String tel = edttel.getText().toString();
            String gjbayname = edtgjbayname.getText().toString();
            String baszname = edtbaszname.getText().toString();
            String gjbaszname = edtgjbaszname.getText().toString();

            // Only the name and phone are required; the three certificate fields may be empty and
            // are then sent as empty strings.
            if (name == null || name.equals("")) {
                Toast.makeText(GrxxActivity.this, "姓名不能为空", Toast.LENGTH_LONG).show();
            } else if (tel == null || tel.equals("")) {
                Toast.makeText(GrxxActivity.this, "联系不能为空", Toast.LENGTH_LONG).show();
            } else {

                Map<String, Object> params = new HashMap();
                params.put("appreg.xm", name);
                params.put("appreg.sjhm", tel);
                params.put("appreg.gjbazbh", gjbayname);
                params.put("appreg.baszbh", baszname);
                params.put("appreg.gjbaszbh", gjbaszname);
                params.put("appreg.idcard", SPUtil.get(GrxxActivity.this, "user.idcard", ""));
                // Null unless the user picked an organization on this screen.
                params.put("appreg.orgcode", GrxxActivity.this.orgcode);

                // The "secperObt." service area entries are added only after a picker has returned
                // a non-empty name. The corporation and user ids come from local storage and
                // default to 0.
                if (GrxxActivity.this.serareaname != null && !GrxxActivity.this.serareaname.equals("")) {
                    params.put("secperObt.serareaid", GrxxActivity.this.serareaid);
                    params.put("secperObt.serareaname", GrxxActivity.this.serareaname);
                    params.put("secperObt.corptype", SPUtil.get(GrxxActivity.this, "corp.type", ""));
                    params.put("secperObt.corpid", SPUtil.get(GrxxActivity.this, "corp.id", 0l));
                    params.put("secperObt.corpname", SPUtil.get(GrxxActivity.this, "corp.name", ""));
                    params.put("secperObt.secperid", SPUtil.get(GrxxActivity.this, "user.id", 0l));
                }

                String url = "http://203.0.113.1:6060/AHPLSuper/app/editRegxx.action";
                Http.request(url, params, new OnResponse() {
                    @Override
                    public void onResponse(String body) {
                        try {
                            JSONObject bodyObj = null;

                            bodyObj = new JSONObject(body);

                            // getBoolean throws JSONException when "success" is missing, and the
                            // catch below shows the request as failed.
                            if (bodyObj.getBoolean("success")) {
                                //修改完信息的值重新设置保存设置sp
                                SPUtil.put(GrxxActivity.this, "user.name", name);
                                SPUtil.put(GrxxActivity.this, "user.phone", tel);
                                SPUtil.put(GrxxActivity.this, "user.gjbay", gjbayname);
                                SPUtil.put(GrxxActivity.this, "user.basz", baszname);
                                SPUtil.put(GrxxActivity.this, "user.gjbasz", gjbaszname);
                                //重新查询个人信息
                                doSearch();
                                Toast.makeText(GrxxActivity.this, bodyObj.getString("msg"), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(GrxxActivity.this, bodyObj.getString("msg"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // Any unparsable reply gets the same generic failure toast as a
                            // network error.
                            Toast.makeText(GrxxActivity.this, "请求失败", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(IOException e) {
                        Toast.makeText(GrxxActivity.this, "请求失败", Toast.LENGTH_LONG).show();
                    }
                }, GrxxActivity.this);
            }
        }
    }
}
