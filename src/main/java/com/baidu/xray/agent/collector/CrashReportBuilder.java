package com.baidu.xray.agent.collector;

import android.os.Build;
import android.util.Base64;

import com.baidu.xray.agent.AgentConfig;
import com.baidu.xray.agent.UploadFileCallback;
import com.baidu.xray.agent.XraySDK;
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
        JSONObject paras = new JSONObject();
        try {
            paras.put("appKey", XraySDK.getAgentConfig().getToken());
            paras.put("appVN", AppInfo.getVersionName());
            paras.put("cuid", XraySDK.getAgentConfig().getCuid());
            paras.put("imei", DeviceIds.getImei());
            paras.put("model", Build.MODEL + " " + Build.BRAND);
            paras.put("osVN", Build.VERSION.RELEASE);
            paras.put("fileName", AgentConfig.uploadPath);
            paras.put("hacPath", AgentConfig.hacPath);
            paras.put("customKey", AgentConfig.logCustomKey);
            paras.put("information", information);
            paras.put("file", new File(path).getName());
            paras.put("content", Base64.encodeToString(bytes, Base64.NO_WRAP));
        } catch (JSONException e) {
            Logger.error("build file report error!", e);
            cb.onFailed(e.getMessage());
            return null;
        }
        return paras;
    }
}
