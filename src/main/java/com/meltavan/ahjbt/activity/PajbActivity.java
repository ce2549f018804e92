/*
 * Collects a report on the case passed in under the map extra, made of one text field and three
 * image fields, and posts it with the user's saved name, ID card number and phone. onPostCreate()
 * asks for storage permission, calls checkAndGetLocation(), binds the fields and wires the button
 * to submit(). submit() runs the base-class submit, stops if the form is not valid, then sends the
 * field values plus the extra keys. The button stays disabled while a request is out and is
 * enabled again in both callbacks.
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

public class PajbActivity extends FormActivity {

    private static final int REQUEST_EXTERNAL_STORAGE = 100;

    /**
     * Both storage permissions are requested together, while only the write permission is checked
     * before asking.
     */
    private static final String[] PERMISSION_EXTERNAL_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /*
    动态申请权限
     */

    private void verifyStoragePermissions(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Request code 100 tags the matching permission result callback.
            ActivityCompat.requestPermissions(activity, PERMISSION_EXTERNAL_STORAGE, REQUEST_EXTERNAL_STORAGE);

        }
    }
    private Button btn_pajb;

    private TextField                    tf_pajb_jbnr;
    private ImageField                   if_pajb_photo1;
    private ImageField                   if_pajb_photo2;
    private ImageField                   if_pajb_photo3;

    /**
     * Case data from the launching screen; its id is sent as pajb.objectid.
     */
    HashMap<String, Object> aj = new HashMap<String, Object>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pajb);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Replaces the default empty map with the one passed under the map extra; getExtras() is
        // read without a null check, so the screen expects that extra.
        aj = (HashMap) this.getIntent().getExtras().get("map");
        verifyStoragePermissions(this);
        checkAndGetLocation();

        tf_pajb_jbnr = (TextField)super.findViewById(R.id.tf_pajb_jbnr);

        if_pajb_photo1 = (ImageField) super.findViewById(R.id.if_pajb_photo1);
        if_pajb_photo2 = (ImageField) super.findViewById(R.id.if_pajb_photo2);
        if_pajb_photo3 = (ImageField) super.findViewById(R.id.if_pajb_photo3);
        btn_pajb = (Button) super.findViewById(R.id.btn_pajb);


        btn_pajb.setOnClickListener(new PajbOnclickListener());
    }
    public class PajbOnclickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            submit("url.pajb.add");
        }
    }
    /**
     * Empties both the structured value and the displayed text of the field.
     */
    public void clearValue(TextField tf){
        tf.setFieldValue(new HashMap<String, Object>());
        tf.setRawValue("");
    }

    @Override
    protected void submit(String urlKey) {
        // The base-class submit runs before the validity check; isValid() then decides whether
        // anything is posted.
        super.submit(urlKey);
        if(!isValid())
            return;

        // Disabled so a second tap cannot send another report while this one is out.
        btn_pajb.setEnabled(false);
        Map<String, Object> data = super.getFieldValues();

        data.put("pajb.reportname", SPUtil.get(this,"user.name",""));
        data.put("pajb.idcard", SPUtil.get(this, "user.idcard", ""));
        data.put("pajb.linktype", SPUtil.get(this, "user.phone", ""));
        data.put("pajb.objectid", aj.get("id"));  //案件id
        // district is inherited from FormActivity, not set in this class.
        data.put("pajb.areaname", district);       //辖区

        Http.request("http://203.0.113.10:6060/AHPLSuper/jhyj/addPajb.action", data, new OnResponse() {
            @Override
            public void onResponse(String response) {

                // Enabled before parsing, so even a reply that is not valid JSON, which shows no
                // message, leaves the form usable.
                btn_pajb.setEnabled(true);
                try {
                    JSONObject doc = new JSONObject(response);
                    // On success the text field is cleared, each image field is clicked through
                    // callOnClick(), and the screen closes; otherwise the server's msg is shown
                    // and the form is kept for another try.
                    if (doc.getBoolean("success")) {
                        Toast.makeText(MyApplication.getInstance(), doc.getString("msg"), Toast.LENGTH_LONG).show();
                        clearValue(tf_pajb_jbnr);
                        if_pajb_photo1.callOnClick();
                        if_pajb_photo2.callOnClick();
                        if_pajb_photo3.callOnClick();
                        finish();
                    } else {
                        Toast.makeText(MyApplication.getInstance(), doc.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(IOException e) {
                // A network error only re-enables the button; no message is shown.
                btn_pajb.setEnabled(true);
            }
        }, this);
    }

    private void checkFinish() {
    }
}
