/*
 * Reports bytes read so far, total length and completion.
 */
package com.meltavan.ahjbt.cmp.dialog.listener;

/**
 * 进度回调
 */
public interface ProgressListener {
	
	void onProgress(long byteRead, long contentLength, boolean done);
	
}
