/*
 * Static hooks run from framework MediaPlayer listener callbacks and forward playback events to
 * the shared PlaybackTracker singleton. Completion ends the session, errors pass what and extra,
 * info passes the code plus the current position, and prepared passes size, duration and looping.
 * Each forward is wrapped in try/catch so a tracker failure is logged and never thrown back into
 * the player's callback. The buffering, seek-complete, timed-text and size-change hooks do
 * nothing.
 */
package com.baidu.xray.agent.instrument;

import android.media.MediaPlayer;
import android.media.TimedText;

import com.baidu.xray.agent.playback.PlaybackTracker;
import com.baidu.xray.agent.util.Logger;

/**
 * 播放器原生IjkPlayer
 */

public class XrayIjkAndroidPlayerListenerInstrument {

    // MediaPlayerListener.onBufferingUpdate 回调时注入
    public static void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    // MediaPlayerListener.onCompletion 回调时注入
    public static void onCompletion(MediaPlayer mp) {
        try {
            PlaybackTracker.getInstance().end();
        } catch (Exception e) {
            Logger.error("onCompletion error!", e);
        }
    }

    // MediaPlayerListener.onError 回调时注入
    public static void onError(MediaPlayer mp, int what, int extra) {
        try {
            PlaybackTracker.getInstance().onError(what, extra);
        } catch (Exception e) {
            Logger.error("onError error!", e);
        }
    }

    // MediaPlayerListener.onInfo 回调时注入
    public static void onInfo(MediaPlayer mp, int what, int extra) {
        try {
            // The current position is sent in place of extra.
            PlaybackTracker.getInstance().onMediaInfo(what, mp.getCurrentPosition());
        } catch (Exception e) {
            Logger.error("onInfo error!", e);
        }

    }

    // MediaPlayerListener.onPrepared 回调时注入
    public static void onPrepared(MediaPlayer mp) {
        try {
            // Fixed zeros fill the decoder and speed slots, which the ijk message path fills from
            // IjkMediaPlayer.
            PlaybackTracker.getInstance().onPrepared(mp.getVideoWidth(), mp.getVideoHeight(), mp.getDuration(),
                    0, 0.0f, mp.isLooping());
        } catch (Exception e) {
            Logger.error("onPrepared error!", e);
        }
    }

    // MediaPlayerListener.onSeekComplete 回调时注入
    public static void onSeekComplete(MediaPlayer mp) {
    }

    // MediaPlayerListener.onTimedText 回调时注入
    public static void onTimedText(MediaPlayer mp, TimedText text) {
    }

    // MediaPlayerListener.onVideoSizeChanged 回调时注入
    public static void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }
}
