/*
 * Report form screen that binds its fields and wires one submit button. Pressing it validates the
 * form, adds the reporter's stored name, ID card and phone plus a fixed type and the district, and
 * sends everything with Http.request. The button stays disabled while the request is in flight. A
 * success shows the server's message, clicks each of the three photo fields and closes the screen,
 * while a rejection only shows the message.
 */
package com.meltavan.ahjbt.activity;

import android.os.Bundle;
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
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ZqbgActivity extends FormActivity {
	private static final int REQUEST_EXTERNAL_STORAGE = 100;
	private TextField tf_qtjb_jbnr;
	private ImageField if_qtjb_photo1;
	private ImageField if_qtjb_photo2;
	private ImageField if_qtjb_photo3;

	private Button btn_qtjb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zqbg);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs before the fields are looked up; both this method and the district field used in
		// submit come from FormActivity.
		super.checkAndGetLocation();
		tf_qtjb_jbnr = (TextField) super.findViewById(R.id.tf_qtjb_jbnr);
		if_qtjb_photo1 = (ImageField) super.findViewById(R.id.if_qtjb_photo1);
		if_qtjb_photo2 = (ImageField) super.findViewById(R.id.if_qtjb_photo2);
		if_qtjb_photo3 = (ImageField) super.findViewById(R.id.if_qtjb_photo3);
		btn_qtjb = (Button) super.findViewById(R.id.btn_qtjb);

		btn_qtjb.setOnClickListener(new QtjbOnclickListener());
	}

	protected void submit() {
		if (isValid()) {

			{
				// Disabled before sending so repeated taps cannot post duplicate reports; both
				// callbacks enable it again.
				btn_qtjb.setEnabled(false);
				Map<String, Object> params = getFieldValues();
				params.put("shqkbg.reportname", SPUtil.get(this, "user.name", ""));
				params.put("shqkbg.idcard", SPUtil.get(this, "user.idcard", ""));
				params.put("shqkbg.linktype", SPUtil.get(this, "user.phone", ""));
				// qblx is sent as the integer 9 for every report from this screen.
				params.put("shqkbg.qblx", 9);
				params.put("shqkbg.areaname", district);
				String api = "http://203.0.113.10:6060/AHPLSuper/jhyj/addShqkbg.action";
				Http.request(api, params, new OnResponse() {
					@Override
					public void onResponse(String responseStr) {
						btn_qtjb.setEnabled(true);
						// A body that is not JSON or lacks success is swallowed here, leaving the
						// button enabled and the screen open with no message.
						try {
							JSONObject jsonObject = new JSONObject(responseStr);
							if (jsonObject.getBoolean("success")) {
								Toast.makeText(MyApplication.getInstance(), jsonObject.getString("msg"), Toast.LENGTH_LONG)
										.show();
								if_qtjb_photo1.callOnClick();
								if_qtjb_photo2.callOnClick();
								if_qtjb_photo3.callOnClick();
								finish();
							} else {
								Toast.makeText(MyApplication.getInstance(), jsonObject.getString("msg"), Toast.LENGTH_LONG)
										.show();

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
	}

	/**
	 * Click handler of the submit button; it only delegates to submit.
	 */
	public class QtjbOnclickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			submit();
		}

	}
}
