/*
 * Provides an officer-only login screen. onResume prefills the username and password from the
 * gauser.* preferences. A tap posts loginType 2 with both values to the login action. On success
 * it saves them with login.type 2 and opens MainGAActivity, finishing this screen. Otherwise it
 * shows the server's message or a generic failure toast.
 */
package com.meltavan.ahjbt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.http.AbastractOnResponse;
import com.meltavan.ahjbt.http.Http;
import com.meltavan.ahjbt.util.SPUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginGAActivity extends AppCompatActivity {

    private EditText edtUsername, edtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_ga);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        edtUsername = (EditText) super.findViewById(R.id.edt_ga_username);
        edtPassword = (EditText) super.findViewById(R.id.edt_ga_password);
        ((Button) super.findViewById(R.id.btn_login)).setOnClickListener(new LoginClickListener());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both keys are written by this screen or by LoginActivity's officer branch after a
        // successful login, and each defaults to an empty string.
        edtUsername.setText(SPUtil.get(this, "gauser.username", ""));
        edtPassword.setText(SPUtil.get(this, "gauser.password", ""));

    }

    private void doLogin(final String username, final String password) {
        // The request has the same shape as the officer branch in LoginActivity: loginType 2,
        // user.username and user.password.
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("loginType", "2");
        param.put("user.username", username);
        param.put("user.password", password);
        Http.post("http://203.0.113.10:6060/AHPLSuper/orgsec/loginMobile.action", param,
                new AbastractOnResponse() {
                    @Override
                    public void onResponse(String result) {
                        // A null or empty body counts as a failed login.
                        if (result == null || "".equals(result)) {
                            Toast.makeText(LoginGAActivity.this, "登录失败，请确认您的身份证号码和姓名是否正确", Toast.LENGTH_LONG).show();
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(result);
                            // A missing "success" key throws JSONException and ends in the generic
                            // failure toast.
                            if (json.getBoolean("success")) {
                                //写入
                                Map<String, Object> data = new HashMap<String, Object>();
                                data.put("gauser.username", username);
                                data.put("gauser.password", password);
                                data.put("login.type","2");
                                // The credentials are saved before toGAMain so that the next
                                // onResume of either login screen can prefill them.
                                SPUtil.putAll(LoginGAActivity.this, data);
                                //去首页
                                toGAMain();
                            } else {
                                // A missing msg makes getString throw, and the catch then shows
                                // the generic toast instead.
                                Toast.makeText(LoginGAActivity.this, json.getString("msg"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(LoginGAActivity.this, "登录失败，请确认您的身份证号码和姓名是否正确", Toast.LENGTH_LONG).show();
                        }

                    }
                },this);
    }

    private void toGAMain() {
        Intent intent = new Intent();
        intent.setClass(LoginGAActivity.this, MainGAActivity.class);
        startActivity(intent);
        // Finishing drops the login screen from the back stack.
        finish();
    }

    private class LoginClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final String username = edtUsername.getText().toString();
            // The username is checked before the password, so only the first empty field is
            // reported.
            if (username==null || "".equals(username)){
                Toast.makeText(LoginGAActivity.this, "请录入您的用户名", Toast.LENGTH_SHORT).show();
                return;
            }
            final String password =edtPassword.getText().toString();
            if (password==null || "".equals(password)){
                Toast.makeText(LoginGAActivity.this, "请录入您的密码", Toast.LENGTH_SHORT).show();
                return;
            }
            doLogin(username,password);
        }
    }
}
