/*
 * Holds what is known about one TCP connection to port 443 (host, IP, port and connect time), plus
 * a shared static map in which TrackingSocket publishes these records so other code can look them
 * up.
 */
package com.baidu.xray.agent.socket.hook;

import java.util.concurrent.ConcurrentHashMap;

public class ConnectionRecord {
    // keyed by host address followed by the id of the connecting thread
    public static final ConcurrentHashMap<String, ConnectionRecord> connectionRecords = new ConcurrentHashMap<>();
    /**
     * Starts as the empty string rather than null; TrackingSocket's connect(String, int) path
     * never sets it, so records made there keep the empty IP.
     */
    private String ip = "";
    private String hostAddress = "";
    private int port = 0;
    /**
     * Milliseconds from the start of the connect call to its return, as measured by
     * TrackingSocket.
     */
    private int tcpTime = 0;
    private boolean active = false;
    private boolean connected = false;

    public ConnectionRecord() {
    }

    public void setTcpTime(int tcpTime) {
        this.tcpTime = tcpTime;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public String getIp() {
        return this.ip;
    }

    public int getTcpTime() {
        return this.tcpTime;
    }

    public String getHostAddress() {
        return this.hostAddress;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
