/*
 * Tests of MediaPlayerService driven through local broadcasts. setUp registers a receiver on the
 * to-activity filter that records the ACTION extra of every broadcast the service sends. It then
 * starts the service for Basic, builds the playlist and waits for INITIALIZED. send() posts a
 * command on the from-activity filter, as the screens do. The tests count the recorded states to
 * check preparation, pause during preparation, calls, audio focus and retried failures.
 */
package com.cylerix.econversation;

import static com.cylerix.econversation.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.support.v4.content.LocalBroadcastManager;
import com.cylerix.econversation.entry.Level;
import com.cylerix.econversation.service.MediaPlayerService;
import com.cylerix.econversation.service.MediaPlayerService.ACTION;
import com.cylerix.econversation.service.MediaPlayerService.PlaybackStatus;
import com.cylerix.econversation.utils.AppUtils;
import com.cylerix.jporolibs.config.POROConfigs;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private Application app;
    private MediaPlayerService player;
    /**
     * Keeps order and duplicates, so Collections.frequency counts how many times a state was
     * announced.
     */
    private final List<String> sent = new ArrayList<>();

    @Before
    public void setUp() {
        app = TestSupport.prepareApp();
        // Registering before the service starts captures even its first broadcasts.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getStringExtra(MediaPlayerService.ExtraName.ACTION.getKey()));
            }
        }, new IntentFilter("ACTION_FILTER_TO_ACTIVITY"));
        Intent start = new Intent(app, MediaPlayerService.class).setAction(MediaPlayerService.ActionName.START_SERVICE.getKey())
                .putExtra(MediaPlayerService.ExtraName.LEVEL.getKey(), Level.Basic);
        player = Robolectric.buildService(MediaPlayerService.class, start).create().startCommand(0, 1).get();
        player.initPlaylist();
        waitFor(() -> player.getStatus() == PlaybackStatus.INITIALIZED);
    }

    private void send(ACTION action) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ACTION_FILTER_FROM_ACTIVITY")
                .putExtra(MediaPlayerService.ExtraName.ACTION.getKey(), action.getValue()));
    }

    @Test
    public void aPauseWhilePreparingKeepsThePreparedLessonPausedAndItStillMovesOnAtItsEnd() throws Exception {
        // Every source reports 8000 ms of audio and takes 500 ms to prepare, so PREPARING lasts
        // long enough for a pause to arrive during it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 500));
        send(ACTION.PLAY);
        waitFor(() -> player.getStatus() == PlaybackStatus.PREPARING);
        // a device's player reports an error when paused while preparing
        Field field = MediaPlayerService.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        // EMULATE makes a call in the wrong state report an error as a device would, so pausing
        // during preparation has to cope with that error.
        shadowOf((MediaPlayer) field.get(player)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        send(ACTION.PAUSE);
        waitFor(() -> player.getStatus() == PlaybackStatus.PAUSED);
        // One second covers the 500 ms preparation, and the lesson must stay paused once it is
        // prepared.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(PlaybackStatus.PAUSED, player.getStatus());
        send(ACTION.PLAY);
        waitFor(() -> player.getStatus() == PlaybackStatus.PLAYING);
        // Nine seconds passes the 8000 ms end, so the service prepares the next lesson; the result
        // is two PREPARING announcements in all.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(2, Collections.frequency(sent, ACTION.PREPARING.getValue()));
    }

    @Test
    public void aCallThatEndsResumesOnlyALessonItInterrupted() {
        // The shadow telephony manager delivers call-state changes synchronously, so the statuses
        // can be asserted without waiting.
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) player.getSystemService(Context.TELEPHONY_SERVICE));
        send(ACTION.PLAY);
        waitFor(() -> player.getStatus() == PlaybackStatus.PLAYING);
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Ringing interrupts playback as NOISED, and idle resumes it only because the call
        // interrupted it; a lesson paused by the user stays PAUSED through a call.
        assertEquals(PlaybackStatus.NOISED, player.getStatus());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(PlaybackStatus.PLAYING, player.getStatus());
        send(ACTION.PAUSE);
        waitFor(() -> player.getStatus() == PlaybackStatus.PAUSED);
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(PlaybackStatus.PAUSED, player.getStatus());
    }

    @Test
    public void focusLossesInterruptAndReleaseThePlayer() {
        send(ACTION.PLAY);
        waitFor(() -> player.getStatus() == PlaybackStatus.PLAYING);
        // A transient focus loss interrupts and a gain resumes; a permanent loss releases the
        // player and announces ERROR.
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackStatus.NOISED, player.getStatus());
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackStatus.PLAYING, player.getStatus());
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PlaybackStatus.RELEASED, player.getStatus());
        waitFor(() -> sent.contains(ACTION.ERROR.getValue()));
    }

    @Test
    public void aSoundThatCannotBeLoadedIsRetriedThenReportedAsAnError() {
        // Builds the same download URL the service requests for lesson_1.mp3 with the sound token,
        // so the registered exception hits that exact source.
        String url = POROConfigs.Companion.getFileDownloadUrl(app, AppUtilsToken.TOKEN, "lesson_1.mp3");
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("no server"));
        send(ACTION.PLAY);
        waitFor(() -> sent.contains(ACTION.ERROR.getValue()));
        // Five PREPARING announcements come before the ERROR, so the first attempt and its retries
        // are all announced.
        assertEquals(5, Collections.frequency(sent, ACTION.PREPARING.getValue()));
    }

    private static final class AppUtilsToken {
        static final String TOKEN = com.cylerix.econversation.config.AppConfigs.SOUND_DOWNLOAD_FILE_TOKEN;
    }
}
