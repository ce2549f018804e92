/*
 * Opens a web page in the browser and closes itself once it is no longer visible.
 */
package com.meltavan.ahjbt.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.meltavan.ahjbt.R;

public class BsdtActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_bsdt);
        //在浏览器中打开网上办事大厅页面
        Uri uri = Uri.parse("https://service.example/wjewt/h5/share.do");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);

    }

    protected void onResume() {
        super.onResume();
        //在浏览器中打开网上办事大厅页面
        Uri uri = Uri.parse("https://service.example/wjewt/h5/share.do");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);

    }
    @Override
    protected void onStop(){
        super.onStop();
        // Finishing on stop means that switching to the browser ends this screen.
        finish();
    }
}
