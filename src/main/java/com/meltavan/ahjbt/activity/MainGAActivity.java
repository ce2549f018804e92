/*
 * Main screen for police users; it holds a single HomeGAFragment in fl_main.
 */
package com.meltavan.ahjbt.activity;

import android.os.Bundle;

import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.base.BaseActivity;
import com.meltavan.ahjbt.base.HomeGAFragment;

/**
 * 公安用户主页面
 */
public class MainGAActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_ga);
        // Added only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fl_main, new HomeGAFragment()).commitNow();
        }
    }
}
