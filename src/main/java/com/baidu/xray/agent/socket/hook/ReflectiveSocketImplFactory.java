package com.baidu.xray.agent.socket.hook;

import com.baidu.xray.agent.util.Logger;
import com.baidu.xray.agent.socket.Assertions;
import com.baidu.xray.agent.socket.HookException;
import com.baidu.xray.agent.socket.ReflectUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.SocketImpl;
import java.net.SocketImplFactory;

public class ReflectiveSocketImplFactory implements SocketImplFactory {


    private Class<? extends SocketImpl> implClass;
    private SocketImplFactory delegateFactory;

    /**
     * @param implClass SocketImpl to create
     */
    public ReflectiveSocketImplFactory(
            Class<? extends SocketImpl> implClass) {
        Logger.debug("new XraySocketImplFactory24:Class");
        this.implClass = implClass;
    }


    public ReflectiveSocketImplFactory(
            SocketImplFactory factory) {
        Logger.debug("new XraySocketImplFactory24:SocketImplFactory");
        this.delegateFactory = factory;

    }


    /**
     * Scans the current stack for any frame mentioning java.net.ServerSocket to tell server-side
     * impl creation from client sockets.
     */
    private static boolean isServerSocketCall() {
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            for (int i = 0; i < stack.length; ++i) {
                if (stack[i].toString().contains("java.net.ServerSocket")) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.debug("isServerSocket error");
        }
        return false;
    }

    /**
     * Synchronized because Socket's factory field is nulled and restored below: unlocked, a second
     * thread could save the null and restore it over this one's factory.
     */
    public synchronized SocketImpl createSocketImpl() {
        Logger.debug("XraySocketImplFactory24->createSocketImpl");
        SocketImpl result = null;

        // A supplied factory is tried first; the default impl is used only if it is missing or
        // returns null.
        if (delegateFactory != null) {
            result = delegateFactory.createSocketImpl();
        }

        if (result == null) {
            try {
                // Grab the Field that stores the SocketImplFactory and remove it
                Field f = ReflectUtil.findField(Socket.class, SocketImplFactory.class);
                f.setAccessible(true);
                // This Field is static
                SocketImplFactory savedFactory = (SocketImplFactory) f.get(null);
                // And temporarily set the Field to null
                f.set(null, null);

                // Create a plain Socket and take its default impl to use as the delegate
                result = (SocketImpl) ReflectUtil.getFieldValue(ReflectUtil.findField(Socket.class,
                        SocketImpl.class), new Socket());

                // Restores the saved factory; if an exception occurs before this line the field is
                // left null.
                Socket.setSocketImplFactory(savedFactory);
            } catch (HookException e) {
                Logger.error("createSocketImpl XraySocketException", e);
            } catch (IllegalAccessException e) {
                Logger.error("createSocketImpl IllegalAccessException", e);
            } catch (IOException e) {
                Logger.error("createSocketImpl IOException", e);
            }
        }

        Assertions.assertNotNull(result);
        if (result != null) {
            // Server sockets get the plain impl, so only client connections are traced through
            // DelegatingSocketImpl.
            if (isServerSocketCall()) {
                return result;
            } else {
                Logger.debug("XraySocketImplFactory24->createSocketImpl:new XraySocketImpl");
                return new DelegatingSocketImpl(result);
            }
        }

        return result;
    }
}
