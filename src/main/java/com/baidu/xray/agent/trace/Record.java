/*
 * Shared contract for collected records: a positional JSON array form and a log line form.
 */
package com.baidu.xray.agent.trace;

import org.json.JSONArray;

public interface Record {
    JSONArray toJsonArray();

    String toLogString();
}
