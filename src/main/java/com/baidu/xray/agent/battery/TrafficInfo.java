/*
 * Holds byte counters for traffic split three ways: foreground or background, wifi or mobile, and
 * receive or transmit. It also holds the traffic totals for one interval and the power assigned to
 * that traffic. Snapshots round-trip through JSON: toJsonString writes the eight counters and
 * loadFromJson reads them back under the same keys. The interval totals and the powers are not
 * saved. merge compares a newer snapshot with this one, stores the wifi and mobile byte counts for
 * the interval in between, and then copies the newer counters in. That makes this object the
 * baseline for the next merge. TrafficPowerCalculator reads the interval totals and sets wifiPower
 * and mobilePower from them.
 */
package com.baidu.xray.agent.battery;

import android.text.TextUtils;

import com.baidu.xray.agent.util.Logger;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.json.JSONObject;

/**
 * @Description TrafficInfo
 */
public class TrafficInfo {

    private static final String TAG = TrafficInfo.class.getSimpleName();

    /**
     * Byte counters as last loaded or merged; all eight start at 0.
     */
    private long foreWifiRx = 0;
    private long foreWifiTx = 0;
    private long foreMobileRx = 0;
    private long foreMobileTx = 0;
    private long backWifiRx = 0;
    private long backWifiTx = 0;
    private long backMobileRx = 0;
    private long backMobileTx = 0;

    /**
     * Both are set by TrafficPowerCalculator and stay 0 until then.
     */
    private double wifiPower;
    private double mobilePower;

    /**
     * Bytes moved between the previous snapshot and the one last merged in, not lifetime totals.
     */
    private long wifiTotal;
    private long mobileTotal;

    /**
     * Sum of the two powers the calculator set; 0 if calculatePower has not run on this object.
     */
    public double getTotalPower() {
        return wifiPower + mobilePower;
    }

    /**
     * @return forewifitotalrx
     */
    public long getForeWifiRx() {
        return foreWifiRx;
    }

    /**
     * @return forewifitotaltx
     */
    public long getForeWifiTx() {
        return foreWifiTx;
    }

    /**
     * @return foremobiletotalrx
     */
    public long getForeMobileRx() {
        return foreMobileRx;
    }

    /**
     * @return foremobiletotaltx
     */
    public long getForeMobileTx() {
        return foreMobileTx;
    }

    /**
     * @return backwifitotalrx
     */
    public long getBackWifiRx() {
        return backWifiRx;
    }

    /**
     * @return backwifitotaltx
     */
    public long getBackWifiTx() {
        return backWifiTx;
    }

    /**
     * @return backmobiletotalrx
     */
    public long getBackMobileRx() {
        return backMobileRx;
    }

    /**
     * @return backmobiletotaltx
     */
    public long getBackMobileTx() {
        return backMobileTx;
    }

    /**
     * @return wifitotal
     */
    public long getWifiTotal() {
        return wifiTotal;
    }

    /**
     * @return mobiletotal
     */
    public long getMobileTotal() {
        return mobileTotal;
    }

    /**
     * @return forerxtotal
     */
    public long getForeRxTotal() {
        return foreWifiRx + foreMobileRx;
    }

    /**
     * @return foretxtotal
     */
    public long getForeTxTotal() {
        return foreWifiTx + foreMobileTx;
    }

    /**
     * @return backrxtotal
     */
    public long getBackRxTotal() {
        return backMobileRx + backWifiRx;
    }

    /**
     * @return backtxtotal
     */
    public long getBackTxTotal() {
        return backMobileTx + backWifiTx;
    }

    /**
     * @return backwifitotalrx + backwifitotaltx foremobiletotalrx +
     *         foremobiletotaltx forewifitotalrx + forewifitotaltx +
     *         backmobiletotalrx + backmobiletotaltx
     */
    public long getTotalBytes() {
        // Adds all eight counters, so merge can compare whole snapshots with a single number.
        return foreWifiRx + foreMobileRx + foreMobileTx
                + foreWifiTx + backMobileRx + backWifiRx
                + backMobileTx + backWifiTx;
    }

    /**
     * @return json
     */
    public String toJsonString() {
        // If a put throws, the error is logged and the keys already added are still returned.
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("forewifitotalrx", getForeWifiRx());
            resultJson.put("forewifitotaltx", getForeWifiTx());
            resultJson.put("foremobiletotalrx", getForeMobileRx());
            resultJson.put("foremobiletotaltx", getForeMobileTx());

            resultJson.put("backwifitotalrx", getBackWifiRx());
            resultJson.put("backwifitotaltx", getBackWifiTx());
            resultJson.put("backmobiletotalrx", getBackMobileRx());
            resultJson.put("backmobiletotaltx", getBackMobileTx());
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        }
        return resultJson.toString();
    }

    /**
     * @param trafficInfo
     *            trafficInfo
     */
    public void merge(TrafficInfo trafficInfo) {
        // When the newer snapshot's overall count is below this one's, the totals take the newer
        // snapshot's absolute counts instead of a difference. For example, if this holds 5000
        // bytes and the new one holds 300, wifiTotal becomes the new snapshot's wifi sum.
        if (trafficInfo.getTotalBytes() < this.getTotalBytes()) {
            this.setWifiTotal(trafficInfo.getForeWifiRx()
                            + trafficInfo.getForeWifiTx()
                            + trafficInfo.getBackWifiRx()
                            + trafficInfo.getBackWifiTx());
            this.setMobileTotal(trafficInfo.getForeMobileRx()
                            + trafficInfo.getForeMobileTx()
                            + trafficInfo.getBackMobileRx()
                            + trafficInfo.getBackMobileTx());
        } else {
            // Normal case: wifi interval equals the new wifi sum minus the old one. With old wifi
            // counters summing to 1500 (1000 rx + 500 tx) and new ones to 2500 (1800 + 700),
            // wifiTotal becomes 1000.
            this.setWifiTotal(trafficInfo.getForeWifiRx()
                    + trafficInfo.getForeWifiTx()
                    + trafficInfo.getBackWifiRx()
                    + trafficInfo.getBackWifiTx()
                    - this.getForeWifiRx() - this.getForeWifiTx()
                    - this.getBackWifiRx() - this.getBackWifiTx());
            this.setMobileTotal(trafficInfo.getForeMobileRx()
                            + trafficInfo.getForeMobileTx()
                            + trafficInfo.getBackMobileRx()
                            + trafficInfo.getBackMobileTx()
                            - this.getForeMobileRx() - this.getForeMobileTx()
                            - this.getBackMobileRx() - this.getBackMobileTx());
        }
        // The counters are overwritten only after both totals are set, because the subtraction
        // above reads this object's old counters.
        this.setBackWifiRx(trafficInfo.getBackWifiRx());
        this.setBackWifiTx(trafficInfo.getBackWifiTx());
        this.setBackMobileRx(trafficInfo.getBackMobileRx());
        this.setBackMobileTx(trafficInfo.getBackMobileTx());

        this.setForeWifiRx(trafficInfo.getForeWifiRx());
        this.setForeWifiTx(trafficInfo.getForeWifiTx());
        this.setForeMobileRx(trafficInfo.getForeMobileRx());
        this.setForeMobileTx(trafficInfo.getForeMobileTx());
    }

    /**
     * @param foreWifiRx
     *            foreWifiRx
     */
    public void setForeWifiRx(long foreWifiRx) {
        this.foreWifiRx = foreWifiRx;
    }

    /**
     * @param foreWifiTx
     *            foreWifiTx
     */
    public void setForeWifiTx(long foreWifiTx) {
        this.foreWifiTx = foreWifiTx;
    }

    /**
     * @param foreMobileRx
     *            foreMobileRx
     */
    public void setForeMobileRx(long foreMobileRx) {
        this.foreMobileRx = foreMobileRx;
    }

    /**
     * @param wifiPower
     *            wifiPower
     */
    public void setWifiPower(double wifiPower) {
        this.wifiPower = wifiPower;
    }

    /**
     * @param foreMobileTx
     *            foreMobileTx
     */
    public void setForeMobileTx(long foreMobileTx) {
        this.foreMobileTx = foreMobileTx;
    }

    /**
     * @param mobilePower
     *            mobilePower
     */
    public void setMobilePower(double mobilePower) {
        this.mobilePower = mobilePower;
    }

    /**
     * @param backWifiRx
     *            backWifiRx
     */
    public void setBackWifiRx(long backWifiRx) {
        this.backWifiRx = backWifiRx;
    }

    /**
     * @param backWifiTx
     *            backWifiTx
     */
    public void setBackWifiTx(long backWifiTx) {
        this.backWifiTx = backWifiTx;
    }

    /**
     * @param backMobileRx
     *            backMobileRx
     */
    public void setBackMobileRx(long backMobileRx) {
        this.backMobileRx = backMobileRx;
    }

    /**
     * @param backMobileTx
     *            backMobileTx
     */
    public void setBackMobileTx(long backMobileTx) {
        this.backMobileTx = backMobileTx;
    }

    /**
     * @param content
     *            content
     */
    public void loadFromJson(String content) {
        // Null or empty content leaves every field unchanged.
        if (!TextUtils.isEmpty(content)) {
            try {
                // A malformed string throws here, before any setter runs, so the object keeps its
                // old values; keys that are missing read as 0 through optLong.
                JSONObject rst = new JSONObject(content);
                this.setBackWifiRx(rst.optLong("backwifitotalrx"));
                this.setBackWifiTx(rst.optLong("backwifitotaltx"));
                this.setBackMobileRx(rst.optLong("backmobiletotalrx"));
                this.setBackMobileTx(rst.optLong("backmobiletotaltx"));

                this.setForeWifiRx(rst.optLong("forewifitotalrx"));
                this.setForeWifiTx(rst.optLong("forewifitotaltx"));
                this.setForeMobileRx(rst.optLong("foremobiletotalrx"));
                this.setForeMobileTx(rst.optLong("foremobiletotaltx"));
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * @param wifiTotal
     *            wifiTotal
     */
    public void setWifiTotal(long wifiTotal) {
        this.wifiTotal = wifiTotal;
    }

    /**
     * @param mobileTotal
     *            mobileTotal
     */
    public void setMobileTotal(long mobileTotal) {
        this.mobileTotal = mobileTotal;
    }
}
