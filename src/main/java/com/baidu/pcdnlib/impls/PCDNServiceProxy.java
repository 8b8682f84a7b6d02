/*
 * Holds the native engine entry points and the two shared maps that lead from a task handle to its
 * downloader. A download registers a downloader under its ticket. When the engine reports a start,
 * DownloadCallback maps the reported fileId to that ticket, so pause and cancel can go from handle
 * to ticket to downloader. Finish, failure and cancel remove both entries, while pause keeps them.
 */
package com.baidu.pcdnlib.impls;

import android.os.RemoteException;

import com.baidu.pcdnlib.aidl.PcdnCallback;
import com.baidu.pcdnlib.interfaces.IP2pCallback;
import com.baidu.pcdnlib.interfaces.IP2pDownloader;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PCDNServiceProxy {

    /**
     * The map goes from the task handle (the engine's fileId in onStarted) to the ticket, the
     * downloaders' key, filled when a task starts.
     */
    final Map<String, String> handleTickets = new ConcurrentHashMap<>();
    /**
     * Keyed by ticket, written by PcdnServiceStub.download and read by tasks on the handler
     * thread, so it is a concurrent map.
     */
    public final Map<String, IP2pDownloader> downloaders = new ConcurrentHashMap<>();

    static {
        System.loadLibrary("pcdnsdk");
    }

    PCDNServiceProxy() {
    }

    final native int nativeInit(String filesDir, String cacheDir, int appId);

    final native int nativeSetDownloadSpeed(int speed);

    final native int nativeGetDownloadSpeed();

    final native int nativeSetUploadSpeed(int speed);

    final native int nativeGetUploadSpeed();

    final native int nativeGetP2pSwitch();

    final native int nativeSetP2pSwitch(boolean enabled);

    final native int nativeSetP2pAvailable(boolean available);

    final native int nativeDeleteFile(String path, String md5);

    /**
     * Forwards engine events for one download request to the remote PcdnCallback and remembers the
     * request's ticket. A RemoteException from the remote side is printed and swallowed.
     */
    public final class DownloadCallback implements IP2pCallback {
        private final PcdnCallback callback;
        private final String ticket;
        private String fileId = "";
        private long size;

        public DownloadCallback(PcdnCallback callbackStub, String ticket) {
            callback = callbackStub;
            this.ticket = ticket;
        }

        @Override
        public final void onStarted(String fileId, long size, long total) {
            // Keeps fileId and size for the release step and for the finish and fail reports. It
            // then maps fileId to ticket so PauseTask and CancelTask can resolve the handle.
            this.fileId = fileId;
            this.size = size;
            handleTickets.put(fileId, ticket);
            try {
                callback.onStarted(fileId, size, total);
            } catch (RemoteException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        @Override
        public final void onProgress(long progress, long speed) {
            try {
                callback.onProgress(progress, speed);
            } catch (RemoteException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        @Override
        public final void onFinished(long total) {
            // Entries are dropped before the remote side is told, so a pause or cancel for this
            // handle after it finishes is only logged as invalid.
            release();
            try {
                callback.onFinished(size, total);
            } catch (RemoteException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        @Override
        public final void onFailed(int errorCode) {
            release();
            try {
                // Sends an empty message and the size kept from onStarted, which is still 0 if the
                // task never started.
                callback.onFailed(errorCode, "", size);
            } catch (RemoteException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        @Override
        public final void onPaused() {
            // Pause keeps both map entries, so the handle can still be resolved for a later cancel
            // or resumed download.
            try {
                callback.onPaused();
            } catch (RemoteException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        @Override
        public final void onCanceled(int errorCode) {
            release();
            try {
                callback.onCanceled();
            } catch (RemoteException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        /**
         * Removes by fileId and by ticket, the keys used when they were inserted.
         */
        private void release() {
            handleTickets.remove(fileId);
            downloaders.remove(ticket);
        }
    }
}
