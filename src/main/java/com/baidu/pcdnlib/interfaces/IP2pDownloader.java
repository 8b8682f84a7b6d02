/*
 * Contract for starting downloads with a callback and pausing or cancelling them by file id.
 */
package com.baidu.pcdnlib.interfaces;

public interface IP2pDownloader {

	boolean pause(String fileId);
	boolean cancel(String fileId);
	String download(String url, String ticket, int speed, IP2pCallback callback);
}
