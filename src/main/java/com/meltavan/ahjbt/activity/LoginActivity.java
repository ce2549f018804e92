/*
 * Provides the login screen, and the length of the first field chooses the mode. An entry of 18
 * characters logs in by ID card and name with loginType 1; any other length logs in as an officer
 * by account and password with loginType 2. On success the returned profile is written to SPUtil
 * and the user is sent to MainActivity or MainGAActivity, and this screen finishes. When the
 * server answers orgcode_is_null, the typed name and ID are saved and OrgActivity is opened for a
 * result. The chosen station is confirmed in a dialog and then posted by doEditOrgcode. onResume
 * refills both fields from the saved preferences every time the screen comes back.
 */
package com.meltavan.ahjbt.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.http.AbastractOnResponse;
import com.meltavan.ahjbt.http.Http;
import com.meltavan.ahjbt.util.SPUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页面
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * A new dialog is created on each login attempt, and every path through onResponse cancels it.
     */
    private ProgressDialog waitingDialog;

    private static final String EXTRA_NAME_ORGLEVEL = "orglevel";
    /**
     * This request code is set by toOrg and matched in onActivityResult.
     */
    private static final int REQUEST_CODE_ORG = 444;

    /**
     * edtIdcard holds an ID number or an officer account, and edtName holds a name or a password,
     * depending on the login mode.
     */
    private EditText edtIdcard, edtName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        edtIdcard = (EditText) super.findViewById(R.id.edt_idcard);
        edtName = (EditText) super.findViewById(R.id.edt_name);
        ((TextView) super.findViewById(R.id.tv_reg)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toReg();
            }
        });
        ((Button) super.findViewById(R.id.btn_login)).setOnClickListener(new LoginClickListener());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs after onPostCreate, so the fields are already bound. It reads the user.* keys
        // written on ID-card login; officer logins store gauser.* keys instead, so they are not
        // shown here.
        edtIdcard.setText(SPUtil.get(this, "user.idcard", ""));
        edtName.setText(SPUtil.get(this, "user.name", ""));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from OrgActivity is handled, and a cancelled pick is ignored.
        if (requestCode == REQUEST_CODE_ORG && resultCode==RESULT_OK) {
            // The extra must be a string array whose first element is the station code and whose
            // second is its name; data is not checked for null.
            String[] result = data.getStringArrayExtra(OrgActivity.EXTRA_RESULT_ORG);
            final String orgcode = result[0];
            final String orgName = result[1];
            //弹出提示框
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setMessage("您选择的所属派出所是【"+orgName+"】，是否确认？");
            builder.setTitle("提示");
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The ID number is read from the field when the user confirms, not when
                    // OrgActivity returned.
                    final String idcard=edtIdcard.getText().toString();
                    // Updating the station does not log the user in again, so the login button
                    // must be tapped a second time.
                    doEditOrgcode(idcard,orgcode);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    private void doLogin(final String idcard, final String name) {

        waitingDialog = new ProgressDialog(this);
        waitingDialog.setMessage("正在登录，请耐心等待……");//设置显示内容
        waitingDialog.setIndeterminate(true);//设置进度条是否为不明确
        // The dialog cannot be dismissed with the back key, so the screen stays blocked until a
        // response arrives.
        waitingDialog.setCancelable(false);//设置进度条是否可以按退回键取消
        waitingDialog.show();

        Map<String, Object> param = new HashMap();
        // An entry of exactly 18 characters takes the ID-card path. A 6-character account takes
        // the officer path, and an 18-character officer account would be sent as an ID-card login.
        if (idcard.length()==18){
            //使用身份证登陆
            param.put("loginType", "1");
            param.put("useraccount", idcard);
            param.put("username", name);
            Http.post("http://203.0.113.10:6060/AHPLSuper/orgsec/loginMobile.action", param,
                    new AbastractOnResponse() {
                @Override
                public void onResponse(String result) {
                    // A null or empty body is treated as a failed login.
                    if (result == null || "".equals(result)) {
                        waitingDialog.cancel();
                        Toast.makeText(LoginActivity.this, "登录失败，请确认您的身份证号码和姓名是否正确", Toast.LENGTH_LONG).show();
                        return;
                    }
                    try {
                        JSONObject json = new JSONObject(result);
                        // getBoolean throws when "success" is missing, and the catch below then
                        // shows the generic failure toast.
                        if (json.getBoolean("success")) {
                            waitingDialog.cancel();
                            //写入
                            Map<String, Object> data = new HashMap<String, Object>();
                            data.put("user.idcard", idcard);
                            data.put("user.name", name);
                            // Each profile field is stored only when the response contains it.
                            // secperid and corpid are read as longs and the rest as strings.
                            if (json.has("secperid")) {
                                data.put("user.id", json.getLong("secperid"));
                            }
                            if (json.has("certcode")) {
                                data.put("user.bayzh", json.getString("certcode"));
                            }
                            if (json.has("corpid")) {
                                data.put("corp.id", json.getLong("corpid"));
                            }
                            if (json.has("corptype")) {
                                data.put("corp.type", json.getString("corptype"));
                            }
                            if (json.has("corpname")) {
                                data.put("corp.name", json.getString("corpname"));
                            }
                            if (json.has("pic")) {
                                data.put("user.photo", json.getString("pic"));
                            }
                            if (json.has("sjhm")) {
                                data.put("user.phone", json.getString("sjhm"));
                            }
                            data.put("login.type","1");
                            // The values are saved before toMain so that the next screen can read
                            // them. JdjbActivity later reads user.name, user.idcard and
                            // user.phone.
                            SPUtil.putAll(LoginActivity.this, data);

                            //去首页
                            toMain();
                        } else {
                            waitingDialog.cancel();
                            // Only two msg codes get a reaction: appreg_is_null shows an error,
                            // and orgcode_is_null also opens OrgActivity. Any other code closes
                            // the dialog and shows nothing.
                            if (json.has("msg")) {
                                if (json.getString("msg").equals("appreg_is_null")) {
                                    Toast.makeText(LoginActivity.this, "身份证号码或姓名错误", Toast.LENGTH_LONG).show();
                                }
                                if (json.getString("msg").equals("orgcode_is_null")) {
                                    Toast.makeText(LoginActivity.this, "请选择您的所属派出所", Toast.LENGTH_LONG).show();
                                    toOrg();
                                }
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        waitingDialog.cancel();
                        Toast.makeText(LoginActivity.this, "登录失败，请确认您的身份证号码和姓名是否正确", Toast.LENGTH_LONG).show();
                    }

                }
            },this);
        }else{
            //使用干警登陆
            param.put("loginType", "2");
            // Here the first field is sent as the account and the second as the password.
            param.put("user.username", idcard);
            param.put("user.password", name);
            Http.post("http://203.0.113.10:6060/AHPLSuper/orgsec/loginMobile.action", param,
                    new AbastractOnResponse()  {
                        @Override
                        public void onResponse(String result) {
                            if (result == null || "".equals(result)) {
                                waitingDialog.cancel();
                                Toast.makeText(LoginActivity.this, "登录失败，请确认您的账号和密码是否正确", Toast.LENGTH_LONG).show();
                                return;
                            }
                            try {
                                JSONObject json = new JSONObject(result);
                                if (json.getBoolean("success")) {
                                    waitingDialog.cancel();
                                    //写入
                                    Map<String, Object> data = new HashMap<String, Object>();
                                    // These keys let LoginGAActivity prefill its fields later.
                                    data.put("gauser.username", idcard);
                                    data.put("gauser.password", name);
                                    data.put("login.type","2");
                                    SPUtil.putAll(LoginActivity.this, data);
                                    //去首页
                                    toGAMain();
                                } else {
                                    waitingDialog.cancel();
                                    // The server's msg is shown as it is; if msg is missing,
                                    // getString throws and the generic failure toast appears.
                                    Toast.makeText(LoginActivity.this, json.getString("msg"), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                waitingDialog.cancel();
                                Toast.makeText(LoginActivity.this, "登录失败，请确认您的账号和密码是否正确", Toast.LENGTH_LONG).show();
                            }

                        }
                    },this);
        }
    }

    /**
     * 设置所属派出所
     */
    private void doEditOrgcode(final String idcard, String orgcode) {
        Map<String, Object> param = new HashMap();
        param.put("idcard", idcard);
        param.put("orgcode", orgcode);
        // A response with success false shows no toast. Only an empty body or unparsable JSON
        // reports a failure.
        Http.post("http://203.0.113.10:6060/AHPLSuper/app/editOrgcode.action", param, new AbastractOnResponse() {
            @Override
            public void onResponse(String result) {
                if (result == null || "".equals(result)) {
                    Toast.makeText(LoginActivity.this, "所属派出所修改失败", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("success")) {
                        Toast.makeText(LoginActivity.this, "所属派出所修改成功", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(LoginActivity.this, "所属派出所修改失败", Toast.LENGTH_LONG).show();
                }
            }
        },this);
    }



    private void toMain() {
        Intent intent = new Intent();
        intent.setClass(LoginActivity.this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the login screen, so back from MainActivity does not return here.
        finish();
    }

    private void toGAMain() {
        Intent intent = new Intent();
        intent.setClass(LoginActivity.this, MainGAActivity.class);
        startActivity(intent);
        finish();
    }

    private void toReg() {
        Intent intent = new Intent();
        intent.setClass(LoginActivity.this, RegActivity.class);
        // The screen is not finished, so back returns here and onResume refills the fields from
        // preferences.
        startActivity(intent);
    }

    private void toOrg() {
        Intent intent = new Intent();
        intent.setClass(LoginActivity.this, OrgActivity.class);
        //写入个人信息
        Map<String, Object> data = new HashMap<String, Object>();
        // The typed values are saved before leaving because onResume overwrites both fields from
        // preferences on return. Without this step the user's input would be replaced by older
        // saved values.
        data.put("user.name", edtName.getText().toString());
        data.put("user.idcard", edtIdcard.getText().toString());
        SPUtil.putAll(this, data);
        startActivityForResult(intent, REQUEST_CODE_ORG);
    }

    private class LoginClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            final String idcard = edtIdcard.getText().toString();//身份证号码或干警账号
            // Only the first empty field is reported. The check on the second field is skipped
            // until the first one is filled.
            if (idcard==null || "".equals(idcard)){
                Toast.makeText(LoginActivity.this, "请录入您的身份证号码", Toast.LENGTH_SHORT).show();
                return;
            }
            final String name =edtName.getText().toString();//姓名或干警密码
            if (name==null || "".equals(name)){
                Toast.makeText(LoginActivity.this, "请录入您的姓名", Toast.LENGTH_SHORT).show();
                return;
            }

            doLogin(idcard,name);
        }
    }
}
