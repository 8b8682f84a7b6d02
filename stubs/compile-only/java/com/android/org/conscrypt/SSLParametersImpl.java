/*
 * Compile-only stand-in for the public com.android.org.conscrypt.SSLParametersImpl of Android
 * API 19-23 (package-private in the android-all 35 jar). Only on the main compile path
 * (-sourcepath ... -implicit:none), never compiled into the jar or onto the test classpath: at run
 * time on a device the platform class is used. Holds the enabled protocols and suites it is given.
 */
package com.android.org.conscrypt;

public class SSLParametersImpl implements Cloneable {
    private String[] enabledProtocols = new String[0];
    private String[] enabledCipherSuites = new String[0];

    public String[] getEnabledProtocols() {
        return enabledProtocols.clone();
    }

    public void setEnabledProtocols(String[] protocols) {
        enabledProtocols = protocols.clone();
    }

    public String[] getEnabledCipherSuites() {
        return enabledCipherSuites.clone();
    }

    public void setEnabledCipherSuites(String[] suites) {
        enabledCipherSuites = suites.clone();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
