/*
 * Wraps a platform SSLContextSpi so that each engine call is forwarded by reflection to the
 * wrapped instance, and on API 14 and above the socket factory it returns is replaced by a custom
 * factory. A static block looks up the seven protected engine methods once, makes them accessible,
 * and runs every override on an instance with no delegate; wrap hands out wrappers only if all of
 * that succeeded. invokeDelegate makes the reflective call and unwraps the target's exception.
 * invokeWrapped and invokeEngineInit narrow checked exceptions to what each override may declare.
 */
package com.baidu.xray.agent.socket.ssl;

import android.os.Build;

import com.baidu.xray.agent.util.Logger;
import com.baidu.xray.agent.socket.SslWrapException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyManagementException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class CustomSSLContextSpi extends SSLContextSpi {
    /**
     * Holds the factory most recently built by engineGetSocketFactory; it is shared by all
     * wrappers and overwritten on each successful wrap.
     */
    private static BaseSSLSocketFactory lastSocketFactory;

    /**
     * fields:
     * <p>
     * engineMethods:
     * methods of SSLContextSpi, one by one
     * <p>
     * initialized:true if all fields and methods initialized
     * delegate:an original type instance, the reference of this type will used to java reflection
     */
    private static Method[] engineMethods = new Method[7];

    /**
     * Read through isInitialized, which SslServiceWrapper checks before it installs any service
     * wrappers.
     */
    private static boolean initialized = false;
    private SSLContextSpi delegate;

    private CustomSSLContextSpi(SSLContextSpi delegate) {
        this.delegate = delegate;
    }

    /**
     * Used only by the static block as a probe: delegate stays null, so every override returns
     * null without reaching reflection.
     */
    private CustomSSLContextSpi() {
        Logger.debug("XraySSLContextSpi init");
    }

    /**
     * excute when method need to be wrap
     * return null when the variable initialized is false
     *
     * @param spi a SSLContextSpi subclass:OpenSSLContextImpl,etc.
     * @return a CustomSSLContextSpi instance if initialized is true ,else null.
     */
    public static CustomSSLContextSpi wrap(SSLContextSpi spi) {
        // A null result tells the caller to keep the raw spi, as SslServiceWrapper.wrapSpi does.
        if (initialized) {
            return new CustomSSLContextSpi(spi);
        } else {
            return null;
        }
    }

    /**
     * methodIndex selects an entry filled in the static block (0 to 6), and param must match that
     * method's signature. A null delegate returns null at once, which is what lets the probe
     * instance run every override.
     */
    private Object invokeDelegate(int methodIndex, Object[] param) throws Exception {
        if (null == delegate) {
            return null;
        }

        try {
            return engineMethods[methodIndex].invoke(delegate, param);
        } catch (IllegalArgumentException e) {
            throw new SslWrapException(e);
        } catch (IllegalAccessException e) {
            throw new SslWrapException(e);
        } catch (InvocationTargetException e) {
            // The delegate's own Exception or Error is rethrown unchanged, so callers see the same
            // type as with the unwrapped spi; only a missing cause or another Throwable is
            // wrapped.
            Throwable cause = e.getTargetException();
            if (null == cause) {
                throw new SslWrapException(e);
            }

            if (cause instanceof Exception) {
                throw (Exception) cause;
            }

            if (cause instanceof Error) {
                throw (Error) cause;
            }

            throw new SslWrapException(e);
        } catch (ClassCastException e) {
            throw new SslWrapException(e);
        }
    }

    private Object invokeEngineInit(Object[] param) throws KeyManagementException {
        try {
            // Index 6 is engineInit. KeyManagementException and runtime exceptions pass through
            // because the override may throw them; any other checked exception becomes
            // SslWrapException.
            return invokeDelegate(6, param);
        } catch (RuntimeException e) {
            throw e;
        } catch (KeyManagementException e) {
            throw e;
        } catch (Throwable e) {
            throw new SslWrapException(e);
        }
    }

    /**
     * Used by the six overrides that declare no checked exceptions, so anything checked from the
     * delegate is wrapped in SslWrapException.
     */
    private Object invokeWrapped(int methodIndex, Object[] param) {
        try {
            return invokeDelegate(methodIndex, param);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new SslWrapException(e);
        }
    }

    /**
     * initialized the fields in the block,
     * if failed the variable initialized will equals false ,then no instance
     * will be wrapped later.
     */
    static {
        try {
            engineMethods[0] = SSLContextSpi.class.getDeclaredMethod("engineCreateSSLEngine");
            engineMethods[1] = SSLContextSpi.class.getDeclaredMethod("engineCreateSSLEngine",
                    String.class, Integer.TYPE);
            engineMethods[2] = SSLContextSpi.class
                    .getDeclaredMethod("engineGetClientSessionContext");
            engineMethods[3] = SSLContextSpi.class
                    .getDeclaredMethod("engineGetServerSessionContext");
            engineMethods[4] = SSLContextSpi.class
                    .getDeclaredMethod("engineGetServerSocketFactory");
            engineMethods[5] = SSLContextSpi.class
                    .getDeclaredMethod("engineGetSocketFactory");
            engineMethods[6] = SSLContextSpi.class.getDeclaredMethod("engineInit",
                    KeyManager[].class, TrustManager[].class,
                    SecureRandom.class);

            for (int i = 0; i < engineMethods.length; i++) {
                if (null != engineMethods[i]) {
                    engineMethods[i].setAccessible(true);
                }
            }

            // Running every override on a delegate-less instance confirms they complete before any
            // wrapper is handed out; any Throwable in this block leaves initialized false.
            CustomSSLContextSpi customSSLContextSpi = new CustomSSLContextSpi();

            customSSLContextSpi.engineCreateSSLEngine();
            customSSLContextSpi.engineCreateSSLEngine(null, 0);
            customSSLContextSpi.engineGetClientSessionContext();
            customSSLContextSpi.engineGetServerSessionContext();
            customSSLContextSpi.engineGetServerSocketFactory();
            customSSLContextSpi.engineGetSocketFactory();
            customSSLContextSpi.engineInit(null, null, null);
            initialized = true;
        } catch (Throwable e) {
            initialized = false;
            Logger.error("XraySSLContextSpi init block failed: \n", e);
        }

        Logger.debug("XraySSLContextSpi init block:" + initialized);
    }

    public static boolean isInitialized() {
        return initialized;
    }


    @Override
    protected final SSLEngine engineCreateSSLEngine() {
        return (SSLEngine) invokeWrapped(0, new Object[0]);
    }

    @Override
    protected final SSLEngine engineCreateSSLEngine(String host, int port) {
        // port is autoboxed to Integer here, and reflection unboxes it for the int parameter.
        return (SSLEngine) invokeWrapped(1, new Object[]{host, port});
    }

    @Override
    protected final SSLSessionContext engineGetClientSessionContext() {
        return (SSLSessionContext) invokeWrapped(2, new Object[0]);
    }

    @Override
    protected final SSLSessionContext engineGetServerSessionContext() {
        return (SSLSessionContext) invokeWrapped(3, new Object[0]);
    }

    @Override
    protected final SSLServerSocketFactory engineGetServerSocketFactory() {
        return (SSLServerSocketFactory) invokeWrapped(4, new Object[0]);
    }

    @Override
    protected final SSLSocketFactory engineGetSocketFactory() {
        SSLSocketFactory sslSocketFactory = (SSLSocketFactory) invokeWrapped(5,
                new Object[0]);

        // On API 19 and above the factory is wrapped by CustomSSLSocketFactory, and on 14 to 18 by
        // CustomSSLSocketFactoryOld. Below 14, or if building the wrapper throws, the delegate's
        // own factory is returned.
        if (null != sslSocketFactory) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Logger.debug(
                            "XraySSLContextSpi->engineGetSocketFactory->CustomSSLSocketFactory");
                    lastSocketFactory = new CustomSSLSocketFactory(sslSocketFactory);
                    return lastSocketFactory;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    Logger.debug(
                            "XraySSLContextSpi->engineGetSocketFactory->CustomSSLSocketFactoryOld");
                    lastSocketFactory = new CustomSSLSocketFactoryOld(sslSocketFactory);
                    return lastSocketFactory;
                }
            } catch (ThreadDeath e) {
                // ThreadDeath is rethrown so a stopping thread is not swallowed by the catch-all
                // below.
                throw e;
            } catch (Throwable e) {
                Logger.error("engineGetSocketFactory Throwable:", e);
            }
        }

        return sslSocketFactory;
    }

    @Override
    protected final void engineInit(KeyManager[] keyManagers, TrustManager[] trustManagers,
                                    SecureRandom secureRandom) throws KeyManagementException {
        invokeEngineInit(new Object[]{keyManagers, trustManagers, secureRandom});
    }

    @Override
    public final boolean equals(Object object) {
        // Hash code and text match the wrapped instance; equality is whatever the delegate's
        // equals says about the given object.
        return delegate.equals(object);
    }

    @Override
    public final int hashCode() {
        return delegate.hashCode();
    }

    @Override
    public final String toString() {
        return delegate.toString();
    }
}
