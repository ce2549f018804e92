/*
 * Form for reporting on the record handed over by ZtryActivity. onPostCreate reads that record map
 * from the intent extras, asks for storage permission, binds the fields and wires the button.
 * submit validates the form and posts its values with the reporter's stored name, ID card and
 * phone, the record's id and the district. The button is disabled while the request runs. On
 * success the message is shown, the text field emptied, each photo field clicked and the screen
 * finished.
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

public class ZtjbActivity extends FormActivity {
	private static final int REQUEST_EXTERNAL_STORAGE = 100;
	private static final String[] PERMISSION_EXTERNAL_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

	private TextField tf_ztjb_jbnr;
	private ImageField if_ztjb_photo1;
	private ImageField if_ztjb_photo2;
	private ImageField if_ztjb_photo3;

	/**
	 * Empties the field by giving it a new empty value map and an empty raw text.
	 */
	public void clearValue(TextField tf) {
		tf.setFieldValue(new HashMap<>());
		tf.setRawValue("");
	}

	private Button btn_ztjb;

	HashMap<String, Object> ztry = new HashMap<String, Object>();

	/**
	 * Only WRITE_EXTERNAL_STORAGE is checked; if it is not granted, both storage permissions are
	 * requested with code 100, and setup goes on without waiting for the answer.
	 */
	private void verifyStoragePermissions(Activity activity) {
		int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, PERMISSION_EXTERNAL_STORAGE, REQUEST_EXTERNAL_STORAGE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ztjb);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Throws if the activity starts without extras; "map" is the Serializable map that
		// ZtryActivity puts there.
		ztry = (HashMap<String, Object>) getIntent().getExtras().get("map");

		verifyStoragePermissions(this);
		super.checkAndGetLocation();
		tf_ztjb_jbnr = (TextField) super.findViewById(R.id.tf_ztjb_jbnr);
		if_ztjb_photo1 = (ImageField) super.findViewById(R.id.if_ztjb_photo1);
		if_ztjb_photo2 = (ImageField) super.findViewById(R.id.if_ztjb_photo2);
		if_ztjb_photo3 = (ImageField) super.findViewById(R.id.if_ztjb_photo3);
		btn_ztjb = (Button) super.findViewById(R.id.btn_ztjb);
		btn_ztjb.setOnClickListener(new ZtjbOnclickListener());
	}

	@Override
	protected void submit(String btnId) {
		// The parent's submit runs first with the button key, before this class validates and
		// sends its own request.
		super.submit(btnId);

		if (isValid()) {
			btn_ztjb.setEnabled(false);
			Map<String, Object> params = getFieldValues();
			params.put("ztjb.reportname", SPUtil.get(this, "user.name", ""));
			params.put("ztjb.idcard", SPUtil.get(this, "user.idcard", ""));
			params.put("ztjb.linktype", SPUtil.get(this, "user.phone", ""));
			// If the record has no "id" key, get returns null and that null is what goes into the
			// request.
			params.put("ztjb.objectid",ztry.get("id"));
			params.put("ztjb.areaname", district);
			String api = "http://203.0.113.10:6060/AHPLSuper/jhyj/addZtjb.action";
			Http.request(api, params, new OnResponse() {
				@Override
				public void onResponse(String responseStr) {
					btn_ztjb.setEnabled(true);
					try {
						JSONObject jsonObject = new JSONObject(responseStr);
						if (jsonObject.getBoolean("success")) {
							Toast.makeText(MyApplication.getInstance(), jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
							clearValue(tf_ztjb_jbnr);
							if_ztjb_photo1.callOnClick();
							if_ztjb_photo2.callOnClick();
							if_ztjb_photo3.callOnClick();
							finish();
						} else {
							Toast.makeText(MyApplication.getInstance(), jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
					}
				}

				@Override
				public void onFailure(IOException e) {
					btn_ztjb.setEnabled(true);
				}

			}, this);

		}

	}

	private void checkFinish() {
	}

	public class ZtjbOnclickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// "url.ztjb.add" reaches only the parent submit; the request in submit uses its own
			// fixed address.
			submit("url.ztjb.add");
		}

	}
}
