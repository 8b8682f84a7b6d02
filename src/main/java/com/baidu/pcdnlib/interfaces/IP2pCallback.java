/*
 * Callback contract reporting a download's start, byte totals, pause, cancel, failure and finish.
 */
package com.baidu.pcdnlib.interfaces;

public interface IP2pCallback {

	void onStarted(String fileId, long pcdnTotal, long httpTotal);
	void onPaused();
	void onProgress(long pcdnTotal, long httpTotal);
	void onCanceled(int errNo);
	void onFailed(int errNo);
	void onFinished(long filesize);
	
}
