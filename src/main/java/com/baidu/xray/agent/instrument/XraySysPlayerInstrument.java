/*
 * Returns a MediaPlayerWrapper around a plain framework MediaPlayer and passes any other player
 * through unchanged.
 */
package com.baidu.xray.agent.instrument;

import android.media.MediaPlayer;

import com.baidu.xray.agent.playback.media.MediaPlayerWrapper;

/**
 * Android内置播放器嵌入 接口
 *
 */
public class XraySysPlayerInstrument {

    public static MediaPlayer newQapmSysMediaPlayer(MediaPlayer player) {
        // The exact class-name match leaves null and subclasses unwrapped.
        if (player != null && player.getClass().getName().equals("android.media.MediaPlayer")) {
            return new MediaPlayerWrapper(player);
        } else {
            return player;
        }
    }
}
