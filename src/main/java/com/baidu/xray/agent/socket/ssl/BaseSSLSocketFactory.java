package com.baidu.xray.agent.socket.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import com.baidu.xray.agent.socket.ReflectUtil;

/**
 * SSLSocketFactory over the platform's factory: everything the subclasses do not replace goes to
 * the delegate.
 */
public abstract class BaseSSLSocketFactory extends SSLSocketFactory {
    protected final SSLSocketFactory delegate;

    protected BaseSSLSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    public SSLSocketFactory getDelegate() {
        return delegate;
    }

    /**
     * A copy of the delegate's SSL parameters (its field of the given type), for a stats socket of
     * its own.
     */
    protected Object cloneParameters(Class<?> type) throws Exception {
        // Throws HookException when the delegate's class has no field of exactly this type.
        Field field = ReflectUtil.findField(delegate.getClass(), type);
        Object parameters = ReflectUtil.getFieldValue(field, delegate);
        // getDeclaredMethod searches only the parameters' own class; a clone inherited from a
        // superclass is not found and throws NoSuchMethodException.
        Method clone = parameters.getClass().getDeclaredMethod("clone");
        clone.setAccessible(true);
        // An exception thrown by clone comes back wrapped in InvocationTargetException.
        return clone.invoke(parameters);
    }

    /**
     * True when the delegate is the platform factory whose sockets the stats sockets extend.
     */
    protected boolean isPlatformDelegate(String packagePrefix) {
        // Matches on the class name, so a subclass of the platform factory in another package does
        // not count.
        return delegate.getClass().getName().startsWith(packagePrefix);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // Unconnected sockets, and sockets over already consumed bytes, always come from the
        // delegate.
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, InputStream consumed, boolean autoClose) throws IOException {
        return delegate.createSocket(socket, consumed, autoClose);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + delegate + ")";
    }
}
