/*
 * Form for filing a report, with a text field and three image fields. When the views are ready it
 * asks for storage permission and starts the inherited location lookup. Submitting validates the
 * form and adds the reporter's name, ID card and phone from preferences plus the inherited
 * district. The button stays disabled until the server answers. On success it clears the fields
 * and closes the page.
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
 * 	非考监察员举报
 */
public class FkjbActivity extends FormActivity{
	private static final int REQUEST_EXTERNAL_STORAGE = 100;//SD卡写入请求码

	/**
	 * Both storage permissions are requested together, although only write access is checked.
	 */
	private static final String[] PERMISSION_EXTERNAL_STORAGE = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE
			                                        };
	//申请写入SD卡权限
	private void verifyStoragePermissions(Activity activity) {

		//检测是否有写的权限
		int permission = ActivityCompat.checkSelfPermission(activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A permission dialog appears only when write access has not been granted.
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// 没有写的权限，去申请写的权限，会弹出对话框
			ActivityCompat.requestPermissions(activity, PERMISSION_EXTERNAL_STORAGE,REQUEST_EXTERNAL_STORAGE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fkjb);//加载布局
	}

	private Button btn_fkjb;
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		//申请SD卡权限
		verifyStoragePermissions(this);
		//获取位置
		checkAndGetLocation();
		
		tf_fkjb_jbnr=(TextField) super.findViewById(R.id.tf_fkjb_jbnr);
		if_fkjb_photo1 = (ImageField) super.findViewById(R.id.if_fkjb_photo1);
		if_fkjb_photo2 = (ImageField) super.findViewById(R.id.if_fkjb_photo2);
		if_fkjb_photo3 = (ImageField) super.findViewById(R.id.if_fkjb_photo3);
		btn_fkjb=(Button) super.findViewById(R.id.btn_fkjb);
		btn_fkjb.setOnClickListener(new FkjbOnclickListener());
		
		
	}
	


	private TextField tf_fkjb_jbnr;//举报内容
	private ImageField if_fkjb_photo1;
	private ImageField if_fkjb_photo2;
	private ImageField if_fkjb_photo3;

	/*
	 * 清空指定文本框
	 */
	public void clearValue(TextField tf ){
		// Clears both the structured value map and the shown text, so neither one keeps old input.
		tf.setFieldValue(new HashMap<String, Object>());
		tf.setRawValue("");
	}

	@Override
	protected void submit(String url) {
		super.submit(url);
		if (isValid()) {
			// Disabled while the request runs so a second tap cannot send the report twice; it is
			// enabled again in both callbacks.
			btn_fkjb.setEnabled(false);
			Map<String,Object> values= getFieldValues();
			values.put("fkjb.reportname", SPUtil.get(this, "user.name", ""));
			values.put("fkjb.idcard", SPUtil.get(this, "user.idcard", ""));
			values.put("fkjb.linktype", SPUtil.get(this, "user.phone", ""));
			// Uses the district field inherited from FormActivity.
			values.put("fkjb.areaname", district);
			Http.request("http://203.0.113.10:6060/AHPLSuper/jhyj/addFkjb.action", values, new OnResponse() {
				@Override
				public void onResponse(String result) {
					btn_fkjb.setEnabled(true);
					JSONObject json = null;
					try {
						json = new JSONObject(result);
						if (json.getBoolean("success")) {
							Toast.makeText(MyApplication.getInstance(), json.getString("msg"), Toast.LENGTH_LONG)
									.show();
							clearValue(tf_fkjb_jbnr);
							// Triggers each image field's own click handler, once per photo slot.
							if_fkjb_photo1.callOnClick();
							if_fkjb_photo2.callOnClick();
							if_fkjb_photo3.callOnClick();
							finish();
						} else {
							Toast.makeText(MyApplication.getInstance(), json.getString("msg"), Toast.LENGTH_LONG)
									.show();
						}
					} catch (JSONException e) {
					}
				}

				@Override
				public void onFailure(IOException e) {
					btn_fkjb.setEnabled(true);
				}
			}, this);
		}
	}

	private void checkFinish(){
	}

	
	
	/**
	 * 提交按钮点击事件监听器
	 */
	public class FkjbOnclickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The submit override ignores this key for its own request and posts to a fixed
			// address.
			submit("url.fkjb.add");
		}
	}
}
