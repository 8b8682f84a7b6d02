/*
 * Replaces the SSLContext services of the provider behind "TLS" with wrappers whose newInstance
 * returns a CustomSSLContextSpi around the spi the platform built. installCustomProvider runs only
 * after CustomSSLContextSpi's setup succeeded. For each algorithm name it fetches the provider's
 * service, copies that service's fields into a new wrapper and registers the wrapper through
 * Provider's protected putService. Services that are missing or already wrappers are skipped, so
 * repeated calls do not stack wrappers.
 */
package com.baidu.xray.agent.socket.ssl;

import android.os.Build;

import com.baidu.xray.agent.socket.Assertions;
import com.baidu.xray.agent.socket.ReflectUtil;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;

import org.apache.harmony.security.fortress.Services;

public class SslServiceWrapper extends Provider.Service {
    /**
     * Algorithm names looked up under type SSLContext; names the provider lacks are skipped.
     */
    public static final String[] SSL_CONTEXT_NAMES = new String[]{"Default", "SSL", "TLSv1.1", "TLSv1.2",
            "SSLv3", "TLSv1", "TLS"};

    private Provider.Service wrappedService;

    private SslServiceWrapper(Provider.Service service) {
        // Attributes and aliases start as null; wrap then copies the Provider.Service fields of
        // the original onto this instance.
        super(service.getProvider(), service.getType(), service.getAlgorithm(),
                service.getClassName(), null, null);
        wrappedService = service;
    }

    public static SslServiceWrapper wrap(Provider.Service service) {
        SslServiceWrapper wrapper = new SslServiceWrapper(service);
        try {
            ReflectUtil.copyFields(Provider.Service.class, service, wrapper);
        } catch (Exception e) {
            // A failed field copy yields null, and installCustomProvider then leaves that
            // algorithm's original service in place.
            return null;
        }
        return wrapper;
    }

    private void registerService(Provider provider) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // putService is protected, so it is reached by reflection; the wrapper carries the
        // original's type and algorithm, so it is stored under the same key.
        Method method = Provider.class.getDeclaredMethod("putService",
                Provider.Service.class);
        method.setAccessible(true);
        method.invoke(provider, this);
    }

    private Object wrapSpi(Object rawSpi) {
        // The raw spi comes back unchanged if it is not an SSLContextSpi or if
        // CustomSSLContextSpi.wrap returns null.
        Assertions.assertTrue(rawSpi instanceof SSLContextSpi);

        Object rs = rawSpi;

        if (rawSpi instanceof SSLContextSpi) {
            CustomSSLContextSpi spi = CustomSSLContextSpi
                    .wrap((SSLContextSpi) rawSpi);
            if (null != spi) {
                Assertions.assertNotNull(spi);
                rs = spi;
            }
        }
        return rs;
    }

    private static Provider getTlsProvider() {
        try {
            // The provider that currently serves "TLS" is the one whose services get wrapped; if
            // no provider has it, this returns null.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            if (sslContext != null) {
                return sslContext.getProvider();
            }
        } catch (NoSuchAlgorithmException e) {
            // no TLS provider available
        }
        return null;
    }

    public static boolean installCustomProvider() {
        int i = 0;
        if (!CustomSSLContextSpi.isInitialized()) {
            return false;
        }
        Provider provider = getTlsProvider();
        if (provider == null) {
            return false;
        }
        int result = 0;
        // result records whether any registration succeeded, so true means at least one algorithm
        // was wrapped.
        while (i < SSL_CONTEXT_NAMES.length) {
            Provider.Service service = provider.getService("SSLContext", SSL_CONTEXT_NAMES[i]);
            if (!(service == null || (service instanceof SslServiceWrapper))) {
                SslServiceWrapper wrapper = wrap(service);
                if (wrapper != null) {
                    result |= wrapper.registerProvider() ? 1 : 0;
                }
            }
            i++;
        }
        if ((result & 1) != 0) {
            return true;
        }
        return false;
    }

    public boolean registerProvider() {
        boolean registered = false;
        Provider provider = getProvider();
        if (provider == null) {
            return false;
        }
        try {
            // Up to API 23 the put happens while holding the Services class lock; on later
            // versions it runs without it.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                synchronized (Services.class) {
                    registerService(provider);
                }
            } else {
                registerService(provider);
            }
            registered = true;
            return registered;
        } catch (Exception e) {
            return registered;
        }
    }

    @Override
    public Object newInstance(Object param) throws NoSuchAlgorithmException {

        // The platform spi is built first. If wrapping it throws, the error is printed and the
        // unwrapped spi is returned; ThreadDeath is rethrown instead.
        Object rs = super.newInstance(param);
        try {
            rs = wrapSpi(rs);
        } catch (ThreadDeath e) {
            throw e;
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }
        return rs;
    }
}
