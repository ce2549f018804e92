package com.meltavan.ahjbt.base;

import android.support.v7.app.AppCompatActivity;

/**
 *  @功    能：基础Activity的基类
 *
 */
public class BaseActivity extends AppCompatActivity {
}
