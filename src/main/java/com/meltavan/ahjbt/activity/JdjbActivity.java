/*
 * Shows a report form with one text field and three image fields, and sends it to the server.
 * onPostCreate asks for storage permission, starts the location lookup in FormActivity, binds the
 * fields and wires the button to submit. submit runs FormActivity's own submit first and then
 * validates the fields. It adds the user's name, ID number and phone from SPUtil and the district
 * to the field values, then posts them. The button stays disabled until a response or a failure
 * arrives. On success the screen clears its fields and finishes; otherwise it shows the server's
 * message.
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
 * 举报页面
 */

public class JdjbActivity extends FormActivity{

	/**
	 * These stay null until onPostCreate binds them, so submit must not run before that.
	 */
	private TextField tf_jdjb_jbnr;
	private ImageField if_jdjb_photo1;
	private ImageField if_jdjb_photo2;
	private ImageField if_jdjb_photo3;
	private Button btn_jdjb;

	// Storage Permissions variables
	private static final int REQUEST_EXTERNAL_STORAGE = 100;
	/**
	 * Both permissions are requested together, but only the write permission is checked before
	 * asking.
	 */
	private static final String[] PERMISSION_EXTERNAL_STORAGE = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE};

	/**
	 * Checks if the app has permission to write to device storage
	 *
	 * If the app does not has permission then the user will be prompted to grant permissions
	 */
	private void verifyStoragePermissions(Activity activity) {
		// Check if we have write permission
		int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE );

		// requestPermissions returns at once and the user answers asynchronously, so the code
		// below continues whether or not access is granted.
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(
					activity,
					PERMISSION_EXTERNAL_STORAGE,
					REQUEST_EXTERNAL_STORAGE
			);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jdjb);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The order is permission prompt, then location lookup, then view binding; the views are
		// found in the layout set in onCreate.
		verifyStoragePermissions(this);
		super.checkAndGetLocation();
		tf_jdjb_jbnr = (TextField) super.findViewById(R.id.tf_jdjb_jbnr);
		if_jdjb_photo1 = (ImageField) super.findViewById(R.id.if_jdjb_photo1);
		if_jdjb_photo2 = (ImageField) super.findViewById(R.id.if_jdjb_photo2);
		if_jdjb_photo3 = (ImageField) super.findViewById(R.id.if_jdjb_photo3);
		btn_jdjb = (Button) super.findViewById(R.id.btn_jdjb);
		btn_jdjb.setOnClickListener(new JdjbOnclickListener());
	}

	public class JdjbOnclickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			submit("url.jdjb.add");
		}
	}

    /**
     * Resets both the structured value map and the raw text, so neither the validation nor
     * getFieldValues picks up the old entry.
     */
    public void clearValue(TextField textField){
        textField.setFieldValue(new HashMap<String, Object>());
        textField.setRawValue("");
    }

	/**
	 * 验证并提交数据
	 */
	@Override
	protected void submit(String url){
		// FormActivity's submit runs before validation, whatever isValid returns.
		super.submit(url);
		//验证字段的值
		if (isValid()) {
			// Disabling the button blocks repeat taps while the request is pending. Both
			// onResponse and onFailure turn it back on.
			btn_jdjb.setEnabled(false);
			Map<String, Object> param = getFieldValues();
			//其他参数
			param.put("jdjb.reportname",SPUtil.get(this,"user.name",""));
			param.put("jdjb.idcard",SPUtil.get(this,"user.idcard",""));
			param.put("jdjb.linktype",SPUtil.get(this,"user.phone",""));
			// district is a field inherited from FormActivity.
			param.put("jdjb.areaname",district);
			Http.request("http://203.0.113.10:6060/AHPLSuper/jhyj/addJdjb.action", param, new OnResponse() {
				@Override
				public void onResponse(String result) {
					btn_jdjb.setEnabled(true);
					try {
						JSONObject data = new JSONObject(result);
						// getBoolean throws JSONException when the key is missing. The empty catch
						// below then swallows it, so the user sees no message, though the button
						// is already enabled again.
						boolean success = data.getBoolean("success");
						if(success) {
							//提示信息
							Toast.makeText(MyApplication.getInstance(),
									data.getString("msg"),
									Toast.LENGTH_LONG).show();
							//清除字段值
							clearValue(tf_jdjb_jbnr);
							// Each image field's click handler is fired before finish, so the form
							// is reset in the same callback.
							if_jdjb_photo1.callOnClick();
							if_jdjb_photo2.callOnClick();
							if_jdjb_photo3.callOnClick();
							//结束当前页面
							JdjbActivity.super.finish();
						}else{
							Toast.makeText(MyApplication.getInstance(),
									data.getString("msg"),
									Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
					}
				}

				@Override
				public void onFailure(IOException e) {
					// An I/O failure only re-enables the button and shows no message.
					btn_jdjb.setEnabled(true);
				}
			},this);
		}
	}
	private void checkFinish() {
	}
}
