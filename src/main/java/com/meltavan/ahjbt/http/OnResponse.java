/*
 * Receives a request's body text on success, or its IOException on failure.
 */
package com.meltavan.ahjbt.http;

import java.io.IOException;

public interface OnResponse {

    void onResponse(String responseStr);
    void onFailure(IOException e);

}
