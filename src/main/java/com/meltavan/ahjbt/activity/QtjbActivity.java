/*
 * Implements a report form with one text field and three image fields, whose validation and value
 * collection come from the parent FormActivity. After the layout is set, onPostCreate asks for
 * storage access, starts the parent's location lookup, binds the fields and wires the submit
 * button. On click, submit lets the parent validate, then merges the form values with the user
 * details saved at registration and the parent's district, and posts them. The server's JSON reply
 * drives the rest: on success it shows the message, resets the text field, clicks each image field
 * and closes the screen; otherwise it only shows the message.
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
 * 其他举报界面
 */
public class QtjbActivity extends FormActivity {
    /**
     * Bound in onPostCreate rather than onCreate, so they are null until that callback has run.
     */
    private TextField tf_qtjb_jbnr;
    private ImageField if_qtjb_photo1, if_qtjb_photo2, if_qtjb_photo3;
    private Button btn_qtjb;

    /**
     * Request code sent with the storage permission request so the result can be matched to it.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 100;
    private static final String[] PERMISSION_EXTERNAL_STORAGE =
            {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Checks only the write permission, but when it is missing asks for read and write together;
     * the request is asynchronous, so the method returns before the user answers.
     */
    private void verifyStoragePermissions(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSION_EXTERNAL_STORAGE,
                    REQUEST_EXTERNAL_STORAGE);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qtjb);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs before the view lookups; checkAndGetLocation is the parent's, and the district that
        // submit later sends is read from the parent.
        verifyStoragePermissions(this);
        super.checkAndGetLocation();
        tf_qtjb_jbnr = (TextField) super.findViewById(R.id.tf_qtjb_jbnr);
        if_qtjb_photo1 = (ImageField) super.findViewById(R.id.if_qtjb_photo1);
        if_qtjb_photo2 = (ImageField) super.findViewById(R.id.if_qtjb_photo2);
        if_qtjb_photo3 = (ImageField) super.findViewById(R.id.if_qtjb_photo3);
        btn_qtjb = (Button) super.findViewById(R.id.btn_qtjb);
        btn_qtjb.setOnClickListener(new QtjbOnclickListener());
    }

    public class QtjbOnclickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The key goes to the parent's submit.
            QtjbActivity.this.submit("url.qtjb.add");
        }
    }

    private void checkFinish() {

    }

    /**
     * Resets both the structured value map and the displayed text, so neither a stale value nor
     * stale text is left behind.
     */
    public void clearValue(TextField textField) {
        textField.setFieldValue(new HashMap<String, Object>());
        textField.setRawValue("");
    }

    @Override
    protected void submit(String cfgKey) {
        // The parent's submit must run first; isValid is read afterwards, and an invalid form
        // returns before the button is disabled.
        super.submit(cfgKey);
        if (!super.isValid()) {
            return;
        }

        // Disabled to block repeat submits while the request is in flight; both onResponse and
        // onFailure enable it again.
        btn_qtjb.setEnabled(false);
        Map<String, Object> mapParam = super.getFieldValues();
        // These keys are the ones RegActivity saves after a successful registration; before that,
        // each falls back to an empty string.
        mapParam.put("qtjb.reportname", SPUtil.get(QtjbActivity.this, "user.name", ""));
        mapParam.put("qtjb.idcard", SPUtil.get(QtjbActivity.this, "user.idcard", ""));
        mapParam.put("qtjb.linktype", SPUtil.get(QtjbActivity.this, "user.phone", ""));
        mapParam.put("qtjb.areaname", QtjbActivity.super.district);
        String url = "http://203.0.113.10:6060/AHPLSuper/jhyj/addQtjb.action";
        Http.request(url, mapParam, new OnResponse() {
            @Override
            public void onResponse(String body) {
                btn_qtjb.setEnabled(true);
                try {
                    JSONObject jo = new JSONObject(body);
                    if(jo.getBoolean("success")) {

                        Toast.makeText(MyApplication.getInstance(), jo.getString("msg"), Toast.LENGTH_LONG).show();
                        clearValue(tf_qtjb_jbnr);
                        // Each photo field receives a programmatic click after the text is reset
                        // and before finish closes the screen.
                        if_qtjb_photo1.callOnClick();
                        if_qtjb_photo2.callOnClick();
                        if_qtjb_photo3.callOnClick();
                        QtjbActivity.this.finish();

                    } else {
                        // A reply without a "msg" key throws JSONException here.
                        Toast.makeText(MyApplication.getInstance(), jo.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(IOException e) {
                btn_qtjb.setEnabled(true);
            }
        }, this);



    }
}
