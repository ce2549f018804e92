/*
 * Collects one inspection record in a form of text, dictionary and image fields, pre-filled from a
 * map passed in the launching intent, and posts it to a server. onPostCreate binds the fields,
 * attaches listeners, fills the form and asks the server whether the unit has an open record. The
 * unit type chosen in dict_bjcdwlx decides three things: which field names carry the unit id and
 * name, which dictionary the content field uses, and whether the server lookup uses the "gs" or
 * "dxorqy" key. Choosing a unit opens BjcdwActivity, and its string-array result fills the form
 * and repeats that lookup. submit() needs at least two photos and a valid form before it posts.
 */
package com.meltavan.ahjbt.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.meltavan.ahjbt.MyApplication;
import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.base.cfg.Dic;
import com.meltavan.ahjbt.form.DictField;
import com.meltavan.ahjbt.form.FormActivity;
import com.meltavan.ahjbt.form.ImageField;
import com.meltavan.ahjbt.form.TextField;
import com.meltavan.ahjbt.http.Http;
import com.meltavan.ahjbt.http.OnResponse;
import com.meltavan.ahjbt.util.DateUtil;
import com.meltavan.ahjbt.util.SPUtil;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JdjcActivity extends FormActivity {

	int logouttype = 0;

	/**
	 * Replaced in onPostCreate by the intent's "map" extra. Its "supervise."-prefixed keys are
	 * passed to setFieldValues, so they must match the field names.
	 */
	Map<String, Object> supervise = new HashMap<String, Object>();

	// Storage Permissions
	private static final int REQUEST_EXTERNAL_STORAGE = 100;
	/**
	 * Both permissions are requested together, but only the write permission is checked before
	 * asking.
	 */
	private static final String[] PERMISSION_EXTERNAL_STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE };


	/**
	 * Looked up in onPostCreate, so none of these can be used before it runs. tf_sffc receives "1"
	 * or "0" from checZlzg, and tf_fcsjyid receives the record id the server returns.
	 */
	private TextField tf_sffc;
	private TextField tf_fcsjyid;
	private TextField tf_jcrq;
	private DictField dict_bjcdwlx;
	private TextField tf_bjcdwmc;
	private TextField tf_bjcdwdz;
	private TextField tf_ssdwmc;
	private TextField tf_bjcdwid;
	private TextField tf_ssdwid;
	private DictField dict_jczl;
	private DictField dict_jcnr;
	private TextField tf_czwt;
	private DictField dict_cllx;
	private TextField tf_zgts;
	private TextField tf_clyj;
	private TextField tf_jcry1;
	private TextField tf_jcry2;
	private TextField tf_jcry3;
	private TextField tf_bjcdwyj;
	private TextField tf_bjcdwfzr;
	private TextField tf_bjcdwdh;

	/**
	 * Disabled while a submit request is pending and re-enabled in both response callbacks.
	 */
	private Button btn_jdjc;

	/**
	 * submit() counts how many of these four are invalid to enforce the two-photo minimum.
	 */
	private ImageField if_jdjc_photo1;
	private ImageField if_jdjc_photo2;
	private ImageField if_jdjc_photo3;
	private ImageField if_jdjc_photo4;

	private TextView tv_ssdwmc;
	private TextView tv_zgts;

	/**
	 * Intent extra key that carries the selected unit type's fact value to BjcdwActivity.
	 */
	private static final String EXTRA_NAME_CORPTYPE = "corptype";

	/**
	 * Request code matched in onActivityResult to recognise the unit picker's result.
	 */
	private static final int REQUEST_CODE_BJCDW = 101; // 被检查单位

	/**
	 * The permission request is asynchronous; this method returns before the user answers.
	 */
	private void verifyStoragePermissions(Activity activity) {
		// Check if we have write permission
		int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(activity, PERMISSION_EXTERNAL_STORAGE, REQUEST_EXTERNAL_STORAGE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the layout is inflated here; all view lookups wait for onPostCreate.
		setContentView(R.layout.activity_jdjc);

	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		verifyStoragePermissions(this);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		// Precondition: the launching intent must carry a HashMap under "map". The cast, and every
		// later supervise.get, depend on it.
		supervise = (HashMap<String, Object>) bundle.get("map");

		// Each id must exist in activity_jdjc with the matching view class, or the cast fails.
		tf_sffc = (TextField) super.findViewById(R.id.tf_jdjc_sffc);
		tf_fcsjyid = (TextField) super.findViewById(R.id.tf_jdjc_fcsjyid);
		tf_jcrq = (TextField) super.findViewById(R.id.tf_jdjc_jcrq);
		dict_bjcdwlx = (DictField) super.findViewById(R.id.dict_jdjc_bjcdwlx);
		tf_bjcdwmc = (TextField) super.findViewById(R.id.tf_jdjc_bjcdwmc);
		tf_bjcdwdz = (TextField) super.findViewById(R.id.tf_jdjc_bjcdwdz);
		tf_ssdwmc = (TextField) super.findViewById(R.id.tf_jdjc_ssdwmc);
		tf_bjcdwid = (TextField) super.findViewById(R.id.tf_jdjc_bjcdwid);
		tf_ssdwid = (TextField) super.findViewById(R.id.tf_jdjc_ssdwid);
		dict_jczl = (DictField) super.findViewById(R.id.dict_jdjc_jczl);
		dict_jcnr = (DictField) super.findViewById(R.id.dict_jdjc_jcnr);
		tf_czwt = (TextField) super.findViewById(R.id.tf_jdjc_czwt);
		dict_cllx = (DictField) super.findViewById(R.id.dict_jdjc_cllx);
		tf_zgts = (TextField) super.findViewById(R.id.tf_jdjc_zgts);
		tf_clyj = (TextField) super.findViewById(R.id.tf_jdjc_clyj);
		tf_jcry1 = (TextField) super.findViewById(R.id.tf_jdjc_jcry1);
		tf_jcry2 = (TextField) super.findViewById(R.id.tf_jdjc_jcry2);
		tf_jcry3 = (TextField) super.findViewById(R.id.tf_jdjc_jcry3);
		tf_bjcdwyj = (TextField) super.findViewById(R.id.tf_jdjc_bjcdwyj);
		tf_bjcdwfzr = (TextField) super.findViewById(R.id.tf_jdjc_bjcdwfzr);
		tf_bjcdwdh = (TextField) super.findViewById(R.id.tf_jdjc_bjcdwdh);
		btn_jdjc = (Button) super.findViewById(R.id.btn_jdjc);

		if_jdjc_photo1 = (ImageField) super.findViewById(R.id.if_jdjc_photo1);
		if_jdjc_photo2 = (ImageField) super.findViewById(R.id.if_jdjc_photo2);
		if_jdjc_photo3 = (ImageField) super.findViewById(R.id.if_jdjc_photo3);
		if_jdjc_photo4 = (ImageField) super.findViewById(R.id.if_jdjc_photo4);

		tv_ssdwmc = (TextView) super.findViewById(R.id.tv_jdjc_ssdwmc);
		tv_zgts = (TextView) super.findViewById(R.id.tv_jdjc_zgts);

		// 检查日期:默认为当前日期
		tf_jcrq.setText(DateUtil.format(new Date(), "yyyy-MM-dd"));

		// Listeners are attached before setFieldValues runs below. Any text change it makes to
		// these fields therefore fires the watchers.
		dict_bjcdwlx.addTextChangedListener(new BjcdwlxTextWatcher());

		// 设置事件
		tf_bjcdwmc.setOnClickListener(new BjcdwmcOnclickListener());

		// Replaces the field's own click handling: it delegates to dict_jczl.onClick only once a
		// unit type fact value is non-null and non-empty.
		dict_jczl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dict_bjcdwlx.getFactValue() != null && (!"".equals(dict_bjcdwlx.getFactValue()))) {
					dict_jczl.onClick(dict_jczl);
				} else {
					Toast.makeText(JdjcActivity.this, "请先选择被检查单位类型", Toast.LENGTH_LONG).show();
				}

			}
		});

		dict_jczl.addTextChangedListener(new JczlTextWatcher());

		// Same guard as dict_jczl: the content picker stays closed until a unit type is chosen.
		dict_jcnr.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dict_bjcdwlx.getFactValue() != null && (!"".equals(dict_bjcdwlx.getFactValue()))) {
					dict_jcnr.onClick(dict_jcnr);
				} else {
					Toast.makeText(JdjcActivity.this, "请先选择被检查单位类型", Toast.LENGTH_LONG).show();
				}

			}
		});

		dict_cllx.addTextChangedListener(new CllxTextWatcher());

		// 获取用户登陆名称
		tf_jcry1.setText(SPUtil.get(this, "gauser.username", ""));
		

		btn_jdjc.setOnClickListener(new JdjcOnclickListener());

		// 用传入的数据填充表单
		
		String corptype = (String) supervise.get("supervise.corptype");
		
		// Adds the type's display name from dictionary PL_107 under a separate key, so
		// setFieldValues can show the name as well as the code.
		supervise.put("supervise.corptypestr",Dic.getName("PL_107",corptype));
		
		setFieldValues(supervise);

		// 加载是否存在整改、复查
		Map<String, Object> map = new HashMap<String, Object>();
		
		// The same six codes appear in onActivityResult and BjcdwlxTextWatcher; keep all three
		// lists in sync. For example, corptype "104" queries by supervise.corpid with stype "gs",
		// while "110" queries by supervise.dxorqyid with "dxorqy".
		if ("101".equals(corptype) || "102".equals(corptype) || "103".equals(corptype)
				|| "104".equals(corptype) || "105".equals(corptype) || "109".equals(corptype)) {
			map.put("corpid", supervise.get("supervise.corpid"));
			map.put("stype", "gs");
		} else {
			map.put("corpid", supervise.get("supervise.dxorqyid"));
			map.put("stype", "dxorqy");
		}

		checZlzg(map);
	}

	
	

	
	// 清除控件的内容
	public void clearValue(TextField textField) {
		// DictField arguments are accepted as well, so the helper serves every field type in the
		// form. It empties the stored values first, then the visible text.
		textField.setFieldValue(new HashMap<String, Object>());
		textField.setRawValue("");
	}

	private void toBjcdw() {
		Intent intent = new Intent();
		intent.setClass(JdjcActivity.this, BjcdwActivity.class);
		// Passes the current type code so the picker can list units of that type.
		intent.putExtra(EXTRA_NAME_CORPTYPE, dict_bjcdwlx.getFactValue());
		startActivityForResult(intent, REQUEST_CODE_BJCDW);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String[] bjcdw = null;
		// 查找是否存在 整改是否复查
		Map<String, Object> queryParam = new HashMap<String, Object>();

		switch (requestCode) {
		case REQUEST_CODE_BJCDW:
			// Only a confirmed pick changes the form; a cancelled picker leaves every field as it
			// was.
			if (resultCode == Activity.RESULT_OK) {
				// Clears everything that depended on the previous unit. tf_bjcdwmc and the type
				// are skipped because the name is overwritten below.
				clearValue(tf_sffc);
				clearValue(tf_fcsjyid);
				Map<String, Object> sjrqMap = new HashMap<String, Object>();
				sjrqMap.put("supervise.sdate", DateUtil.format(new Date(), "yyyy-MM-dd"));
				// The date is reset to today through the "supervise.sdate" key, the name tf_jcrq
				// reads its value from.
				tf_jcrq.setFieldValue(sjrqMap);
				clearValue(tf_bjcdwdz);
				clearValue(tf_ssdwmc);
				clearValue(tf_bjcdwid);
				clearValue(tf_ssdwid);
				clearValue(dict_jczl);
				clearValue(dict_jcnr);
				clearValue(tf_czwt);
				clearValue(dict_cllx);
				clearValue(tf_zgts);
				clearValue(tf_clyj);
				clearValue(tf_bjcdwyj);
				clearValue(tf_bjcdwfzr);
				clearValue(tf_bjcdwdh);

				// Indices read from the result are 0 (id), 1 (name), 3 (legal name) and 4
				// (address). The non-company branch also reads 9, so that branch needs at least
				// ten elements.
				bjcdw = data.getStringArrayExtra(BjcdwActivity.EXTRA_RESULT_BJCDW);

				if ("101".equals(dict_bjcdwlx.getFactValue()) || "102".equals(dict_bjcdwlx.getFactValue())
						|| "103".equals(dict_bjcdwlx.getFactValue()) || "104".equals(dict_bjcdwlx.getFactValue())
						|| "105".equals(dict_bjcdwlx.getFactValue()) || "109".equals(dict_bjcdwlx.getFactValue())) {
					Map<String, Object> corpidMap = new HashMap<String, Object>();
					corpidMap.put("supervise.corpid", bjcdw[0]);
					tf_bjcdwid.setFieldValue(corpidMap);

					Map<String, Object> corpnameMap = new HashMap<String, Object>();
					corpnameMap.put("supervise.corpname", bjcdw[1]);
					tf_bjcdwmc.setFieldValue(corpnameMap);

					queryParam.put("corpid", bjcdw[0]);
					queryParam.put("stype", "gs");
				} else {
					// For other unit types, elements 0 and 1 fill the parent-unit fields, and
					// element 9 becomes the checked unit's id. Element 1 is used as both names.
					// The keys match the names BjcdwlxTextWatcher gives these fields.
					Map<String, Object> corpidMap = new HashMap<String, Object>();
					corpidMap.put("supervise.corpid", bjcdw[0]);
					tf_ssdwid.setFieldValue(corpidMap);

					Map<String, Object> corpnameMap = new HashMap<String, Object>();
					corpnameMap.put("supervise.corpname", bjcdw[1]);
					tf_ssdwmc.setFieldValue(corpnameMap);

					Map<String, Object> dxorqyidMap = new HashMap<String, Object>();
					dxorqyidMap.put("supervise.dxorqyid", bjcdw[9]);
					tf_bjcdwid.setFieldValue(dxorqyidMap);

					Map<String, Object> dxorqynameMap = new HashMap<String, Object>();
					dxorqynameMap.put("supervise.dxorqyname", bjcdw[1]);
					tf_bjcdwmc.setFieldValue(dxorqynameMap);

					queryParam.put("corpid", bjcdw[9]);
					queryParam.put("stype", "dxorqy");

				}

				// These two fields are filled the same way in both branches. The rechecking lookup
				// then runs with the id and stype chosen above.
				Map<String, Object> legalnameMap = new HashMap<String, Object>();
				legalnameMap.put("supervise.legalname", bjcdw[3]);
				tf_bjcdwfzr.setFieldValue(legalnameMap);

				Map<String, Object> bjcdwdzMap = new HashMap<String, Object>();
				bjcdwdzMap.put("supervise.bjcdwdz", bjcdw[4]);
				tf_bjcdwdz.setFieldValue(bjcdwdzMap);

				// 返回企业或单位，查询是否存在整改周期
				checZlzg(queryParam);

			}
			break;

		}

	}

	public class BjcdwmcOnclickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Uses the type field's isValid() check, unlike the fact-value check in the jczl and
			// jcnr guards.
			if (dict_bjcdwlx.isValid()) {
				toBjcdw();
			} else {
				Toast.makeText(JdjcActivity.this, "请先选择被检查单位类型", Toast.LENGTH_LONG).show();
			}
		}

	}

	private class BjcdwlxTextWatcher implements TextWatcher {
		/**
		 * Holds the text from before the edit, so afterTextChanged can skip updates that leave the
		 * text the same.
		 */
		private String oldText;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			oldText = s.toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (!s.toString().equals(oldText)) {

				// Compares display names, not codes. Any type outside the six company codes
				// renames the id and name fields to the dxorqy keys and shows the parent-unit row.
				// Otherwise the parent-unit row is hidden and its names are blanked.
				if (!(Dic.getName("PL_107", "101").equals(s.toString()))
						&& !(Dic.getName("PL_107", "102").equals(s.toString()))
						&& !(Dic.getName("PL_107", "103").equals(s.toString()))
						&& !(Dic.getName("PL_107", "104").equals(s.toString()))
						&& !(Dic.getName("PL_107", "105").equals(s.toString()))
						&& !(Dic.getName("PL_107", "109").equals(s.toString()))) {
					tf_bjcdwmc.setName("supervise.dxorqyname");
					tf_bjcdwid.setName("supervise.dxorqyid");
					tf_ssdwmc.setHidden(false);
					tv_ssdwmc.setVisibility(TextView.VISIBLE);
					tf_ssdwmc.setName("supervise.corpname");
					tf_ssdwid.setName("supervise.corpid");
				} else {
					tf_bjcdwmc.setName("supervise.corpname");
					tf_bjcdwid.setName("supervise.corpid");
					tf_ssdwmc.setHidden(true);
					tv_ssdwmc.setVisibility(TextView.GONE);
					tf_ssdwmc.setName("");
					tf_ssdwid.setName("");
				}

				// 清空被检查单位
				clearValue(tf_sffc);
				clearValue(tf_fcsjyid);
				Map<String, Object> sjrqMap = new HashMap<String, Object>();
				sjrqMap.put("supervise.sdate", DateUtil.format(new Date(), "yyyy-MM-dd"));
				tf_jcrq.setFieldValue(sjrqMap);
				clearValue(tf_bjcdwmc);
				clearValue(tf_bjcdwdz);
				clearValue(tf_ssdwmc);
				clearValue(tf_bjcdwid);
				clearValue(tf_ssdwid);
				clearValue(dict_jczl);

				// 按单位类型切换检查内容字典
				if ((Dic.getName("PL_107", "101").equals(s.toString()))
						|| (Dic.getName("PL_107", "104").equals(s.toString()))
						|| (Dic.getName("PL_107", "105").equals(s.toString()))
						|| (Dic.getName("PL_107", "111").equals(s.toString()))) {

					dict_jcnr.setCode("PL_104");
				} else if ((Dic.getName("PL_107", "103").equals(s.toString()))
						|| (Dic.getName("PL_107", "109").equals(s.toString()))
						|| (Dic.getName("PL_107", "110").equals(s.toString()))
						|| (Dic.getName("PL_107", "112").equals(s.toString()))) {

					dict_jcnr.setCode("PL_105");
				} else if ((Dic.getName("PL_107", "102").equals(s.toString()))) {

					dict_jcnr.setCode("PL_106");
				}
				clearValue(tf_czwt);
				clearValue(dict_cllx);
				clearValue(tf_zgts);
				clearValue(tf_clyj);
				clearValue(tf_bjcdwyj);
				clearValue(tf_bjcdwfzr);
				clearValue(tf_bjcdwdh);

			}
		}
	}

	private class JczlTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// When the kind's name matches PL_103 code "1", the content field is locked and set to
			// every entry of its current dictionary. The codes and names are each joined with "、".
			// For example, entries coded x and y give the fact value "x、y".
			if (s.toString().equals(Dic.getName("PL_103", "1"))) {
				dict_jcnr.setEnabled(false);

				// Reads the dictionary chosen by BjcdwlxTextWatcher, so the type must be set
				// before the kind.
				List<Map<String, String>> fillData = Dic.getAll(dict_jcnr.getCode());
				// 检查内容全部选择
				StringBuilder dicCode = new StringBuilder();
				StringBuilder dicValue = new StringBuilder();

				for (Map<String, String> map : fillData) {
					dicCode.append(map.get("dic_code")).append("、");
					dicValue.append(map.get("dic_name")).append("、");

				}

				// Removes the separator appended after the last entry.
				dict_jcnr.setFactValue(dicCode.substring(0, dicCode.length() - "、".length()));
				dict_jcnr.setRawValue(dicValue.subSequence(0, dicValue.length() - "、".length()));

			} else {
				dict_jcnr.setEnabled(true);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}

	private class CllxTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Only this handling type makes the day count visible and required. Every other value
			// hides it, makes it optional and empties it, so a stale number is not kept.
			if (s.toString().equals(Dic.getName("PL_037", "101"))) {// 需填写整改天数
				tf_zgts.setHidden(false);
				tf_zgts.setAllowEmpty(false);
				tv_zgts.setVisibility(TextView.VISIBLE);

			} else {
				tf_zgts.setHidden(true);
				tf_zgts.setAllowEmpty(true);
				tf_zgts.setRawValue("");
				tv_zgts.setVisibility(TextView.GONE);
			}

		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	}

	public class JdjcOnclickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// Submits under the key "url.jdjc.add" through the overridden submit() below.
			JdjcActivity.this.submit("url.jdjc.add");

		}
	}

	private void checZlzg(Map<String, Object> queryParam) {

		// Asks the server whether the given unit has an open record. The answer's "msg" holds that
		// record's id, and an empty msg means there is none.
		Http.post("http://203.0.113.10:6060/AHPLSuper/supervise/checZlzg.action", queryParam, new OnResponse() {

			@Override
			public void onResponse(String result) {
				JSONObject rst;
				try {
					rst = new JSONObject(result);
					// Declared final so the dialog's click handler can capture it.
					final String fcsjyid = rst.getString("msg");

					if (fcsjyid != null && !"".equals(fcsjyid)) {

						AlertDialog.Builder builder = new AlertDialog.Builder(JdjcActivity.this);
						builder.setMessage("该单位存在责令限期整改且未复查的保安监督检查记录，本次检查是否为复查？？");
						builder.setTitle("是否复查");
						builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// Confirming marks the inspection as a recheck and links it to the
								// returned record id.
								tf_sffc.setRawValue("1");
								tf_fcsjyid.setRawValue(fcsjyid);

								dialog.dismiss();
							}
						});

						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								tf_sffc.setRawValue("0");
								dialog.dismiss();
							}
						});
						builder.create().show();

					} else {
						// With no open record, the check is marked as not a recheck straight away,
						// without a dialog.
						tf_sffc.setRawValue("0");
					}

				} catch (JSONException e) {

				}

			}

			@Override
			public void onFailure(IOException e) {
			}

		}, JdjcActivity.this);

	}

	@Override
	protected void submit(String btnUrl) {
		// The parent submit runs first, before any of the photo and validity checks below.
		super.submit(btnUrl);

		// The photos are made required only for a moment, so that isValid() reports each empty
		// one.
		if_jdjc_photo1.setAllowEmpty(false);
		if_jdjc_photo2.setAllowEmpty(false);
		if_jdjc_photo3.setAllowEmpty(false);
		if_jdjc_photo4.setAllowEmpty(false);

		int cl = 0;
		if (!if_jdjc_photo1.isValid()) {
			cl++;
		}
		if (!if_jdjc_photo2.isValid()) {
			cl++;
		}
		if (!if_jdjc_photo3.isValid()) {
			cl++;
		}
		if (!if_jdjc_photo4.isValid()) {
			cl++;
		}

		// cl counts missing photos. One uploaded photo gives cl=3, which stops the submit; two
		// photos give cl=2, which lets it continue.
		if (cl > 2) {
			Toast.makeText(MyApplication.getInstance(), "请至少上传两张照片！", Toast.LENGTH_LONG).show();

			// The required flag is restored in both branches, so the form-wide isValid() below
			// does not demand all four photos.
			if_jdjc_photo1.setAllowEmpty(true);
			if_jdjc_photo2.setAllowEmpty(true);
			if_jdjc_photo3.setAllowEmpty(true);
			if_jdjc_photo4.setAllowEmpty(true);

			return;
		} else {
			if_jdjc_photo1.setAllowEmpty(true);
			if_jdjc_photo2.setAllowEmpty(true);
			if_jdjc_photo3.setAllowEmpty(true);
			if_jdjc_photo4.setAllowEmpty(true);
		}

		// Validates the whole form, including the day count when CllxTextWatcher has made it
		// required.
		if (!isValid()) {
			return;
		}

		// Blocks repeat taps until one of the callbacks re-enables the button.
		btn_jdjc.setEnabled(false);
		String url = "http://203.0.113.10:6060/AHPLSuper/supervise/addSuperviseFromMobile.action";

		// The request body is built from getFieldValues(), so it uses the current field names set
		// by BjcdwlxTextWatcher.
		Http.request(url, getFieldValues(), new OnResponse() {

			@Override
			public void onResponse(String result) {
				btn_jdjc.setEnabled(true);

				try {
					JSONObject jobj_result = new JSONObject(result);

					// On success the activity finishes, shows the server's message, then clears
					// every field and clicks each photo field.
					if (jobj_result.getBoolean("success")) {
						JdjcActivity.super.finish();

						Toast.makeText(MyApplication.getInstance(), jobj_result.getString("msg"), Toast.LENGTH_LONG)
								.show();

						clearValue(tf_sffc);
						clearValue(tf_fcsjyid);
						clearValue(tf_jcrq);
						clearValue(dict_bjcdwlx);
						clearValue(tf_bjcdwmc);
						clearValue(tf_bjcdwdz);
						clearValue(tf_ssdwmc);
						clearValue(tf_bjcdwid);
						clearValue(tf_ssdwid);
						clearValue(dict_jczl);
						clearValue(dict_jcnr);
						clearValue(tf_czwt);
						clearValue(dict_cllx);
						clearValue(tf_zgts);
						clearValue(tf_clyj);
						clearValue(tf_bjcdwyj);
						clearValue(tf_bjcdwfzr);
						clearValue(tf_bjcdwdh);

						// 触发各照片控件的点击事件
						if_jdjc_photo1.callOnClick();
						if_jdjc_photo2.callOnClick();
						if_jdjc_photo3.callOnClick();
						if_jdjc_photo4.callOnClick();

					} else {
						// On a server-reported failure the form keeps its values, so the user can
						// correct them and submit again.
						Toast.makeText(MyApplication.getInstance(), jobj_result.getString("msg"), Toast.LENGTH_LONG)
								.show();
					}
				} catch (JSONException e) {
				}
			}

			@Override
			public void onFailure(IOException e) {
				// A network failure only re-enables the button; no message is shown.
				btn_jdjc.setEnabled(true);
			}

		}, this);

	}
}
