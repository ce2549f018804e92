/*
 * Static helpers that read this app's own package information.
 */
package com.meltavan.ahjbt.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 应用信息
 */
public final class AppUtil {

    public static int getVersionCode(Context context) {
        try {
            // Flags 0 requests no extra package details; if the own package is not found, the
            // version code is 0.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getAppName(Context context) {
        // The application label from the manifest, resolved through the package manager.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    private AppUtil() {}
}
