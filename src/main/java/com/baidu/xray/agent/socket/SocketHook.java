/*
 * Installs network-traffic hooks. On SDK levels above M it wraps the static SocketImplFactory of
 * Socket in a ReflectiveSocketImplFactory through reflection; at M and below it hands off to
 * Api23SocketImplFactory.install. It then enables an SSL socket factory monitor picked by SDK
 * level and, only when that step succeeds, a custom SSL provider. installSocketMonitor is the
 * entry point and reports only the SSL outcome.
 */
package com.baidu.xray.agent.socket;

import android.os.Build;

import com.baidu.xray.agent.util.Logger;
import com.baidu.xray.agent.socket.hook.Api23SocketImplFactory;
import com.baidu.xray.agent.socket.hook.ReflectiveSocketImplFactory;
import com.baidu.xray.agent.socket.ssl.CustomSSLSocketFactory;
import com.baidu.xray.agent.socket.ssl.CustomSSLSocketFactoryOld;
import com.baidu.xray.agent.socket.ssl.SslServiceWrapper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.SocketImpl;
import java.net.SocketImplFactory;
import java.util.concurrent.ConcurrentHashMap;

public class SocketHook {
    /**
     * Thread-safe map from thread id to a name; being public and static, every thread shares this
     * one instance.
     */
    public static final ConcurrentHashMap<Long, String> threadNames = new ConcurrentHashMap<Long, String>();

    /**
     * Replace socket implementation class
     *
     * @param factory Socket implementation class
     * @return Whether replaced successfully
     * @throws HookException when the field cannot be found
     * @throws IllegalAccessException when the field cannot be written
     */
    public static boolean installSocketImplFactory(SocketImplFactory factory) throws HookException, IllegalAccessException {
        // The field is set with a null target, so it must be static; setAccessible lets the write
        // proceed even when the field is not public.
        try {
            Field field = ReflectUtil.findField(Socket.class, SocketImplFactory.class);
            field.setAccessible(true);
            field.set(null, factory);
            return true;
        } catch (HookException ex) {
            // Both failures are rethrown unchanged, so true is returned only after the write has
            // gone through.
            throw ex;
        } catch (IllegalAccessException ex) {
            throw ex;
        }
    }

    public static boolean installSocketMonitor() {
        boolean result = false;
        Logger.log("SDK Version : " + Build.VERSION.SDK_INT);
        // Above M (API 23) the reflective hook is used and its boolean result is ignored; at M and
        // below Api23SocketImplFactory.install is used instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            installSocketImplHook();
        } else {
            Api23SocketImplFactory.install();
        }
        // KITKAT (19) and up use CustomSSLSocketFactory, 14 to 18 use the old variant, and below
        // 14 result stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            result = CustomSSLSocketFactory.enableSSLMonitor();
            Logger.log("install custom ssl socket factory:" + result);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            result = CustomSSLSocketFactoryOld.enableSSLMonitor();
            Logger.log("install custom ssl socket factory old" + result);
        }

        // The provider is installed only after the SSL factory succeeded, so true means both steps
        // worked.
        if (result) {
            result = SslServiceWrapper.installCustomProvider();
        }
        Logger.log("install ssl network monitor:" + result);
        return result;
    }


    /**
     * Replace the implementation class of Socket：{@link ReflectiveSocketImplFactory}
     *
     * @return isInstall
     */
    public static boolean installSocketImplHook() {
        SocketImplFactory factory;
        try {
            // Reading with a null target gets the static factory currently installed, if any; a
            // lookup failure aborts with false.
            Field field = ReflectUtil.findField(Socket.class, SocketImplFactory.class);
            factory = (SocketImplFactory) ReflectUtil.getFieldValue(field, null);
        } catch (HookException e) {
            return false;
        }
        Class<? extends SocketImpl> impl = null;
        // Three cases: no factory means the default SocketImpl class must be found; an existing
        // wrapper returns true so it is never wrapped twice; any other factory is wrapped.
        if (factory == null) {
            impl = getOriginalSocketImplClass();
            if (impl == null) {
                return false;
            }
        } else if (factory instanceof ReflectiveSocketImplFactory) {
            return true;
        }
        try {
            if (factory != null) {
                // A factory is already set, and Socket.setSocketImplFactory throws when one is
                // defined, so the field is overwritten by reflection.
                installSocketImplFactory(new ReflectiveSocketImplFactory(factory));
            } else {
                if (impl == null) {
                    return false;
                }
                // No factory is set yet, so the public setter can be used; its IOException is
                // caught below.
                Socket.setSocketImplFactory(new ReflectiveSocketImplFactory(impl));
            }
            return true;
        } catch (IOException e) {
            return false;
        } catch (HookException e) {
            return false;
        } catch (IllegalAccessException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Get native Socket implementation
     *
     * @return Class
     */
    public static Class<? extends SocketImpl> getOriginalSocketImplClass() {
        try {
            Field field = ReflectUtil.findField(Socket.class, SocketImpl.class);
            // A throwaway Socket is built only to read its SocketImpl instance; null is returned
            // when that instance is null or the field cannot be found.
            SocketImpl impl = (SocketImpl) ReflectUtil.getFieldValue(field, new Socket());
            return impl == null ? null : impl.getClass();
        } catch (HookException ex) {
            return null;
        }
    }
}
