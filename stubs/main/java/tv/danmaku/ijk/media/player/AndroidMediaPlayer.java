/*
 * Stand-in for ijkplayer's tv.danmaku.ijk.media.player.AndroidMediaPlayer, ijk's player over the
 * system android.media.MediaPlayer. The app brings the real ijkplayer library. This copy hands
 * each call to its MediaPlayer, and its listener holder (where the agent's listener hooks are
 * injected) passes the MediaPlayer's events on to the app's IMediaPlayer listeners.
 */
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;

import java.io.IOException;

public class AndroidMediaPlayer extends AbstractMediaPlayer {
    private final MediaPlayer mediaPlayer = new MediaPlayer();

    public AndroidMediaPlayer() {
        ListenerHolder holder = new ListenerHolder();
        mediaPlayer.setOnPreparedListener(holder);
        mediaPlayer.setOnCompletionListener(holder);
        mediaPlayer.setOnInfoListener(holder);
        mediaPlayer.setOnErrorListener(holder);
        mediaPlayer.setOnSeekCompleteListener(holder);
    }

    public MediaPlayer getInternalMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Passes the path on unchanged; the real ijkplayer version parses it as a Uri and, for a file
     * scheme, gives MediaPlayer only the Uri's path.
     */
    public void setDataSource(String path) throws IOException {
        mediaPlayer.setDataSource(path);
    }

    public void prepareAsync() throws IllegalStateException {
        mediaPlayer.prepareAsync();
    }

    public void start() throws IllegalStateException {
        mediaPlayer.start();
    }

    public void stop() throws IllegalStateException {
        mediaPlayer.stop();
    }

    public void pause() throws IllegalStateException {
        mediaPlayer.pause();
    }

    public void reset() {
        mediaPlayer.reset();
    }

    public void release() {
        mediaPlayer.release();
        resetListeners();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void seekTo(long msec) throws IllegalStateException {
        mediaPlayer.seekTo((int) msec);
    }

    public long getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return mediaPlayer.getDuration();
    }

    public int getVideoWidth() {
        return mediaPlayer.getVideoWidth();
    }

    public int getVideoHeight() {
        return mediaPlayer.getVideoHeight();
    }

    public void setLooping(boolean looping) {
        mediaPlayer.setLooping(looping);
    }

    public boolean isLooping() {
        return mediaPlayer.isLooping();
    }

    /**
     * As an inner class, this holder keeps its player strongly reachable from the MediaPlayer; the
     * real ijkplayer holder keeps only a weak reference.
     */
    private class ListenerHolder implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            notifyOnPrepared();
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            notifyOnCompletion();
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            return notifyOnInfo(what, extra);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return notifyOnError(what, extra);
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            notifyOnSeekComplete();
        }
    }
}
