/*
 * Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IjkMediaPlayer. The app brings the real
 * ijkplayer library, whose player runs in native ffmpeg code. This copy loads nothing native: a
 * run sets what the engine would report (video size, duration, position, TCP speed, decoder) and
 * sends the engine's event messages (1 prepared, 2 completion, 100 error, 200 info) through the
 * EventHandler, whose handleMessage is where the agent's hook is injected.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class IjkMediaPlayer extends AbstractMediaPlayer {
    public static final int MEDIA_PREPARED = 1;
    public static final int MEDIA_PLAYBACK_COMPLETE = 2;
    public static final int MEDIA_ERROR = 100;
    public static final int MEDIA_INFO = 200;

    private final EventHandler eventHandler;
    private String dataSource;
    private boolean playing;
    private boolean looping;
    private int videoWidth;
    private int videoHeight;
    private long duration;
    private long currentPosition;
    private long tcpSpeed;
    private int videoDecoder;

    public IjkMediaPlayer() {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        eventHandler = new EventHandler(this, looper);
    }

    public EventHandler getEventHandler() {
        return eventHandler;
    }

    public void setDataSource(String path) {
        dataSource = path;
    }

    /**
     * Only checks that a source is set; unlike the real player, nothing is prepared and no
     * prepared event follows, so a run must send message 1 to the EventHandler itself.
     */
    public void prepareAsync() throws IllegalStateException {
        if (dataSource == null) {
            throw new IllegalStateException("no data source");
        }
    }

    public void start() throws IllegalStateException {
        playing = true;
    }

    public void stop() throws IllegalStateException {
        playing = false;
    }

    public void pause() throws IllegalStateException {
        playing = false;
    }

    public void reset() {
        playing = false;
        dataSource = null;
        currentPosition = 0;
    }

    public void release() {
        reset();
        resetListeners();
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Fires onSeekComplete at once on the caller's thread; the real player seeks in native code
     * and reports completion later through an event message, which handleMessage here ignores.
     */
    public void seekTo(long msec) throws IllegalStateException {
        currentPosition = msec;
        notifyOnSeekComplete();
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public boolean isLooping() {
        return looping;
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public void setCurrentPosition(long position) {
        currentPosition = position;
    }

    public long getCurrentPosition() {
        return currentPosition;
    }

    public void setTcpSpeed(long tcpSpeed) {
        this.tcpSpeed = tcpSpeed;
    }

    public long getTcpSpeed() {
        return tcpSpeed;
    }

    public void setVideoDecoder(int videoDecoder) {
        this.videoDecoder = videoDecoder;
    }

    public int getVideoDecoder() {
        return videoDecoder;
    }

    /**
     * Handles the engine's event messages on the player's looper; holds the player weakly.
     */
    public static class EventHandler extends Handler {
        public final WeakReference<IjkMediaPlayer> mWeakPlayer;

        public EventHandler(IjkMediaPlayer player, Looper looper) {
            super(looper);
            mWeakPlayer = new WeakReference<IjkMediaPlayer>(player);
        }

        @Override
        public void handleMessage(Message msg) {
            IjkMediaPlayer player = mWeakPlayer.get();
            if (player == null) {
                return;
            }
            switch (msg.what) {
                case MEDIA_PREPARED:
                    player.notifyOnPrepared();
                    break;
                case MEDIA_PLAYBACK_COMPLETE:
                    player.playing = false;
                    player.notifyOnCompletion();
                    break;
                case MEDIA_ERROR:
                    player.playing = false;
                    if (!player.notifyOnError(msg.arg1, msg.arg2)) {
                        player.notifyOnCompletion();
                    }
                    break;
                case MEDIA_INFO:
                    player.notifyOnInfo(msg.arg1, msg.arg2);
                    break;
                default:
                    break;
            }
        }
    }
}
