/*
 * Tests of the lesson list screen and its link to the playback service. open() prepares the app,
 * starts the service for a level and opens the list through TestSupport. The tests check the row
 * contents, control playback from the screen and the notification, and check that a list ready
 * before resume is built on resume. They also check that a recycled playing row drops its
 * progress, that the download prompt stops after "never", and that favourites come from the stored
 * marks.
 */
package com.cylerix.econversation;

import static com.cylerix.econversation.TestSupport.idle;
import static com.cylerix.econversation.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.cylerix.econversation.activity.LessonActivity;
import com.cylerix.econversation.adapter.LessonAdapter;
import com.cylerix.econversation.entry.Level;
import com.cylerix.econversation.service.MediaPlayerService;
import com.cylerix.econversation.service.MediaPlayerService.PlaybackStatus;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cylerix.econversation.database.InternalDatabaseKt;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LessonListTest {
    private Application app;
    /**
     * Keeps the service controller so a test can deliver further start commands, as the
     * notification's pause does.
     */
    private ServiceController<MediaPlayerService> service;

    private LessonActivity open(Level level) {
        app = TestSupport.prepareApp();
        service = TestSupport.startPlayer(level);
        return TestSupport.openLessons(level);
    }

    @Test
    public void listsALevelAndPlaysThroughTheService() throws Exception {
        LessonActivity activity = open(Level.Basic);
        RecyclerView rcv = activity.findViewById(R.id.rcv);
        waitFor(() -> rcv.getAdapter() != null && rcv.getChildCount() > 0);
        LessonAdapter adapter = (LessonAdapter) rcv.getAdapter();
        // The Basic level holds four lessons in the prepared data; row 0's duration of 8 s is
        // shown as 00:08.
        assertEquals(4, adapter.getItemCount());
        RecyclerView.ViewHolder row = rcv.findViewHolderForAdapterPosition(0);
        assertEquals("Greetings", ((TextView) row.itemView.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("挨拶", ((TextView) row.itemView.findViewById(R.id.tvMean)).getText().toString());
        assertEquals("Duration: 00:08", ((TextView) row.itemView.findViewById(R.id.tvDuration)).getText().toString());

        // The screen's play button goes through the service. The adapter then follows its current
        // item and progress percent, which arrive asynchronously, so the test waits for them.
        activity.findViewById(R.id.ivPlay).performClick();
        MediaPlayerService player = service.get();
        waitFor(() -> player.getStatus() == PlaybackStatus.PLAYING);
        waitFor(() -> adapter.getCurrentItem() == 0 && adapter.getPercent() >= 0);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(MediaPlayerService.NOTIFICATION_ID);
        assertNotNull(notification);

        // Next and previous each move the current row by one and keep the service playing.
        activity.findViewById(R.id.btnNext).performClick();
        waitFor(() -> adapter.getCurrentItem() == 1 && player.getStatus() == PlaybackStatus.PLAYING);
        activity.findViewById(R.id.btnPrev).performClick();
        waitFor(() -> adapter.getCurrentItem() == 0 && player.getStatus() == PlaybackStatus.PLAYING);

        // the notification's pause button goes to the media session's transport controls; Robolectric's
        // session does not forward them, so the session's own dispatch stands for the system here
        Intent pause = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals(MediaPlayerService.ACTION.PAUSE.getValue(), pause.getAction());
        // startId 2 follows the start command that TestSupport.startPlayer sent first.
        service.withIntent(pause).startCommand(0, 2);
        Field field = MediaPlayerService.class.getDeclaredField("mediaSession");
        field.setAccessible(true);
        // The compat session's private field exposes the framework session, whose hidden
        // dispatchPause takes the caller's package, pid and uid.
        MediaSession session = (MediaSession) ((MediaSessionCompat) field.get(player)).getMediaSession();
        Method dispatch = MediaSession.class.getDeclaredMethod("dispatchPause", MediaSessionManager.RemoteUserInfo.class);
        dispatch.setAccessible(true);
        dispatch.invoke(session, new MediaSessionManager.RemoteUserInfo(app.getPackageName(), 0, 0));
        waitFor(() -> player.getStatus() == PlaybackStatus.PAUSED);
        // The paused notification carries three actions again.
        assertTrue(shadowOf(notifications).getNotification(MediaPlayerService.NOTIFICATION_ID).actions.length == 3);
    }

    @Test
    public void aListReadyWhileTheScreenIsNotResumedIsBuiltOnResumeAndARecycledPlayingRowDropsTheProgress() {
        app = TestSupport.prepareApp();
        service = TestSupport.startPlayer(Level.Basic);
        // The screen is created and started but not resumed, so the playlist becomes INITIALIZED
        // while it is not resumed; resume must then build the list.
        ActivityController<LessonActivity> controller = Robolectric.buildActivity(LessonActivity.class,
                new Intent(app, LessonActivity.class).putExtra("level", Level.Basic)).create().start();
        waitFor(() -> service.get().getStatus() == PlaybackStatus.INITIALIZED);
        controller.resume().visible();
        RecyclerView rcv = controller.get().findViewById(R.id.rcv);
        waitFor(() -> rcv.getAdapter() != null);

        // the holder of the playing row, rebound to another row as a scroll does, takes no progress
        LessonAdapter adapter = (LessonAdapter) rcv.getAdapter();
        // A standalone holder is bound to the playing row 0 and then rebound to row 2, as a scroll
        // would recycle it; an update for 40 percent must leave its progress bar invisible.
        LessonAdapter.ViewHolder holder = adapter.onCreateViewHolder(rcv, 0);
        adapter.changeLesson(0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 2);
        adapter.updateProgress(40, null);
        assertEquals(View.INVISIBLE, holder.getProgress().getVisibility());
    }

    @Test
    public void aLevelWithPendingSoundsAsksToDownloadThemUntilNever() throws Exception {
        // Basic has sounds still to download, so opening it asks; the neutral button is the
        // "never" choice and closes the dialog.
        open(Level.Basic);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.title_ask_download), ask.getTitleView().getText().toString());
        ask.getActionButton(DialogAction.NEUTRAL).performClick();
        assertFalse(ask.isShowing());

        // Elementary also has pending sounds, yet after "never" no new dialog appears; the sleep
        // and idle give a delayed dialog time to show before the latest dialog is compared.
        RecyclerView rcv = open(Level.Elementary).findViewById(R.id.rcv);
        waitFor(() -> rcv.getAdapter() != null);
        Thread.sleep(300);
        TestSupport.idle();
        assertSame(ask, ShadowDialog.getLatestDialog());
    }

    @Test
    public void favouritesComeFromTheMarksAndAnEmptyListSaysSo() {
        // With no marks, the favourite level shows the empty-list dialog instead of rows.
        LessonActivity empty = open(Level.Favorite);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(app.getString(R.string.title_empty_list), ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());

        // After lesson 2 gets a mark, the favourite list holds exactly that lesson, with id 2.
        InternalDatabaseKt.getDatabase(app).mark(2, 1, 1, true);
        RecyclerView rcv = open(Level.Favorite).findViewById(R.id.rcv);
        waitFor(() -> rcv.getAdapter() != null);
        assertEquals(1, rcv.getAdapter().getItemCount());
        assertEquals(2, ((LessonAdapter) rcv.getAdapter()).getLessons().get(0).getId());
    }
}
