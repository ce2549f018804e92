/*
 * Form for reporting a suspicious lead with a description and two photos, built on FormActivity.
 * onCreate shows a notice that points users to another entry. onPostCreate asks for storage
 * permission if write access is missing, binds the fields and routes the button to submit. submit
 * requires both photos and a valid form, adds the reporter's name, identity card number and phone
 * from local storage, and posts the values. The button stays disabled until a reply or failure
 * arrives, and a successful reply clears the form and closes the screen.
 */
package com.meltavan.ahjbt.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.meltavan.ahjbt.MyApplication;
import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.form.FormActivity;
import com.meltavan.ahjbt.form.ImageField;
import com.meltavan.ahjbt.form.TextField;
import com.meltavan.ahjbt.http.Http;
import com.meltavan.ahjbt.http.OnResponse;
import com.meltavan.ahjbt.util.SPUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 可疑线索上传界面
 */
public class GswfjbActivity extends FormActivity {
    private TextField tf_gswfjb_wfssms; // 违法嫌疑描述
    private ImageField if_gswfjb_photo1; // 图片上传组件
    private ImageField if_gswfjb_photo2; // 图片上传组件
    private Button btn_gswfjb; // 提交按钮

    // 动态权限申请
    private static final int REQUEST_EXTERNAL_STORAGE = 100;
    /**
     * Both storage permissions are requested together, although only write access is checked
     * before asking.
     */
    private static final String[] PERMISSION_EXTERNAL_STORAGE = { //申请的权限
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE };

    // 申请权限方法
    private void verifyStoragePermissions(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Asks only when write access is missing; the form is bound and usable without waiting for
        // the user's answer.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSION_EXTERNAL_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gswfjb); //引入页面

        // 写一个Toast，告诉用户这个模块尚未对接
        Toast.makeText( this, "该模块尚未对接，请到【首页-江淮义警】进行登记！", Toast.LENGTH_LONG ).show();
        }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        verifyStoragePermissions(this); // 调用申请权限方法

        // 控件实例化
        this.tf_gswfjb_wfssms = (TextField)super.findViewById(R.id.tf_gswfjb_wfssms); // 违法嫌疑描述
        this.if_gswfjb_photo1 = (ImageField)super.findViewById(R.id.if_gswfjb_photo1); // 图片上传标题组件
        this.if_gswfjb_photo2 = (ImageField)super.findViewById(R.id.if_gswfjb_photo2); // 图片上传标题组件
        this.btn_gswfjb = (Button)super.findViewById(R.id.btn_gswfjb); // 提交按钮
        this.btn_gswfjb.setOnClickListener(new GswfjbOnclickListener());

    }

    /**
     * 清空输入的数据的方法
     */
    public void clearValue(TextField textField) {
        // Empties both the structured value map and the raw text of the text field.
        textField.setFieldValue(new HashMap());
        textField.setRawValue("");
    }

    private void checkFinish() {}

    /**
     * 检查用户是否完成必填项，如果没有完成，则给出提示信息相应图片是为空
     * 如果所有的内容都填写完整请求服务器接口
     */
    @Override
    protected void submit(String url) {
        // FormActivity's submit always runs first, whatever the checks below decide.
        super.submit(url);

        // Both photos must be valid; one missing photo stops submission with a toast before the
        // other fields are checked.
        if(!(this.if_gswfjb_photo1.isValid()&& this.if_gswfjb_photo2.isValid())) {
            Toast.makeText(MyApplication.getInstance(), "请上传两张举报图片", Toast.LENGTH_LONG).show();
            return;
        }

        // A form that fails validation returns here without a request.
        if(!this.isValid()){
            return;
        }
//不能连续提交
        this.btn_gswfjb.setEnabled(false);

        // The three reporter entries are added to the same map that getFieldValues returns.
        Map<String, Object> postParams = this.getFieldValues();
        postParams.put("gswfjb.reportname",SPUtil.get(GswfjbActivity.this,"user.name","")); // 提交人姓名
        postParams.put("gswfjb.idcard",SPUtil.get(GswfjbActivity.this,"user.idcard","")); // 提交人身份证号
        postParams.put("gswfjb.linktype",SPUtil.get(GswfjbActivity.this,"user.phone","")); // 提交人手机号
        String urlStr = "http://203.0.113.1:6060/AHPLSuper/jhyj/addGswfjb.action";

        // The button is disabled just before this request, and both callbacks enable it again, so
        // a second tap cannot send a duplicate report while one is in flight.
        Http.request(urlStr, postParams, new OnResponse() {
            @Override
            public void onResponse(String body) {
//恢复可以提交
                GswfjbActivity.this.btn_gswfjb.setEnabled(true);

//解析返回结果返回结果，弹出Toast提示
                try {
                    // If the body does not parse or lacks "success", the reply is dropped without
                    // a message; the button has already been enabled again above.
                    JSONObject result = new JSONObject(body);
                    if(result.getBoolean("success")){
                        Toast.makeText(MyApplication.getInstance(), result.getString("msg"), Toast.LENGTH_LONG).show();

//清空所有填写项
                        clearValue(GswfjbActivity.this.tf_gswfjb_wfssms); //执行清空操作
                        GswfjbActivity.this.if_gswfjb_photo1.callOnClick(); // 执行清空操作
                        GswfjbActivity.this.if_gswfjb_photo2.callOnClick(); // 执行清空操作
//完成上传后关闭当前页面
                        finish();
                    }else{
                        Toast.makeText(MyApplication.getInstance(), result.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(IOException e) {
//恢复可以提交
                GswfjbActivity.this.btn_gswfjb.setEnabled(true);
            }
        }, this);
    }

    /**
     * 可疑线索上传按钮的点击事件
     */
    public class GswfjbOnclickListener implements View.OnClickListener {
        public void onClick(View view) {
            // Each tap runs the full check-and-submit sequence.
            submit("url.gswfjb.add"); // 调用提交方法
        }
    }
}
