/*
 * Application subclass that keeps a static handle to itself and loads configuration through Cfg
 * once at startup.
 */
package com.meltavan.ahjbt;

import android.app.Application;

import com.meltavan.ahjbt.base.cfg.Cfg;

/**
 * 应用入口：保存实例，启动时加载配置
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before loading, so getInstance returns this object during and after Cfg.load.
        instance = this;
        try {
            // Any exception from loading is only logged, so the app still starts.
            Cfg.load();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
