/*
 * Robolectric tests of the lesson detail screen. open() builds the screen for the first lesson the
 * default database returns for a level, then polls until the list is attached and laid out and the
 * play button is visible. Helpers read the screen's private player by reflection, check that no
 * timer tick is left queued on its handler, and read a row's word colour. The first test is one
 * sequence: seek and play, a sentence tap, a seek, switching to the whole track, then the mark
 * buttons. Each step depends on the player state the previous step left.
 */
package com.cylerix.econversation;

import static com.cylerix.econversation.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.cylerix.econversation.activity.LessonDetailActivity;
import com.cylerix.econversation.adapter.ConversationAdapter;
import com.cylerix.econversation.adapter.PhraseAdapter;
import com.cylerix.econversation.adapter.StoryAdapter;
import com.cylerix.econversation.controller.LanguageController;
import com.cylerix.econversation.database.DefaultDatabase;
import com.cylerix.econversation.database.InternalDatabaseKt;
import com.cylerix.econversation.entry.Language;
import com.cylerix.econversation.entry.LessonEntry;
import com.cylerix.econversation.entry.Level;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class LessonDetailTest {
    /**
     * Set by open() and read afterwards; app must be prepared before any database or language call
     * in a test.
     */
    private Application app;
    private ActivityController<LessonDetailActivity> controller;

    private LessonDetailActivity open(Level level) {
        app = TestSupport.prepareApp();
        LessonEntry lesson = new DefaultDatabase(app).getLessons(level, false).get(0);
        // setup() runs create, start and resume, so the screen is visible before the wait below
        // starts polling.
        controller = Robolectric.buildActivity(LessonDetailActivity.class,
                new Intent(app, LessonDetailActivity.class).putExtra("lesson", lesson)).setup();
        LessonDetailActivity activity = controller.get();
        RecyclerView rcv = activity.findViewById(R.id.rcv);
        // Rows must be laid out because the tests call findViewHolderForAdapterPosition, which
        // returns null for rows that are not yet bound.
        waitFor(() -> rcv.getAdapter() != null && rcv.getChildCount() > 0
                && activity.findViewById(R.id.playButton).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static MediaPlayer player(LessonDetailActivity activity) throws Exception {
        // Reads the private field by name, so renaming it fails only when the test runs, with
        // NoSuchFieldException.
        Field field = LessonDetailActivity.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(activity);
    }

    /** No progress timer of the screen is left running: none of its ticks reaches its handler. */
    private static void assertNoTicks(LessonDetailActivity activity) throws InterruptedException {
        // The sleeps let a timer running off the main thread post its ticks, and idling delivers
        // them; a tick still queued as message 0 afterwards means a timer survived.
        Thread.sleep(100);
        TestSupport.idle();
        Thread.sleep(200);
        assertFalse(activity.getMHandler().hasMessages(0));
    }

    /**
     * side is the id of the A or B card inside the row; a row with no laid-out holder makes this
     * throw a NullPointerException.
     */
    private static int wordColor(RecyclerView rcv, int row, int side) {
        View card = rcv.findViewHolderForAdapterPosition(row).itemView.findViewById(side);
        return ((TextView) card.findViewById(R.id.tvWord)).getCurrentTextColor();
    }

    @Test
    public void loadsTheConversationHighlightsThePlayingSentenceAndSavesMarks() throws Exception {
        LessonDetailActivity activity = open(Level.Basic);
        assertEquals("Greetings", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        RecyclerView rcv = activity.findViewById(R.id.rcv);
        assertTrue(rcv.getAdapter() instanceof ConversationAdapter);
        // Row 1 is a B-side sentence, so only its B container is shown.
        View rowB = rcv.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.GONE, rowB.findViewById(R.id.lnContainerA).getVisibility());
        assertEquals(View.VISIBLE, rowB.findViewById(R.id.lnContainerB).getVisibility());

        // playing at 3.5 s, inside sentence 2's 3.0-5.2 s window, highlights row 2
        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(3500);
        // Play starts from the seek bar's 3500 ms progress, not from zero.
        activity.findViewById(R.id.playButton).performClick();
        // Black marks the sentence being played; the check on row 0 below confirms that a
        // non-playing sentence keeps md_blue_900.
        waitFor(() -> wordColor(rcv, 1, R.id.tvTapeScriptB) == Color.BLACK);
        // the timer's ticks are handled on the main thread, through its looper
        Thread.sleep(400);
        assertTrue(activity.getMHandler().hasMessages(0));
        assertEquals(app.getResources().getColor(R.color.md_blue_900, null), wordColor(rcv, 0, R.id.tvTapeScriptA));

        // a tap on sentence 3 while paused plays from its start and pauses at its end
        activity.findViewById(R.id.playButton).performClick();
        MediaPlayer player = player(activity);
        assertFalse(player.isPlaying());
        rcv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.lnContainerA).performClick();
        waitFor(player::isPlaying);
        // The tapped sentence starts at 5500 ms, so the player has sought there before playing.
        assertTrue(player.getCurrentPosition() >= 5500);
        // 5500 ms plus the 1600 ms advance reaches at least 7100 ms, past the sentence's end at
        // 7000 ms, where the screen pauses the player itself.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1600));
        waitFor(() -> !player.isPlaying());
        assertTrue(player.getCurrentPosition() >= 7000);
        assertNoTicks(activity);
        // a later move of the seek bar only seeks: the player stays paused
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // Calls the listener directly with fromUser true, which stands in for a drag by the user.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        TestSupport.idle();
        assertFalse(player.isPlaying());
        // play pressed while a sentence plays switches to the whole track; its pause stops every timer
        rcv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.lnContainerA).performClick();
        waitFor(player::isPlaying);
        // The first press switches from the single sentence to the whole track, and the second
        // press pauses it; no timer may keep ticking after that.
        activity.findViewById(R.id.playButton).performClick();
        activity.findViewById(R.id.playButton).performClick();
        assertFalse(player.isPlaying());
        assertNoTicks(activity);

        activity.findViewById(R.id.btnFavorite).performClick();
        activity.findViewById(R.id.btnComplete).performClick();
        // Two marks are stored for lesson 1. The favourite button's second press clears (1, 1, 1),
        // which ties that key to the favourite mark.
        waitFor(() -> InternalDatabaseKt.getDatabase(app).isMarked(1, 1, 1) && InternalDatabaseKt.getDatabase(app).isMarked(1, 1, 2));
        assertEquals(1, new DefaultDatabase(app).getFavoriteLesson().get(0).getId());
        activity.findViewById(R.id.btnFavorite).performClick();
        waitFor(() -> !InternalDatabaseKt.getDatabase(app).isMarked(1, 1, 1));
        // Destroying the screen must release its player, which the shadow reports as END.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void phraseAndStoryLessonsUseTheirListsAndEnglishHidesTheTranslation() {
        // This open() also sets app, which the language switch and database call below depend on.
        assertTrue(((RecyclerView) open(Level.Phrase).findViewById(R.id.rcv)).getAdapter() instanceof PhraseAdapter);
        // English is selected before the story screen is built, so that screen reads the language
        // when it is created.
        LanguageController.Companion.selected(app, Language.English);
        LessonEntry story = new DefaultDatabase(app).getLessons(Level.Story, false).get(0);
        // Built without open(), so the wait covers only the adapter and not the play button.
        LessonDetailActivity activity = Robolectric.buildActivity(LessonDetailActivity.class,
                new Intent(app, LessonDetailActivity.class).putExtra("lesson", story)).setup().get();
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.rcv)).getAdapter() != null);
        assertTrue(((RecyclerView) activity.findViewById(R.id.rcv)).getAdapter() instanceof StoryAdapter);
        assertEquals(View.GONE, activity.findViewById(R.id.lnTranslation).getVisibility());
    }
}
