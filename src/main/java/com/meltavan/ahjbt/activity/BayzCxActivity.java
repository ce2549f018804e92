/*
 * Lookup screen: the user types an ID card number and taps query. IdCardUtil checks the number,
 * and only a number that passes is appended to a certificate page URL, which loads in the WebView
 * below.
 */
package com.meltavan.ahjbt.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.util.IdCardUtil;

/**
 * 保安员证查询：按身份证号显示保安员证
 */
public class BayzCxActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bayzcx);
        setTitle("保安员证查询");
        final EditText edtIdcard = (EditText) findViewById(R.id.edt_idcard);
        final WebView wvContent = (WebView) findViewById(R.id.wv_content);
        findViewById(R.id.btn_query).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so leading or trailing spaces typed by the user neither fail the check
                // nor reach the URL.
                String idcard = edtIdcard.getText().toString().trim();
                if (!IdCardUtil.isValid(idcard)) {
                    Toast.makeText(BayzCxActivity.this, "请输入正确的身份证号码", Toast.LENGTH_LONG).show();
                    // On invalid input only a toast is shown, and the page already in the WebView
                    // stays.
                    return;
                }
                // Each valid query replaces the page shown by the previous one; the number is
                // appended as typed, with no encoding.
                wvContent.loadUrl("http://203.0.113.10:6060/AHPLSuper/app/showCert.action?secper.idcard=" + idcard);
            }
        });
    }
}
