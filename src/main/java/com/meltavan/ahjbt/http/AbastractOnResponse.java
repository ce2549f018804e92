/*
 * Response handler whose failure callback does nothing, leaving only onResponse to implement.
 */
package com.meltavan.ahjbt.http;

import java.io.IOException;

public abstract class AbastractOnResponse implements OnResponse {

    @Override
    public void onFailure(IOException e) {
    }
}
