/*
 * Exam registration form. On creation it asks the server whether the stored ID card may register,
 * and any code other than 1 sends the user to ZydjbkActivity. The organisation field opens
 * OrgActivity and keeps the returned code and name. Submitting validates the form, checks the ID
 * card again, and only on code 1 posts the form together with values taken from preferences and
 * from the ID card.
 */
package com.meltavan.ahjbt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.meltavan.ahjbt.MyApplication;
import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.form.FormActivity;
import com.meltavan.ahjbt.http.Http;
import com.meltavan.ahjbt.http.OnResponse;
import com.meltavan.ahjbt.util.IdCardUtil;
import com.meltavan.ahjbt.util.SPUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExamActivity extends FormActivity {

	/**
	 * Tells onActivityResult that the returning result comes from OrgActivity.
	 */
	private static final int REQUEST_CODE_ORG = 444;// 选择单位或村委会请求码

	private EditText edtOrgname;
	/**
	 * Organisation code sent as secper.accorgcode; it starts from the saved preference and is
	 * replaced by the result of OrgActivity.
	 */
	private String orgcode;

	// 单位层级
	private static final String EXTRA_NAME_ORGLEVEL = "orglevel";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkSfbm();
		setContentView(R.layout.activity_exam);
	}

	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		edtOrgname = (EditText) super.findViewById(R.id.edt_orgname);
		edtOrgname.setText(SPUtil.get(this, "org.name", ""));
		orgcode = SPUtil.get(this, "org.code", "");
		edtOrgname.setOnClickListener(new View.OnClickListener() {// 编辑框点击
			@Override
			public void onClick(View view) {
				toOrg(5L);
			}
		});
		((Button) super.findViewById(R.id.btn_bmks)).setOnClickListener(new SubmitOnclickListener());// 提交
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_ORG:
			if (resultCode == RESULT_OK) {// 单位选择返回
				// OrgActivity returns the code at index 0 and the display name at index 1.
				String[] result = data.getStringArrayExtra(OrgActivity.EXTRA_RESULT_ORG);
				edtOrgname.setText(result[1]);
				orgcode = result[0];
			}
			break;
		}
	}

	/**
	 * 跳转到单位选择页，
	 * 
	 * @param orglevel
	 *            单位层级
	 */
	private void toOrg(Long orglevel) {
		Intent intent = new Intent();
		intent.setClass(this, OrgActivity.class);
		intent.putExtra(EXTRA_NAME_ORGLEVEL, 5L);
		startActivityForResult(intent, REQUEST_CODE_ORG);
	}

	/**
	 * 提交按钮点击事件监听器
	 */
	public class SubmitOnclickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			checkbm();
		}
	}

	/**
	 * Form validation runs first; the server check runs only when the form is valid, so invalid
	 * input never reaches the network.
	 */
	public void checkbm() {
		if (!isValid()) {
			Toast.makeText(this, R.string.message_valid_error, Toast.LENGTH_LONG).show();
			return;
        }
		 else {
			 Map<String, Object> params = new HashMap<>();
			   params.put("secper.idcard",  SPUtil.get(this, "user.idcard", ""));
			   Http.post("http://203.0.113.10:6060/AHPLSuper/plperson/validateIdcard.action", params, new OnResponse() {
		
		          @Override
		          public void onResponse(String response) {
		              JSONObject json = null;
		              try {
		                    json = new JSONObject(response);
		      	            String result = json.getString("msg");
	 	                    // The server message has the form code,text; the part before the first
	 	                    // comma is the code and the part after it is the text shown to the
	 	                    // user.
	 	                    result=result.split(",")[0];
		                   String msg =json.getString("msg");
		                    String re=msg.split(",")[1];
		                  if (result.equals("1")) {
		            	      submit();
		            	  }else {
		            		  String strinfo="";
		            	    	// Code -1 shows the server's own text, and codes -2, -3 and -4 all
		            	    	// report a repeated registration.
		            	    	if(result.equals("-1")){
		            				 strinfo=re;
		            			 }else if(result.equals("-4")){
		            				 strinfo="已报过名，不能重复报名！";
		            			 }else if(result.equals("-2")){
		            				 strinfo="已报过名，不能重复报名！";
		            			 }else if(result.equals("-3")){
		            				 strinfo="已报过名，不能重复报名！";
		            			 }
		            	    	Toast.makeText(MyApplication.getInstance(), strinfo, Toast.LENGTH_LONG).show();
		            	  }
		                   
		              } catch (JSONException e) {
		                  e.printStackTrace();

		              }
		          }
		
		          @Override
		          public void onFailure(IOException e) {
		              Toast.makeText(MyApplication.getInstance(), e.getMessage(), Toast.LENGTH_LONG).show();
		          }
		      }, this);
		}
	}

	/**
	 * 提交表单
	 */
	protected void submit() {
		String idcard = SPUtil.get(this, "user.idcard", "");
		String name = SPUtil.get(this, "user.name", "");
		String bstr = IdCardUtil.getBirth(idcard);
		// Turns the eight-digit birth string into a dashed date, for example 19900102 into
		// 1990-01-02.
		String birth = bstr.substring(0, 4) + "-" + bstr.substring(4, 6) + "-" + bstr.substring(6);
		String sex = IdCardUtil.getSex(idcard);
		Map<String, Object> values = getFieldValues();
		values.put("secper.accorgcode", orgcode);
		values.put("secper.name", name);
		values.put("secper.idcard", idcard);
		values.put("secper.birth", birth);
		values.put("secper.tel", SPUtil.get(this, "user.phone", ""));
		// A sex of 女 is sent as 2 and every other value as 1.
		values.put("secper.gender", sex.equals("女") ? "2" : "1");
		Http.request("http://203.0.113.10:6060/AHPLSuper/app/baybm.action", values, new OnResponse() {
			@Override
			public void onResponse(String response) {
				JSONObject json = null;
				try {
					json = new JSONObject(response);
					if (json.getBoolean("success")) {
						Toast.makeText(MyApplication.getInstance(), json.getString("msg"), Toast.LENGTH_LONG).show();
						// On success the user is sent to ZydjbkActivity and this page is closed.
						toXz();
					} else {
						Toast.makeText(MyApplication.getInstance(), json.getString("msg"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Toast.makeText(MyApplication.getInstance(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(IOException e) {
				Toast.makeText(MyApplication.getInstance(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}, this);
	}

	/**
	 * Runs from onCreate, before the layout is set, so an ID card that is not allowed leaves the
	 * page as soon as the reply comes.
	 */
	public void checkSfbm() {
		Map<String, Object> params = new HashMap<>();
		params.put("secper.idcard", SPUtil.get(this, "user.idcard", ""));
		Http.post("http://203.0.113.10:6060/AHPLSuper/plperson/validateIdcard.action", params, new OnResponse() {

			@Override
			public void onResponse(String response) {
				JSONObject json = null;
				try {
					json = new JSONObject(response);
					String result = json.getString("msg");
					result = result.split(",")[0];
					toActive(result);
				} catch (JSONException e) {
					e.printStackTrace();

				}
			}

			@Override
			public void onFailure(IOException e) {
				Toast.makeText(MyApplication.getInstance(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}, this);
	}

	private void toActive(String result) {
		// Any code other than 1, including an error code, leaves the page.
		if (!result.equals("1")) {
			toXz();
		}
	}

	private void toXz() {
		Intent intent = new Intent();
		intent.setClass(this, ZydjbkActivity.class);
		startActivity(intent);
		super.finish();
	}

}
