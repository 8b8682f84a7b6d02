/*
 * Compile-only stand-in for org.apache.harmony.security.fortress.Services of old Android (absent
 * from android-all 35). SslServiceWrapper only locks on its class literal. Only on the main compile
 * path (-sourcepath ... -implicit:none), never in the jar or on the test classpath.
 */
package org.apache.harmony.security.fortress;

public class Services {
}
