/*
 * Each tracked call reports to PlaybackTracker first, inside a try that only logs, so a tracker
 * error does not stop the app's call; the wrapped player acts after that. The constructor puts one
 * TrackingListener on the wrapped player for the prepared, info, error and completion events,
 * while the app's listeners for those four events live only in this wrapper's fields. Every other
 * listener setter goes straight to the wrapped player, so those callbacks get the wrapped player
 * as their MediaPlayer argument and not this wrapper.
 */
package com.baidu.xray.agent.playback.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.DeniedByServerException;
import android.media.MediaDataSource;
import android.media.MediaDrm;
import android.media.MediaPlayer;
import android.media.MediaTimestamp;
import android.media.PlaybackParams;
import android.media.ResourceBusyException;
import android.media.SyncParams;
import android.media.UnsupportedSchemeException;
import android.media.VolumeShaper;
import android.net.Uri;
import android.os.Handler;
import android.os.PersistableBundle;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.baidu.xray.agent.instrument.XrayIjkAndroidPlayerListenerInstrument;
import com.baidu.xray.agent.playback.PlaybackTracker;
import com.baidu.xray.agent.util.Logger;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.HttpCookie;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for a plain android.media.MediaPlayer created by the app: every public method is
 * handed on to the wrapped player, and the calls and events are reported to PlaybackTracker as
 * the hooks of ijk's AndroidMediaPlayer report them (player kind 3, "sys"). The wrapper's own
 * MediaPlayer (from super()) stays idle. The app's prepared, info, error and completion
 * listeners are called after the tracker, with this wrapper as the player.
 */
public class MediaPlayerWrapper extends MediaPlayer {
    /**
     * Does all of the real playback. It is null only while super() runs, which is why the methods
     * the constructor calls check it.
     */
    private final MediaPlayer player;

    /**
     * The app's listeners, which TrackingListener calls after tracking. A null field means that
     * event is tracked and nothing else.
     */
    private OnPreparedListener onPreparedListener;
    private OnInfoListener onInfoListener;
    private OnErrorListener onErrorListener;
    private OnCompletionListener onCompletionListener;

    public MediaPlayerWrapper(MediaPlayer player) {
        super();
        this.player = player;
        // Attached at once, like AndroidMediaPlayer's listener holder, so events are tracked
        // whether or not the app sets its own listeners.
        TrackingListener listener = new TrackingListener();
        // These four slots on the wrapped player keep holding the TrackingListener. For that
        // reason the matching setters below store the app's listener instead of forwarding it,
        // since forwarding would replace the tracking one.
        player.setOnPreparedListener(listener);
        player.setOnInfoListener(listener);
        player.setOnErrorListener(listener);
        player.setOnCompletionListener(listener);
    }

    private void trackDataSource(Object source, String kind) {
        try {
            // The session config is set before the source, on every setDataSource overload. A null
            // source is still reported, as the kind name plus " == null error!", for example "Uri
            // == null error!".
            PlaybackTracker.getInstance().setSessionConfig("", "hw", "sys", 3);
            PlaybackTracker.getInstance().setDataSource(source != null ? source.toString() : kind + " == null error!");
        } catch (Exception e) {
            Logger.error("setDataSource error!", e);
        }
    }

    private void trackSeek(long msec) {
        try {
            // Both positions go to the tracker in whole seconds by integer division. Seeking from
            // 12500 ms to 3999 ms reports 12 and 3.
            PlaybackTracker.getInstance().onSeekTo(player.getCurrentPosition() / 1000, msec / 1000);
        } catch (Exception e) {
            Logger.error("seekTo error!", e);
        }
    }

    /**
     * stop and reset only end the tracked session, while release also releases the tracker. Either
     * way this runs before the wrapped player acts.
     */
    private void trackEnd(boolean release) {
        try {
            PlaybackTracker.getInstance().end();
            if (release) {
                PlaybackTracker.getInstance().release();
            }
        } catch (Exception e) {
            Logger.error("end error!", e);
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        trackDataSource(uri, "Uri");
        player.setDataSource(context, uri);
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers, List<HttpCookie> cookies) throws IOException {
        trackDataSource(uri, "Uri");
        player.setDataSource(context, uri, headers, cookies);
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        trackDataSource(uri, "Uri");
        player.setDataSource(context, uri, headers);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        trackDataSource(path, "path");
        player.setDataSource(path);
    }

    @Override
    public void setDataSource(String path, Map<String, String> headers) throws IOException {
        trackDataSource(path, "path");
        player.setDataSource(path, headers);
    }

    @Override
    public void setDataSource(AssetFileDescriptor afd) throws IOException {
        trackDataSource(afd, "AssetFileDescriptor");
        player.setDataSource(afd);
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IOException {
        trackDataSource(fd, "FileDescriptor");
        player.setDataSource(fd);
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        trackDataSource(fd, "FileDescriptor");
        player.setDataSource(fd, offset, length);
    }

    @Override
    public void setDataSource(MediaDataSource dataSource) {
        // A non-null source is reported as "MediaDataSource:" plus its toString. A null source is
        // passed on as null, so it is reported with the MediaDataSource null message.
        trackDataSource(dataSource == null ? null : "MediaDataSource:" + dataSource, "MediaDataSource");
        player.setDataSource(dataSource);
    }

    @Override
    public void prepare() throws IOException {
        // Not tracked here. The prepared event arrives later through TrackingListener, whether the
        // app uses prepare or prepareAsync.
        player.prepare();
    }

    @Override
    public void prepareAsync() {
        player.prepareAsync();
    }

    @Override
    public void start() {
        try {
            // Reported before the wrapped player starts, so the tracker hears of the start even if
            // player.start() then throws.
            PlaybackTracker.getInstance().start();
        } catch (Exception e) {
            Logger.error("start error!", e);
        }
        player.start();
    }

    @Override
    public void stop() {
        trackEnd(false);
        player.stop();
    }

    @Override
    public void pause() {
        try {
            // The position is given in seconds as a float, without truncation: 12500 ms gives
            // 12.5.
            PlaybackTracker.getInstance().onPause(player.getCurrentPosition() / 1000f);
        } catch (Exception e) {
            Logger.error("pause error!", e);
        }
        player.pause();
    }

    @Override
    public void seekTo(long msec, int mode) {
        trackSeek(msec);
        player.seekTo(msec, mode);
    }

    @Override
    public void seekTo(int msec) {
        trackSeek(msec);
        player.seekTo(msec);
    }

    @Override
    public void reset() {
        trackEnd(false);
        player.reset();
    }

    @Override
    public void release() {
        // Tracking is ended and released before the wrapped player is freed, then the wrapper's
        // own player is released.
        trackEnd(true);
        player.release();
        // Frees the idle player of this wrapper as well.
        super.release();
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        // Stored and not forwarded, because the wrapped player's slot must keep the
        // TrackingListener. The same holds for the other three setters here.
        onPreparedListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    /**
     * Tracks the wrapped player's events as XrayIjkAndroidPlayerListenerInstrument does, then
     * hands them to the app's listener with the wrapper as the player.
     */
    private class TrackingListener implements OnPreparedListener, OnInfoListener, OnErrorListener, OnCompletionListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // The instrument receives mp, the wrapped player, while the app receives the wrapper
            // that it created and holds.
            XrayIjkAndroidPlayerListenerInstrument.onPrepared(mp);
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(MediaPlayerWrapper.this);
            }
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            XrayIjkAndroidPlayerListenerInstrument.onInfo(mp, what, extra);
            // Returns false when the app has no info listener, which reports the info as not
            // handled.
            return onInfoListener != null && onInfoListener.onInfo(MediaPlayerWrapper.this, what, extra);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            XrayIjkAndroidPlayerListenerInstrument.onError(mp, what, extra);
            // Returns false when the app has no error listener. MediaPlayer then calls its
            // completion listener, which is TrackingListener, so onCompletion is tracked and
            // passed on as well.
            return onErrorListener != null && onErrorListener.onError(MediaPlayerWrapper.this, what, extra);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            XrayIjkAndroidPlayerListenerInstrument.onCompletion(mp);
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(MediaPlayerWrapper.this);
            }
        }
    }

    // Everything below is handed on to the wrapped player unchanged.

    @Override
    public void setDisplay(SurfaceHolder sh) {
        // The surface and display go to the wrapped player. The wrapper's own player never gets a
        // source, so it never renders.
        player.setDisplay(sh);
    }

    @Override
    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    @Override
    public void setVideoScalingMode(int mode) {
        player.setVideoScalingMode(mode);
    }

    @Override
    public VolumeShaper createVolumeShaper(VolumeShaper.Configuration configuration) {
        return player.createVolumeShaper(configuration);
    }

    @Override
    public boolean setPreferredDevice(AudioDeviceInfo deviceInfo) {
        return player.setPreferredDevice(deviceInfo);
    }

    @Override
    public AudioDeviceInfo getPreferredDevice() {
        return player.getPreferredDevice();
    }

    @Override
    public AudioDeviceInfo getRoutedDevice() {
        // Routing queries and routing listeners deal with the wrapped player's audio output, since
        // only that player plays.
        return player.getRoutedDevice();
    }

    @Override
    public void addOnRoutingChangedListener(OnRoutingChangedListener listener, Handler handler) {
        player.addOnRoutingChangedListener(listener, handler);
    }

    @Override
    public void removeOnRoutingChangedListener(OnRoutingChangedListener listener) {
        player.removeOnRoutingChangedListener(listener);
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        // Any wake lock is held by the wrapped player while it plays.
        player.setWakeMode(context, mode);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        player.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    @Override
    public PersistableBundle getMetrics() {
        return player.getMetrics();
    }

    // MediaPlayer's constructor calls isPlaying, getCurrentPosition and getAudioSessionId before
    // the wrapped player is set; those calls are answered by the wrapper's own player.
    @Override
    public boolean isPlaying() {
        return player == null ? super.isPlaying() : player.isPlaying();
    }

    @Override
    public void setPlaybackParams(PlaybackParams params) {
        player.setPlaybackParams(params);
    }

    @Override
    public PlaybackParams getPlaybackParams() {
        return player.getPlaybackParams();
    }

    @Override
    public void setSyncParams(SyncParams params) {
        player.setSyncParams(params);
    }

    @Override
    public SyncParams getSyncParams() {
        return player.getSyncParams();
    }

    @Override
    public MediaTimestamp getTimestamp() {
        return player.getTimestamp();
    }

    @Override
    public int getCurrentPosition() {
        // The tracking helpers read this through player.getCurrentPosition() directly, so they
        // always see the wrapped player's position.
        return player == null ? super.getCurrentPosition() : player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public void setNextMediaPlayer(MediaPlayer next) {
        // A wrapper passed as next is unwrapped, so the chain links two players that hold media
        // and not the idle player inside the next wrapper.
        player.setNextMediaPlayer(next instanceof MediaPlayerWrapper ? ((MediaPlayerWrapper) next).player : next);
    }

    @Override
    public void setAudioStreamType(int streamtype) {
        player.setAudioStreamType(streamtype);
    }

    @Override
    public void setAudioAttributes(AudioAttributes attributes) {
        player.setAudioAttributes(attributes);
    }

    @Override
    public void setLooping(boolean looping) {
        player.setLooping(looping);
    }

    @Override
    public boolean isLooping() {
        return player.isLooping();
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        player.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void setAudioSessionId(int sessionId) {
        player.setAudioSessionId(sessionId);
    }

    @Override
    public int getAudioSessionId() {
        return player == null ? super.getAudioSessionId() : player.getAudioSessionId();
    }

    @Override
    public void attachAuxEffect(int effectId) {
        player.attachAuxEffect(effectId);
    }

    @Override
    public void setAuxEffectSendLevel(float level) {
        player.setAuxEffectSendLevel(level);
    }

    @Override
    public TrackInfo[] getTrackInfo() {
        return player.getTrackInfo();
    }

    @Override
    public void addTimedTextSource(String path, String mimeType) throws IOException {
        player.addTimedTextSource(path, mimeType);
    }

    @Override
    public void addTimedTextSource(Context context, Uri uri, String mimeType) throws IOException {
        player.addTimedTextSource(context, uri, mimeType);
    }

    @Override
    public void addTimedTextSource(FileDescriptor fd, String mimeType) {
        player.addTimedTextSource(fd, mimeType);
    }

    @Override
    public void addTimedTextSource(FileDescriptor fd, long offset, long length, String mime) {
        player.addTimedTextSource(fd, offset, length, mime);
    }

    @Override
    public int getSelectedTrack(int trackType) {
        return player.getSelectedTrack(trackType);
    }

    @Override
    public void selectTrack(int index) {
        player.selectTrack(index);
    }

    @Override
    public void deselectTrack(int index) {
        player.deselectTrack(index);
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        // Forwarded unchanged, so buffering, seek and size callbacks receive the wrapped player,
        // not this wrapper, and are not tracked.
        player.setOnBufferingUpdateListener(listener);
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        player.setOnSeekCompleteListener(listener);
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        player.setOnVideoSizeChangedListener(listener);
    }

    @Override
    public void setOnTimedTextListener(OnTimedTextListener listener) {
        player.setOnTimedTextListener(listener);
    }

    @Override
    public void setOnSubtitleDataListener(OnSubtitleDataListener listener, Handler handler) {
        player.setOnSubtitleDataListener(listener, handler);
    }

    @Override
    public void setOnSubtitleDataListener(OnSubtitleDataListener listener) {
        player.setOnSubtitleDataListener(listener);
    }

    @Override
    public void clearOnSubtitleDataListener() {
        player.clearOnSubtitleDataListener();
    }

    @Override
    public void setOnMediaTimeDiscontinuityListener(OnMediaTimeDiscontinuityListener listener, Handler handler) {
        player.setOnMediaTimeDiscontinuityListener(listener, handler);
    }

    @Override
    public void setOnMediaTimeDiscontinuityListener(OnMediaTimeDiscontinuityListener listener) {
        player.setOnMediaTimeDiscontinuityListener(listener);
    }

    @Override
    public void clearOnMediaTimeDiscontinuityListener() {
        player.clearOnMediaTimeDiscontinuityListener();
    }

    @Override
    public void setOnTimedMetaDataAvailableListener(OnTimedMetaDataAvailableListener listener) {
        player.setOnTimedMetaDataAvailableListener(listener);
    }

    @Override
    public void setOnDrmConfigHelper(OnDrmConfigHelper listener) {
        player.setOnDrmConfigHelper(listener);
    }

    @Override
    public void setOnDrmInfoListener(OnDrmInfoListener listener) {
        player.setOnDrmInfoListener(listener);
    }

    @Override
    public void setOnDrmInfoListener(OnDrmInfoListener listener, Handler handler) {
        player.setOnDrmInfoListener(listener, handler);
    }

    @Override
    public void setOnDrmPreparedListener(OnDrmPreparedListener listener) {
        player.setOnDrmPreparedListener(listener);
    }

    @Override
    public void setOnDrmPreparedListener(OnDrmPreparedListener listener, Handler handler) {
        player.setOnDrmPreparedListener(listener, handler);
    }

    @Override
    public DrmInfo getDrmInfo() {
        return player.getDrmInfo();
    }

    @Override
    public void prepareDrm(UUID uuid) throws UnsupportedSchemeException, ResourceBusyException,
            ProvisioningNetworkErrorException, ProvisioningServerErrorException {
        // All DRM state is set up on the wrapped player, the one holding the data source, so DRM
        // calls made afterwards must also reach it.
        player.prepareDrm(uuid);
    }

    @Override
    public void releaseDrm() throws NoDrmSchemeException {
        player.releaseDrm();
    }

    @Override
    public MediaDrm.KeyRequest getKeyRequest(byte[] keySetId, byte[] initData, String mimeType, int keyType,
            Map<String, String> optionalParameters) throws NoDrmSchemeException {
        return player.getKeyRequest(keySetId, initData, mimeType, keyType, optionalParameters);
    }

    @Override
    public byte[] provideKeyResponse(byte[] keySetId, byte[] response) throws NoDrmSchemeException, DeniedByServerException {
        return player.provideKeyResponse(keySetId, response);
    }

    @Override
    public void restoreKeys(byte[] keySetId) throws NoDrmSchemeException {
        player.restoreKeys(keySetId);
    }

    @Override
    public String getDrmPropertyString(String propertyName) throws NoDrmSchemeException {
        return player.getDrmPropertyString(propertyName);
    }

    @Override
    public void setDrmPropertyString(String propertyName, String value) throws NoDrmSchemeException {
        // Acts on the DRM session prepared on the wrapped player, and its NoDrmSchemeException
        // passes through to the app.
        player.setDrmPropertyString(propertyName, value);
    }
}
