/*
 * OkHttp Callback whose onFailure ignores errors, so subclasses implement only onResponse.
 */
package com.meltavan.ahjbt.http;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;

public abstract class AbstractCallback implements Callback {
    @Override
    public void onFailure(Call call, IOException e) {}
}
