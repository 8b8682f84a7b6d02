package com.baidu.pcdnlib.interfaces;

/**
 * Downloads are addressed by fileId in pause and cancel, and both report success as a boolean.
 */
public interface IP2pDownloader {

	boolean pause(String fileId);
	boolean cancel(String fileId);
	String download(String url, String beFileMd5, int p2pTTL, IP2pCallback callback);
}
