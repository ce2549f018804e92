/*
 * Adapts OkHttp's Callback to OnResponse, optionally posting results onto an activity's UI thread.
 * The activity is held weakly, so a pending call does not keep a closed screen alive; if it has
 * been collected, the result is dropped. Without an activity, the listener runs on whatever thread
 * OkHttp delivers the callback on. In download mode the body is not read and the listener receives
 * null.
 */
package com.meltavan.ahjbt.http;

import android.app.Activity;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class UICallback implements Callback {

    protected OnResponse onRep;
    protected WeakReference<Activity> activityWeakReference;
    protected boolean download = false;

    public UICallback(@Nullable OnResponse onRep, @Nullable Activity activity) {
        this.onRep = onRep;

        if (activity != null) {
            activityWeakReference = new WeakReference<>(activity);
        }
    }

    public UICallback(@Nullable OnResponse onRep, @Nullable Activity activity, boolean isDownload) {
        this.onRep = onRep;

        if (activity != null) {
            activityWeakReference = new WeakReference<>(activity);
        }

        this.download = isDownload;
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        if (onRep == null) {
            return;
        }

        if (activityWeakReference == null) {
            onRep.onFailure(e);
            return;
        }

        // A collected activity has no screen left to report to.
        Activity activity = activityWeakReference.get();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onRep.onFailure(e);
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // With no listener, the response is closed so its connection is released.
        if (onRep == null) {
            response.close();
            return;
        }

        if (activityWeakReference == null) {
            onRep.onResponse(!download ? response.body().string() : null);
            return;
        }

        // 注意，如果在多线程中，这里的response.body().string()只能执行一次，多次执行会出错
        final String responseStr = !download ? response.body().string() : null;
        // The body has already been read on the callback thread, keeping network reads off the UI
        // thread; if the activity is gone, that text is dropped.
        Activity activity = activityWeakReference.get();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onRep.onResponse(responseStr);
            }
        });
    }
}
