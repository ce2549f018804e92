/*
 * Wraps an OkHttp response body so that each read from its source reports to a ProgressListener.
 * Each report gives the running byte total, the declared length and whether the end was reached.
 * Content type and length pass straight through to the wrapped body.
 */
package com.meltavan.ahjbt.cmp;

import com.meltavan.ahjbt.cmp.dialog.listener.ProgressListener;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * 读取响应体时回报下载进度
 */
public class ProgressResponseBody extends ResponseBody {

    private final ResponseBody body;
    private final ProgressListener listener;
    private BufferedSource source;

    public ProgressResponseBody(ResponseBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Created once and reused, so the running total carries over across calls to source.
        if (source == null) {
            source = Okio.buffer(new ForwardingSource(body.source()) {
                long total = 0;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    // End of stream returns -1, which adds nothing to the total; that last call
                    // reports done with the final total. For reads of 512, 488 and then -1 bytes,
                    // the listener sees 512, 1000, then 1000 with done set. A length of -1 means
                    // OkHttp does not know it.
                    total += read != -1 ? read : 0;
                    listener.onProgress(total, body.contentLength(), read == -1);
                    return read;
                }
            });
        }
        return source;
    }
}
