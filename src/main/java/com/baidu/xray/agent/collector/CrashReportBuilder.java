package com.baidu.xray.agent.collector;

import android.util.Base64;

import com.baidu.xray.agent.UploadFileCallback;
import com.baidu.xray.agent.harvest.DataUploader;
import com.baidu.xray.agent.util.Logger;
import com.baidu.xray.agent.util.UrlUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON body of a file upload: the file in Base64 with its name, the caller's information and
 * the same identity keys as a log upload.
 */
public class CrashReportBuilder {

    /**
     * Returns null when the file cannot be read; the callback has then been told why.
     */
    public static JSONObject build(String path, UploadFileCallback cb, String information) {
        byte[] bytes = UrlUtils.readFileBytes(path, cb);
        if (bytes == null) {
            return null;
        }
        // The identity keys of a log upload; org.json leaves out the null log and type.
        JSONObject paras = DataUploader.buildLogPayload(null, null);
        try {
            paras.put("information", information);
            // Only the name goes out, not the directory part of path.
            paras.put("file", new File(path).getName());
            // NO_WRAP keeps line breaks out of the JSON string; 3000 bytes become 4000 characters.
            paras.put("content", Base64.encodeToString(bytes, Base64.NO_WRAP));
        } catch (JSONException e) {
            Logger.error("build file report error!", e);
            // The callback hears of this failure too, as it does for an unreadable file.
            cb.onFailed(e.getMessage());
            return null;
        }
        return paras;
    }
}
