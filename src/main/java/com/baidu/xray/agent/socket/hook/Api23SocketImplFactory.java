/*
 * Registers a SocketImplFactory through Socket.setSocketImplFactory so that new sockets get a
 * TrackingSocket impl instead of the platform default, with a static flag guarding against a
 * second registration.
 */
package com.baidu.xray.agent.socket.hook;

import com.baidu.xray.agent.util.Logger;

import java.net.Socket;
import java.net.SocketImpl;
import java.net.SocketImplFactory;

public class Api23SocketImplFactory implements SocketImplFactory {
    // Singleton initialization
    private static boolean installed = false;
    public static boolean install() {
        // A repeat call returns false even though the factory is already in place, so false alone
        // does not mean failure.
        if (installed) {
            return false;
        }
        Api23SocketImplFactory factory = new Api23SocketImplFactory();

        try
        {
            // Trial creation: if building a TrackingSocket throws, the factory is never registered
            // and installed stays false.
            factory.createSocketImpl();
            Socket.setSocketImplFactory(factory);
            installed = true;
            Logger.debug("XraySocketImplFactory23->init success");

        }
        catch (Throwable t)
        {
            Logger.error("XraySocketImplFactory23->init fail", t);

        }
        return installed;
    }

    @Override
    public final SocketImpl createSocketImpl() {
        Logger.debug("XraySocketImplFactory23->createSocketImpl");
        return new TrackingSocket();
    }
}
