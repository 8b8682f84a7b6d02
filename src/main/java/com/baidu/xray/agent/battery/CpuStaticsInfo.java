/*
 * Stores one CPU's frequency list, per-frequency base powers and time ratios, and turns them into
 * a JSON object once, on demand. The setters fill the three lists and the CPU index. getJson
 * builds the JSON on its first call and then keeps returning that same object. Any setter called
 * after that first getJson has no effect on the returned JSON. buildJson expects cpuFreqs and
 * cpuFreqBasePowers to be set, with at least as many base powers as frequencies, because both
 * loops run to cpuFreqs.size().
 */
package com.baidu.xray.agent.battery;

import java.util.ArrayList;

import com.baidu.xray.agent.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * cpuInfo.
 */
public class CpuStaticsInfo {
    /**
     * Frequencies in step order; its size sets how many entries the frequency and base-power
     * arrays get.
     */
    private ArrayList<Integer> cpuFreqs;
    private ArrayList<Double> cpuFreqBasePowers;
    private ArrayList<Double> cpuTimeRatios;
    /**
     * Defaults to 0 when the no-argument constructor is used.
     */
    private int cpuIndex = 0;

    /**
     * Cache filled by the first successful getJson call.
     */
    private JSONObject json;

    public CpuStaticsInfo() {
    }

    public CpuStaticsInfo(int cpuIndex) {
        this.cpuIndex = cpuIndex;
    }

    private JSONObject buildJson() throws JSONException {
        JSONObject jsonTotal = new JSONObject();
        jsonTotal.put("cpu_index", cpuIndex);

        JSONArray jsonfreqs = new JSONArray();
        // One scratch array is reused by all three loops, so it is sized only once, from cpuFreqs.
        JSONObject[] jsonObjs = new JSONObject[cpuFreqs.size()];
        for (int i = 0; i < cpuFreqs.size(); i++) {
            jsonObjs[i] = new JSONObject();
            jsonObjs[i].put("cpu_frep", cpuFreqs.get(i));
            jsonfreqs.put(i, jsonObjs[i]);
            jsonObjs[i] = null;
        }
        jsonTotal.put("cpu_freps", jsonfreqs);

        JSONArray jsonbasePowers = new JSONArray();
        for (int i = 0; i < cpuFreqs.size(); i++) {
            jsonObjs[i] = new JSONObject();
            jsonObjs[i].put("cpu_frep_base_power", cpuFreqBasePowers.get(i));
            jsonbasePowers.put(i, jsonObjs[i]);
            jsonObjs[i] = null;
        }
        jsonTotal.put("cpu_frep_base_powers", jsonbasePowers);

        JSONArray jsonTimeRatios = new JSONArray();
        for (int i = 0; i < cpuTimeRatios.size(); i++) {
            jsonObjs[i] = new JSONObject();
            jsonObjs[i].put("cpu_time_ratio", cpuTimeRatios.get(i));
            jsonTimeRatios.put(i, jsonObjs[i]);
            jsonObjs[i] = null;
        }
        jsonTotal.put("cpu_time_ratios", jsonTimeRatios);
        return jsonTotal;
    }

    /**
     * When the list is unset, a new empty list is returned and not stored, so anything added to it
     * is lost.
     */
    public ArrayList<Double> getCpuFreqBasePowers() {
        if (cpuFreqBasePowers == null) {
            return new ArrayList<Double>();
        }
        return cpuFreqBasePowers;
    }

    public ArrayList<Double> getCpuTimeRatios() {
        if (cpuTimeRatios == null) {
            return new ArrayList<Double>();
        }
        return cpuTimeRatios;
    }

    /**
     * If building fails, json stays null, null is returned, and the next call tries again.
     */
    public JSONObject getJson() {
        if (json == null) {
            try {
                json = buildJson();
            } catch (JSONException e) {
                Logger.e("CpuStaticsInfo", "cpu info to json failed");
            }
        }
        return json;
    }

    public void setCpuFreqs(ArrayList<Integer> cpuFreqs) {
        this.cpuFreqs = cpuFreqs;
    }

    public void setCpuFreqBasePowers(ArrayList<Double> cpuFreqBasePowers) {
        this.cpuFreqBasePowers = cpuFreqBasePowers;
    }

    public void setCpuTimeRatios(ArrayList<Double> cpuTimeRatios) {
        this.cpuTimeRatios = cpuTimeRatios;
    }

    public void setCpuIndex(int cpuIndex) {
        this.cpuIndex = cpuIndex;
    }
}
