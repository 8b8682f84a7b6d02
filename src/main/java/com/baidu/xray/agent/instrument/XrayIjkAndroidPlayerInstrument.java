/*
 * Mirrors lifecycle calls on an AndroidMediaPlayer into the shared PlaybackTracker singleton. The
 * setDataSource overloads configure a session and record a text form of the source, and start
 * starts tracking. pause and seekTo report positions converted from milliseconds to seconds. stop,
 * reset and release end the session, and release also releases the tracker. Each method takes the
 * player as its first argument and logs any Exception instead of letting it reach the caller; only
 * pause and seekTo read from the player.
 */
package com.baidu.xray.agent.instrument;

import android.content.Context;
import android.net.Uri;

import com.baidu.xray.agent.util.Logger;
import com.baidu.xray.agent.playback.PlaybackTracker;

import java.io.FileDescriptor;
import java.util.Map;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public class XrayIjkAndroidPlayerInstrument {

    /**
     * Reports the current position in seconds as a float, so 12500 ms becomes 12.5f. Anything
     * other than an AndroidMediaPlayer, including null, is ignored.
     */
    public static void pause(Object androidMediaPlayerObj) {
        try {
            if(androidMediaPlayerObj != null && androidMediaPlayerObj instanceof AndroidMediaPlayer) {
                AndroidMediaPlayer player = (AndroidMediaPlayer)androidMediaPlayerObj;

                PlaybackTracker.getInstance().onPause(player.getCurrentPosition() / 1000f);
            }
        } catch(Exception e) {
            Logger.error("pause error!", e);
        }
    }

    public static void release(Object androidMediaPlayerObj) {
        try {

            // end runs before release, so the session is closed before the tracker is released.
            // Both share one try, so if end throws, release is skipped.
            PlaybackTracker.getInstance().end();
            PlaybackTracker.getInstance().release();
        } catch(Exception e) {
            Logger.error("release error!", e);
        }

    }

    /**
     * Unlike release, reset and stop only call end and do not release the tracker.
     */
    public static void reset(Object androidMediaPlayerObj) {
        try {
            PlaybackTracker.getInstance().end();
        } catch(Exception e) {
            Logger.error("reset error!", e);
        }
    }

    public static void seekTo(Object androidMediaPlayerObj, long msec) {
        try {
            if(androidMediaPlayerObj != null && androidMediaPlayerObj instanceof AndroidMediaPlayer) {
                AndroidMediaPlayer player = (AndroidMediaPlayer)androidMediaPlayerObj;
                // Both positions use integer division, so fractions are dropped: a current
                // position of 12500 ms and a target of 30999 ms are reported as 12 and 30.
                long from = player.getCurrentPosition() / 1000;
                long to = msec / 1000;
                PlaybackTracker.getInstance().onSeekTo(from, to);
            }
        } catch(Exception e) {
            Logger.error("seekTo error!", e);
        }

    }

    public static void setDataSource(Object androidMediaPlayerObj, Context context, Uri uri) {
        try {
            // setSessionConfig is called before setDataSource in every overload, with the same
            // fixed arguments, so the init record carries the player type.
            PlaybackTracker.getInstance().setSessionConfig("","hw","sys",3);
            // A null source is reported as a fixed message string rather than skipped, so the
            // session still gets a data source value.
            if(uri != null) {
                PlaybackTracker.getInstance().setDataSource(uri.toString());
            } else {
                PlaybackTracker.getInstance().setDataSource("Uri == null error!");
            }
        } catch(Exception e) {
            Logger.error("setDataSource error!", e);
        }
    }

    public static void setDataSource(Object androidMediaPlayerObj, Context context, Uri uri, Map<String, String> headers) {

        try {
            PlaybackTracker.getInstance().setSessionConfig("","hw","sys",3);
            if(uri != null) {
                PlaybackTracker.getInstance().setDataSource(uri.toString());
            } else {
                PlaybackTracker.getInstance().setDataSource("Uri == null error!");
            }
        } catch(Exception e) {
            Logger.error("setDataSource error!", e);
        }
    }

    public static void setDataSource(Object androidMediaPlayerObj, FileDescriptor fd) {

        try {
            PlaybackTracker.getInstance().setSessionConfig("","hw","sys",3);
            if(fd != null) {
                // Only the descriptor's toString is recorded, since a FileDescriptor exposes no
                // path.
                PlaybackTracker.getInstance().setDataSource(fd.toString());
            } else {
                PlaybackTracker.getInstance().setDataSource("FileDescriptor == null error!");
            }
        } catch(Exception e) {
            Logger.error("setDataSource error!", e);
        }
    }

    public static void setDataSource(Object androidMediaPlayerObj, String path) {
        try {
            PlaybackTracker.getInstance().setSessionConfig("","hw","sys",3);
            if(path != null) {
                PlaybackTracker.getInstance().setDataSource(path);
            } else {
                PlaybackTracker.getInstance().setDataSource("path == null error!");
            }
        } catch(Exception e) {
            Logger.error("setDataSource error!", e);
        }
    }

    public static void setDataSource(Object androidMediaPlayerObj, IMediaDataSource mediaDataSource) {
        try {
            PlaybackTracker.getInstance().setSessionConfig("","hw","sys",3);
            if(mediaDataSource != null) {
                // The "IMediaDataSource:" prefix marks custom data sources and is followed by the
                // object's toString.
                PlaybackTracker.getInstance().setDataSource("IMediaDataSource:"  + mediaDataSource.toString());
            } else {
                PlaybackTracker.getInstance().setDataSource("IMediaDataSource == null error!");
            }
        } catch(Exception e) {
            Logger.error("setDataSource error!", e);
        }
    }

    /**
     * The player argument is not used; the tracker is started whichever player called.
     */
    public static void start(Object androidMediaPlayerObj) {
        try {
            PlaybackTracker.getInstance().start();
        } catch(Exception e) {
            Logger.error("start error!", e);
        }
    }

    public static void stop(Object androidMediaPlayerObj) {
        try {
            PlaybackTracker.getInstance().end();
        } catch(Exception e) {
            Logger.error("stop error!", e);
        }
    }

}
