/*
 * Plays sessions through the ijk player, ijk's AndroidMediaPlayer, the wrapped system MediaPlayer
 * and PlaybackTracker on its own. It calls the Xray hooks where rewritten player code would,
 * beside the real or shadowed player calls. Each test reads the "vd" records with Records.until up
 * to "dealloc" and checks the order of record kinds and chosen fields. These are the URL at index
 * 4, the duration at 8, and seek positions in seconds at 6 and 7. Index 14 is 2 for ijk and 3 for
 * the other players.
 */
package com.baidu.xray.agent.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Message;

import com.baidu.xray.agent.instrument.XrayIjkAndroidPlayerInstrument;
import com.baidu.xray.agent.instrument.XrayIjkAndroidPlayerListenerInstrument;
import com.baidu.xray.agent.instrument.XrayIjkplayerInstrument;
import com.baidu.xray.agent.instrument.XraySysPlayerInstrument;
import com.baidu.xray.agent.playback.PlaybackTracker;
import com.baidu.xray.agent.playback.media.MediaPlayerWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/** Jobs 1-3 of issue 6: the run calls the hooks where rewritten player code would. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    /**
     * Registered in setUp with a 30000 ms duration, which is the duration the Android player
     * sessions report.
     */
    private static final String URL = "http://127.0.0.1:8080/v/movie.mp4";

    @Before
    public void setUp() {
        Records.enable();
        // ShadowMediaPlayer plays only sources it has media info for. 30000 is the duration and 0
        // the preparation delay, so prepareAsync finishes at the next main-looper idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    /** What ijk's rewritten EventHandler.handleMessage does: the hook first, then its own work. */
    private static void event(IjkMediaPlayer player, int what, int arg1, int arg2) {
        IjkMediaPlayer.EventHandler handler = player.getEventHandler();
        Message msg = handler.obtainMessage(what, arg1, arg2);
        // The hook gets the handler's mWeakPlayer and the same Message the handler then handles,
        // so both see identical what, arg1 and arg2.
        XrayIjkplayerInstrument.handleMessage(msg, handler.mWeakPlayer);
        handler.handleMessage(msg);
    }

    @Test
    public void ijkSessionGivesRecordSequence() throws Exception {
        IjkMediaPlayer player = new IjkMediaPlayer();
        // Size, duration and TCP speed are set before the hooks run. They give 1280 in the play
        // record's JSON, 60000 as its duration and 2048 in the networkSpeed record.
        player.setVideoSize(1280, 720);
        player.setDuration(60000);
        player.setTcpSpeed(2048);
        XrayIjkplayerInstrument.setDataSource(player, URL);
        player.setDataSource(URL);
        XrayIjkplayerInstrument.start(player);
        player.start();
        // Waits for the networkSpeed record before driving any player event.
        Records.until("vd", 2, "networkSpeed");
        event(player, IjkMediaPlayer.MEDIA_PREPARED, 0, 0);
        player.setCurrentPosition(3000);
        // 701 and 702 are Android's buffering start and end info codes, giving bufferingStart and
        // bufferingEnd. The 3000 ms position set above becomes the seek's start of 3.
        event(player, IjkMediaPlayer.MEDIA_INFO, 701, 0);
        event(player, IjkMediaPlayer.MEDIA_INFO, 702, 0);
        // No player call follows this hook, yet the position still moves to 42000. That gives the
        // seek's 42 and the pause record's 42.0.
        XrayIjkplayerInstrument.invokeSeekTo(player, 42000);
        assertEquals(42000, player.getCurrentPosition());
        XrayIjkplayerInstrument.pause(player);
        player.pause();
        // This one error event yields both the error and the playFail records, with -1004 as
        // errorInfo.
        event(player, IjkMediaPlayer.MEDIA_ERROR, 1, -1004);
        event(player, IjkMediaPlayer.MEDIA_PLAYBACK_COMPLETE, 0, 0);
        XrayIjkplayerInstrument.release(player);
        player.release();

        List<JSONArray> vd = Records.until("vd", 2, "dealloc");
        assertEquals(Arrays.asList("init", "firstBufferingEnd", "play", "bufferingStart", "bufferingEnd", "seek",
                "pause", "error", "playFail", "end", "dealloc"), Records.kinds(vd));
        for (JSONArray record : vd) {
            assertEquals(record.toString(), 2, record.getInt(14));
        }
        assertEquals(URL, Records.first(vd, "init").getString(4));
        assertEquals(2048, Records.first(vd, "networkSpeed").getInt(10));
        JSONArray play = Records.first(vd, "play");
        assertEquals(60000, play.getLong(8));
        assertEquals(1280, new JSONObject(play.getString(12)).getInt("videoWidth"));
        JSONArray seek = Records.first(vd, "seek");
        assertEquals(3, seek.getLong(6));
        assertEquals(42, seek.getLong(7));
        assertEquals(42.0, Records.first(vd, "pause").getDouble(5), 0.001);
        assertEquals(-1004, new JSONObject(Records.first(vd, "error").getString(11)).getInt("errorInfo"));
        assertEquals("ijk", new JSONObject(Records.first(vd, "playFail").getString(12)).getString("ak"));
        assertEquals(1, new JSONArray(Records.first(vd, "end").getString(13)).length());
    }

    @Test
    public void ijkAndroidPlayerSessionGivesSameRecordsWithoutSpeed() throws Exception {
        AndroidMediaPlayer player = new AndroidMediaPlayer();
        MediaPlayer inner = player.getInternalMediaPlayer();
        XrayIjkAndroidPlayerInstrument.setDataSource(player, URL);
        player.setDataSource(URL);
        player.prepareAsync();
        // Idling lets the shadow finish the zero-delay prepare before onPrepared is called by
        // hand.
        shadowOf(Looper.getMainLooper()).idle();
        // the listener hooks run first in AndroidMediaPlayer's rewritten listener holder
        XrayIjkAndroidPlayerListenerInstrument.onPrepared(inner);
        XrayIjkAndroidPlayerInstrument.start(player);
        player.start();
        // The shadow's 4000 ms position becomes the seek record's start of 4.
        shadowOf(inner).setCurrentPosition(4000);
        XrayIjkAndroidPlayerListenerInstrument.onInfo(inner, 701, 0);
        XrayIjkAndroidPlayerListenerInstrument.onInfo(inner, 702, 0);
        XrayIjkAndroidPlayerInstrument.seekTo(player, 10000);
        player.seekTo(10000);
        XrayIjkAndroidPlayerInstrument.pause(player);
        player.pause();
        XrayIjkAndroidPlayerListenerInstrument.onError(inner, 1, -1004);
        XrayIjkAndroidPlayerListenerInstrument.onCompletion(inner);
        XrayIjkAndroidPlayerInstrument.release(player);
        player.release();

        List<JSONArray> vd = Records.until("vd", 2, "dealloc");
        assertEquals(Arrays.asList("init", "firstBufferingEnd", "play", "bufferingStart", "bufferingEnd", "seek",
                "pause", "error", "playFail", "end", "dealloc"), Records.kinds(vd));
        // kinds covers every record, so unlike the ijk run there is no networkSpeed record.
        assertEquals(vd.size(), Records.kinds(vd).size());
        assertEquals(3, Records.first(vd, "init").getInt(14));
        assertEquals(30000, Records.first(vd, "play").getLong(8));
        assertEquals(4, Records.first(vd, "seek").getLong(6));
        assertEquals("sys", new JSONObject(Records.first(vd, "playFail").getString(12)).getString("ak"));
    }

    @Test
    public void wrappedMediaPlayerPlaysReportsAndCallsAppListeners() throws Exception {
        MediaPlayer inner = new MediaPlayer();
        // The listeners below are set on the wrapper. The "wrapper:" prefixes in heard show they
        // receive the wrapper, not inner, as their player.
        final MediaPlayer mp = XraySysPlayerInstrument.newQapmSysMediaPlayer(inner);
        assertTrue(mp instanceof MediaPlayerWrapper);
        final List<String> heard = new ArrayList<String>();
        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer player, int what, int extra) {
                heard.add((player == mp ? "wrapper:" : "other:") + what);
                return true;
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                heard.add("completion");
            }
        });
        mp.setDataSource(URL);
        mp.prepareAsync();
        shadowOf(Looper.getMainLooper()).idle();
        mp.start();
        // Calls on the wrapper reach the shadowed inner player. It is STARTED here, reports the
        // 30000 duration, and is at END after release.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(inner).getState());
        assertEquals(30000, mp.getDuration());
        shadowOf(inner).invokeInfoListener(701, 0);
        shadowOf(inner).invokeInfoListener(702, 0);
        // an error no listener handles ends in completion, as on a device
        shadowOf(inner).invokeErrorListener(1, -1004);
        mp.release();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(inner).getState());

        // The app hears just these three calls in order, while the same events also produce the
        // error and playFail records.
        assertEquals(Arrays.asList("wrapper:701", "wrapper:702", "completion"), heard);
        List<JSONArray> vd = Records.until("vd", 2, "dealloc");
        assertEquals(URL, Records.first(vd, "init").getString(4));
        assertEquals(3, Records.first(vd, "init").getInt(14));
        assertEquals(Arrays.asList("init", "firstBufferingEnd", "play", "bufferingStart", "bufferingEnd", "error",
                "playFail", "end", "dealloc"), Records.kinds(vd));
    }

    @Test
    public void bufferingRightAfterSeekIsDroppedButLaterStallIsKept() throws Exception {
        // The tracker is driven without a player, so the records come only from these calls.
        PlaybackTracker tracker = PlaybackTracker.getInstance();
        tracker.setDataSource(URL);
        tracker.onMediaInfo(701, 0);
        tracker.onMediaInfo(702, 0);
        tracker.onSeekTo(1, 20);
        // Only one bufferingStart and bufferingEnd pair is expected. The pair at 20000, right
        // after the seek to 20, is dropped, and the later stall at 25000 is kept. The first pair,
        // before the seek, gives no record either.
        tracker.onMediaInfo(701, 20000);
        tracker.onMediaInfo(702, 21000);
        tracker.onMediaInfo(701, 25000);
        tracker.onMediaInfo(702, 26000);
        tracker.release();

        List<JSONArray> vd = Records.until("vd", 2, "dealloc");
        assertEquals(Arrays.asList("init", "seek", "bufferingStart", "bufferingEnd", "dealloc"), Records.kinds(vd));
    }
}
