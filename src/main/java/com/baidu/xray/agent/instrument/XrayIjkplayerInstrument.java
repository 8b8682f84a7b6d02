/*
 * Hooks injected into ijkplayer's AbstractMediaPlayer methods and its message handler report one
 * playback session to PlaybackTracker. The setDataSource overloads set the session config and
 * record a text description of the source. start begins tracking and launches a Timer that samples
 * TCP speed every minute, and pause, stop, reset, release and the completion message cancel that
 * timer. stop, reset, release and completion also end the session. The one static timer is shared
 * by every player instance, so a second player's start cancels the first player's sampler.
 * handleMessage maps native event codes to tracker calls, and invokeSeekTo reports from and to
 * seconds around the real seek.
 */
package com.baidu.xray.agent.instrument;

import android.os.Message;

import com.baidu.xray.agent.playback.PlaybackTracker;
import com.baidu.xray.agent.util.Logger;

import java.io.FileDescriptor;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

/**
 * 播放器原生IjkPlayer
 */

public class XrayIjkplayerInstrument {
    // 播放事件回调
    private static final int MEDIA_NOP = 0;
    /**
     * These are the msg.what codes seen by handleMessage; only PREPARED, PLAYBACK_COMPLETE, INFO
     * and ERROR have cases, so every other code passes through with no action.
     */
    private static final int MEDIA_PREPARED = 1;
    private static final int MEDIA_PLAYBACK_COMPLETE = 2;
    private static final int MEDIA_BUFFERING_UPDATE = 3;
    private static final int MEDIA_SEEK_COMPLETE = 4;
    private static final int MEDIA_SET_VIDEO_SIZE = 5;
    private static final int MEDIA_TIMED_TEXT = 99;
    private static final int MEDIA_ERROR = 100;
    private static final int MEDIA_INFO = 200;

    /**
     * It is null whenever no sampler is running; start replaces it, and each teardown hook cancels
     * it and sets it back to null.
     */
    private static Timer timer = null;

    // AbstractMediaPlayer.setDataSource(...) 逻辑开始时注入
    public static void setDataSource(Object abstractMediaPlayerObj, String path) {
        // The session config is set again on every setDataSource call, before the source is
        // recorded.
        try {
            PlaybackTracker.getInstance()
                    .setSessionConfig("", "hw",
                            "ijk", 2);
            PlaybackTracker.getInstance().setDataSource(path);
        } catch (Exception e) {
            Logger.error("XrayIjkplayerInstrument setDataSource error!", e);
        }
    }

    // AbstractMediaPlayer.setDataSource(FileDescriptor fd) 逻辑开始时注入
    public static void setDataSource(Object abstractMediaPlayerObj, FileDescriptor fd) {
        try {
            PlaybackTracker.getInstance()
                    .setSessionConfig("", "hw",
                            "ijk", 2);
            // A null descriptor is recorded as a marker string, so the tracker still gets a data
            // source entry.
            if (fd != null) {
                PlaybackTracker.getInstance().setDataSource(fd.toString());
            } else {
                PlaybackTracker.getInstance().setDataSource("FileDescriptor == null error!");
            }
        } catch (Exception e) {
            Logger.error("XrayIjkplayerInstrument setDataSource2 error!", e);
        }
    }

    // AbstractMediaPlayer.setDataSource(IMediaDataSource mediaDataSource) 逻辑开始时注入
    public static void setDataSource(Object abstractMediaPlayerObj, IMediaDataSource mediaDataSource) {
        try {
            PlaybackTracker.getInstance()
                    .setSessionConfig("", "hw",
                            "ijk", 2);
            if (mediaDataSource != null) {
                // Only the object's toString is recorded, with a prefix that sets it apart from
                // path sources.
                PlaybackTracker.getInstance().setDataSource("IMediaDataSource:" + mediaDataSource.toString());
            } else {
                PlaybackTracker.getInstance().setDataSource("IMediaDataSource == null error!");
            }
        } catch (Exception e) {
            Logger.error("XrayIjkplayerInstrument setDataSource3 error!", e);
        }
    }

    // AbstractMediaPlayer.start() 逻辑开始时注入
    // 每分钟记录一次网络速度
    public static void start(Object abstractMediaPlayerObj) {
        try {
            // Cancelling the old timer first means that repeated start calls, such as a resume
            // after pause, leave no earlier sampler running.
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
            PlaybackTracker.getInstance().start();
        } catch (Exception e) {
            Logger.error("start timer error!", e);
        }
        // This is a separate try, so a tracker failure above still lets the sampler be created.
        try {
            timer = new Timer();
            // With delay 0 and period 60000 ms, the first sample is taken at once on the Timer's
            // own thread and then every 60 s after that.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Only IjkMediaPlayer provides getTcpSpeed, so for other players the timer
                        // runs but reports nothing.
                        if (abstractMediaPlayerObj != null && abstractMediaPlayerObj instanceof IjkMediaPlayer) {
                            float speed = ((IjkMediaPlayer) abstractMediaPlayerObj).getTcpSpeed();
                            if (speed > 0) {
                                // Readings of zero or less are skipped, and the cast truncates, so
                                // 1234.7 becomes 1234.
                                PlaybackTracker.getInstance().onNetworkSpeed((int) speed);
                            }
                        }
                    } catch (Exception e) {
                        Logger.error("start keepPlaying and networkSpeed error!", e);
                    }
                }
            }, 0, 60 * 1000);
        } catch (Exception e) {
            Logger.error("monitor in timer error!", e);
        }
    }

    // AbstractMediaPlayer.stop() 逻辑开始时注入
    public static void stop(Object abstractMediaPlayerObj) {
        try {
            // The session ends before the sampler is torn down.
            PlaybackTracker.getInstance().end();
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        } catch (Exception e) {
            Logger.error("stop timer error!", e);
        }
    }

    // AbstractMediaPlayer.pause() 逻辑开始时注入
    public static void pause(Object abstractMediaPlayerObj) {
        try {
            // Only an IjkMediaPlayer is reported and has its timer cancelled here; for other
            // players the sampler keeps running. The position in milliseconds becomes fractional
            // seconds, so 2500 ms gives 2.5.
            if (abstractMediaPlayerObj != null && abstractMediaPlayerObj instanceof IjkMediaPlayer) {
                IjkMediaPlayer player = (IjkMediaPlayer) abstractMediaPlayerObj;
                PlaybackTracker.getInstance().onPause(player.getCurrentPosition() / 1000F);
                if (timer != null) {
                    timer.cancel();
                }
                timer = null;
            }
        } catch (Exception e) {
            Logger.error("pause timer error!", e);
        }
    }

    // AbstractMediaPlayer.reset() 逻辑开始时注入
    public static void reset(Object abstractMediaPlayerObj) {
        try {
            PlaybackTracker.getInstance().end();
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        } catch (Exception e) {
            Logger.error("reset timer error!", e);
        }
    }

    // AbstractMediaPlayer.release() 逻辑开始时注入
    public static void release(Object abstractMediaPlayerObj) {
        try {
            PlaybackTracker.getInstance().end();
            // Unlike stop and reset, this also releases the tracker after ending the session.
            PlaybackTracker.getInstance().release();
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        } catch (Exception e) {
            Logger.error("release timer error!", e);
        }
    }

    public static void handleMessage(Message msg, Object weakThis) {
        try {
            IjkMediaPlayer player = null;
            // Anything that is not a WeakReference, or a reference whose player has been
            // collected, leaves player null, and the message is then ignored. A referent of
            // another type fails the cast, and the outer catch logs it.
            if (weakThis != null && weakThis instanceof WeakReference) {
                player = (IjkMediaPlayer) ((WeakReference<?>) weakThis).get();
            }
            if (msg == null || player == null) {
                return;
            }
            switch (msg.what) {
                // MEDIA_PREPARED
                case MEDIA_PREPARED:
                    // The decoder and TCP speed are read from the player at the moment it becomes
                    // prepared.
                    PlaybackTracker.getInstance().onPrepared(player.getVideoWidth(),
                            player.getVideoHeight(),
                            player.getDuration(),
                            player.getVideoDecoder(),
                            player.getTcpSpeed(),
                            player.isLooping());
                    break;
                // MEDIA_PLAYBACK_COMPLETE
                case MEDIA_PLAYBACK_COMPLETE:
                    PlaybackTracker.getInstance().end();
                    // Timer teardown has its own guard, so its failure is logged under its own
                    // message after end has run.
                    try {
                        if (timer != null) {
                            timer.cancel();
                        }
                        timer = null;
                    } catch (Exception e1) {
                        Logger.error("MEDIA_PLAYBACK_COMPLETE error!", e1);
                    }
                    break;
                // MEDIA_INFO
                case MEDIA_INFO:
                    // Only arg1, the info code, is passed on, together with the player's current
                    // position.
                    PlaybackTracker.getInstance().onMediaInfo(msg.arg1, player.getCurrentPosition());
                    break;
                // MEDIA_ERROR
                case MEDIA_ERROR:
                    // The whole Message goes to the tracker, which reads the error fields itself.
                    PlaybackTracker.getInstance().onErrorMessage(msg);
                    break;
            }
        } catch (Exception e) {
            Logger.error("handleMessage error!", e);
        }
    }

    // AbstractMediaPlayer seek waypoint 逻辑开始时注入([long msec]的情况)
    public static void invokeSeekTo(AbstractMediaPlayer abstractMediaPlayer, long msec) {
        Logger.log("seekTo 注入成功！！");
        if (abstractMediaPlayer != null) {
            try {
                long fromTimeSeconds;
                if (abstractMediaPlayer instanceof IjkMediaPlayer) {
                    IjkMediaPlayer mediaPlayer = (IjkMediaPlayer) abstractMediaPlayer;
                    // Integer division truncates milliseconds to whole seconds, so 65900 ms
                    // becomes 65 and a target of 130500 ms becomes 130.
                    fromTimeSeconds = mediaPlayer.getCurrentPosition() / 1000L;
                    long toTimeSeconds = msec / 1000L;
                    // The seek is performed even if reporting throws.
                    try {
                        PlaybackTracker.getInstance().onSeekTo(fromTimeSeconds, toTimeSeconds);
                    } finally {
                        mediaPlayer.seekTo(msec);
                    }
                } else {
                    // Players that are not ijk are seeked with no report.
                    abstractMediaPlayer.seekTo(msec);
                }
            } catch (Exception e) {
                // An exception from the seek itself is also caught here and logged, so it never
                // reaches the caller.
                Logger.error("invokeSeekTo error!", e);
            }
        }
    }

    // IMediaPlayer seek waypoint 逻辑开始时注入([long msec]的情况)
    public static void invokeSeekTo(IMediaPlayer iMediaPlayer, long msec) {
        Logger.log("seekTo 注入成功！");
        if (iMediaPlayer != null) {
            try {
                long fromTimeSeconds;
                // This follows the same flow as the AbstractMediaPlayer overload, for callers that
                // hold the IMediaPlayer interface.
                if (iMediaPlayer instanceof IjkMediaPlayer) {
                    IjkMediaPlayer mediaPlayer = (IjkMediaPlayer) iMediaPlayer;
                    fromTimeSeconds = mediaPlayer.getCurrentPosition() / 1000L;
                    long toTimeSeconds = msec / 1000L;
                    try {
                        PlaybackTracker.getInstance().onSeekTo(fromTimeSeconds, toTimeSeconds);
                    } finally {
                        mediaPlayer.seekTo(msec);
                    }
                } else {
                    iMediaPlayer.seekTo(msec);
                }
            } catch (Exception e) {
                Logger.error("invokeSeekTo error!", e);
            }
        }

    }
}
