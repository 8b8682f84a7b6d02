/*
 * Holds one script error reported by a page and flattens it into a positional JSON array for the
 * cache. CalledByWebview fills the setters, and toJsonArray emits nine values in a fixed order:
 * uuid, time, url, resourceName, message, line, column, type, stack.
 */
package com.baidu.xray.agent.web;

import com.baidu.xray.agent.trace.Record;

import org.json.JSONArray;

public class JsErrorRecord implements Record {

	private String uuid = null;
	private long time = 0;
	private String url = null;
	private String resourceName = null;
	private String message = null;
	private int line = 0;
	private int column = 0;
	private String type = null;
	private String stack = null;

	public void setStack(String stack) {
		this.stack = stack;
	}

	public void setLine(int line) {
		this.line = line;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	@Override
	public String toLogString() {
		return null;
	}

	@Override
	public JSONArray toJsonArray() {
		// The array carries no keys, so the put order is the format; moving one line shifts every
		// later position.
		JSONArray ja = new JSONArray();
		ja.put(uuid);
		ja.put(time);
		ja.put(url);
		ja.put(resourceName);
		ja.put(message);
		ja.put(line);
		ja.put(column);
		ja.put(type);
		ja.put(stack);
		return ja;
	}

}
