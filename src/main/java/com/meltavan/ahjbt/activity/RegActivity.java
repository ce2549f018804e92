/*
 * Runs the registration form, prefilled from values saved by an earlier registration. The company
 * and police-station fields are filled by pickers: focusing the company field starts CorpActivity
 * and clicking the org field starts OrgActivity, and onActivityResult copies each pick into the
 * text fields and into corpid, corptype and orgcode. Those three fields carry the picked ids that
 * the text fields do not show. A text watcher clears the company id whenever the name is edited by
 * hand. The click listener validates the fields in order; doReg then posts them and, on success,
 * saves every value back under the same keys read at startup and closes the screen.
 */
package com.meltavan.ahjbt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.http.Http;
import com.meltavan.ahjbt.http.OnResponse;
import com.meltavan.ahjbt.util.IdCardUtil;
import com.meltavan.ahjbt.util.SPUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegActivity extends AppCompatActivity {
    private Button btnReg;
    private EditText edtName;
    private EditText edtIdcard;
    private EditText edtPhone;
    private EditText edtCorpname;
    private EditText edtOrgname;
    /**
     * -1 means no company has been picked; the text watcher resets it to -1 whenever the company
     * name changes.
     */
    private long corpid = -1;
    private String corptype;
    private String orgcode;
    /**
     * Both request codes tell onActivityResult which picker has returned.
     */
    private static final int REQUEST_CODE_ORG = 444;
    private static final int REQUEST_CODE_CORP = 333;
    private static final String EXTRA_NAME_ORGLEVEL = "orglevel";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);
        // The action bar can be null under a theme without one; the home arrow is handled in
        // onOptionsItemSelected.
        ActionBar actionBar = super.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        edtIdcard = (EditText) super.findViewById(R.id.edt_idcard);
        edtIdcard.setText(SPUtil.get(this, "user.idcard", ""));
        edtName = (EditText) super.findViewById(R.id.edt_name);
        edtName.setText(SPUtil.get(this, "user.name", ""));
        edtPhone = (EditText) super.findViewById(R.id.edt_phone);
        edtPhone.setText(SPUtil.get(this, "user.phone", ""));
        edtCorpname = (EditText) super.findViewById(R.id.edt_corpname);
        // The saved name is set before the text watcher is attached, so this prefill does not
        // reset the company id loaded below.
        edtCorpname.setText(SPUtil.get(this, "corp.name", ""));
        edtCorpname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The picker opens each time the field gains focus, not only the first time.
                if (hasFocus) {
                    toCorp();
                }
            }
        });
        // Clears the picked company id and type when the name text actually changes, so a name
        // typed by hand is never sent with the id of an earlier pick.
        edtCorpname.addTextChangedListener(new TextWatcher() {
            private String oldText;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The text is captured before each edit; afterTextChanged compares it with the new
                // text, so setting identical text keeps the id.
                oldText = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String s = editable.toString();
                if(!s.equals(oldText)) {
                    corpid = -1;
                    corptype = null;
                }
            }
        });
        // Restores the saved pick; with no saved registration corpid stays -1 and corptype is
        // empty.
        corpid = SPUtil.get(this, "corp.id", -1L);
        corptype = SPUtil.get(this, "corp.type", "");
        edtOrgname = (EditText) super.findViewById(R.id.edt_orgname);
        edtOrgname.setText(SPUtil.get(this, "org.name", ""));
        orgcode = SPUtil.get(this, "org.code", "");
        edtOrgname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Level 5 reaches OrgActivity as the orglevel extra that toOrg sets.
                toOrg(5L);
            }
        });
        btnReg = (Button) super.findViewById(R.id.btn_reg);
        btnReg.setOnClickListener(new RegClickListner());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            super.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The checks run in a fixed order and the first failure shows its message and stops, so only
     * one problem is reported per click.
     */
    private class RegClickListner implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String name = edtName.getText().toString();
            if(name == null || "".equals(name)) {
                Toast.makeText(RegActivity.this, "请录入您的姓名", Toast.LENGTH_SHORT).show();
                return;
            }
            String idcard = edtIdcard.getText().toString();
            // The empty check comes first, so IdCardUtil.isValid only sees non-empty input.
            if(idcard == null || "".equals(idcard) || !IdCardUtil.isValid(idcard)) {
                Toast.makeText(RegActivity.this, "请录入您的有效身份证号码", Toast.LENGTH_SHORT).show();
                return;
            }
            String phone = edtPhone.getText().toString();
            if(phone == null || "".equals(phone)) {
                Toast.makeText(RegActivity.this, "请录入您的手机号码", Toast.LENGTH_SHORT).show();
                return;
            }
            String corpname = edtCorpname.getText().toString();
            if(corpname == null || "".equals(corpname)) {
                Toast.makeText(RegActivity.this, "请选择您的服务处所", Toast.LENGTH_SHORT).show();
                return;
            }
            // Rejects names of three characters or fewer, e.g. "ABC" (3) fails while "ABCD" (4)
            // passes.
            if(corpname.length() <= 3) {
                Toast.makeText(RegActivity.this, "您录入的服务处所无效，请填写公司的全称",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            String orgname = edtOrgname.getText().toString();
            if(orgname == null || "".equals(orgname)) {
                Toast.makeText(RegActivity.this, "请选择您的所属派出所", Toast.LENGTH_SHORT).show();
                return;
            }
            doReg(idcard, name, phone, corpname, orgname);
        }
    }

    /**
     * Sends the picked corpid, corptype and orgcode rather than what the text fields show; if the
     * company name was typed by hand, corpid is -1 and corptype is null. The org name itself is
     * not sent, only saved locally.
     */
    private void doReg(final String idcard, final String name, final String phone, final String corpname, final String orgname) {
        btnReg.setEnabled(false);
        Map<String, Object> map = new HashMap<>();
        map.put("appreg.xm", name);
        map.put("appreg.idcard", idcard);
        map.put("appreg.sjhm", phone);
        map.put("appreg.corpid", corpid);
        map.put("appreg.corptype", corptype);
        map.put("appreg.corpname", corpname);
        map.put("appreg.orgcode", orgcode);
        String url = "http://203.0.113.10:6060/AHPLSuper/app/reg.action";
        Http.post(url, map, new OnResponse() {
            @Override
            public void onResponse(String response) {
                btnReg.setEnabled(true);
                // An empty body, unparsable JSON, or a failure reply without "msg" all fall
                // through to the generic failure message below.
                if (response != null && !"".equals(response)) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        boolean success = jo.getBoolean("success");
                        if (success) {
                            Map<String, Object> values = new HashMap<>();
                            values.put("user.idcard", idcard);
                            values.put("user.name", name);
                            values.put("user.phone", phone);
                            values.put("corp.id", corpid);
                            values.put("corp.type", corptype);
                            values.put("corp.name", corpname);
                            values.put("org.name", orgname);
                            values.put("org.code", orgcode);
                            // Saved under the keys read in onPostCreate, so the next visit is
                            // prefilled; QtjbActivity and TaskInfoActivity also read the user and
                            // corp keys.
                            SPUtil.putAll(RegActivity.this, values);
                            RegActivity.this.finish();
                            return;
                        } else if (jo.has("msg")){
                            String msg = jo.getString("msg");
                            Toast.makeText(RegActivity.this, msg, Toast.LENGTH_LONG).show();
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Toast.makeText(RegActivity.this, "注册失败了", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(IOException e) {
                // A network failure only enables the button again and shows no message.
                btnReg.setEnabled(true);
            }
        }, this);
    }

    private void toCorp() {
        Intent i = new Intent();
        i.setClass(this, CorpActivity.class);
        startActivityForResult(i, REQUEST_CODE_CORP);
    }

    private void toOrg(Long orgLevel) {
        Intent i = new Intent();
        i.setClass(this, OrgActivity.class);
        i.putExtra(EXTRA_NAME_ORGLEVEL, 5L);
        startActivityForResult(i, REQUEST_CODE_ORG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, and data is then assumed non-null; the corp array is read as
        // index 0 id, 1 type and 2 name.
        if(requestCode == REQUEST_CODE_CORP && resultCode == Activity.RESULT_OK) {
            String[] corp = data.getStringArrayExtra(CorpActivity.EXTRA_RESULT_CORP);
            // The text is set before corptype and corpid because setText fires the text watcher,
            // which would otherwise wipe the newly picked values.
            edtCorpname.setText(corp[2]);
            corptype = corp[1];
            // Throws NumberFormatException if the returned id is not a decimal number.
            corpid = Long.parseLong(corp[0]);
        }
        if(requestCode == REQUEST_CODE_ORG && resultCode == Activity.RESULT_OK) {
            String[] org = data.getStringArrayExtra(OrgActivity.EXTRA_RESULT_ORG);
            // The org array holds the code at index 0 and the display name at index 1.
            edtOrgname.setText(org[1]);
            orgcode = org[0];
        }

    }
}
