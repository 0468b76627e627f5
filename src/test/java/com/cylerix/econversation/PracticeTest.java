/*
 * Tests of the spelling practice screen for the first Basic lesson. open() builds it and waits
 * until sentence 0 shows four answer slots; each poll advances the main looper by 100 ms. Time
 * passes only through passTime, so sentence playback, answer checks and moves to another sentence
 * happen after the amounts given. keys() reads the key texts, tap() presses a key by its text, and
 * answer() taps a whole sentence and waits for the check.
 */
package com.cylerix.econversation;

import static com.cylerix.econversation.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.cylerix.econversation.activity.PracticeActivity;
import com.cylerix.econversation.database.DefaultDatabase;
import com.cylerix.econversation.entry.Level;
import com.cylerix.econversation.layout.SpellingAnswerCharacter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PracticeTest {
    private PracticeActivity activity;
    private ActivityController<PracticeActivity> controller;

    private void open() {
        Application app = TestSupport.prepareApp();
        controller = Robolectric.buildActivity(PracticeActivity.class, new Intent(app, PracticeActivity.class)
                .putExtra("lesson", new DefaultDatabase(app).getLessons(Level.Basic, false).get(0))).setup();
        activity = controller.get();
        // passTime is inside the condition so that every poll also advances the looper; it always
        // returns true, so it never affects the result.
        waitFor(() -> activity.getCurrent() == 0 && passTime(100) && slots().getChildCount() == 4);
    }

    private boolean passTime(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return true;
    }

    private ViewGroup slots() {
        return activity.findViewById(R.id.lnCharacterContainer);
    }

    private List<String> keys() {
        ViewGroup keys = activity.findViewById(R.id.lnKeyContainer);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < keys.getChildCount(); i++) texts.add(((TextView) keys.getChildAt(i).findViewById(R.id.tv)).getText().toString());
        return texts;
    }

    private void tap(String key) {
        ViewGroup keys = activity.findViewById(R.id.lnKeyContainer);
        // Taps the first key whose text matches; an unknown text gives index -1, and getChildAt
        // then returns null.
        keys.getChildAt(keys().indexOf(key)).findViewById(R.id.cdv).performClick();
    }

    @Test
    public void aRightAnswerMovesOnAndAWrongOneIsMarkedAndReopened() {
        open();
        // On sentence 0, previous stays on sentence 0.
        activity.findViewById(R.id.btnPrev).performClick();
        passTime(400);
        assertEquals(0, activity.getCurrent());
        assertEquals(4, slots().getChildCount());
        assertEquals(4, keys().size());
        // A wrong order keeps sentence 0 after 1600 ms and makes slot 0 active again for a new
        // answer.
        for (String word : new String[] {"how", "Hello,", "are", "you?"}) tap(word);
        passTime(1600);
        assertEquals(0, activity.getCurrent());
        assertEquals(SpellingAnswerCharacter.Companion.getSTATUS_ACTIVE(), ((SpellingAnswerCharacter) slots().getChildAt(0)).getStatus());

        // The right order moves to sentence 1 within 900 ms, and that sentence has five slots.
        for (String word : new String[] {"Hello,", "how", "are", "you?"}) tap(word);
        passTime(900);
        assertEquals(1, activity.getCurrent());
        assertEquals(5, slots().getChildCount());
        activity.findViewById(R.id.btnPrev).performClick();
        passTime(400);
        assertEquals(0, activity.getCurrent());
    }

    @Test
    public void aPauseJustAfterASentenceStartsKeepsItSilentAndLeavingReleasesThePlayer() throws Exception {
        open();
        Field field = PracticeActivity.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(activity);
        passTime(400);
        // the sentence timer's ticks are handled on the main thread, through its looper
        Thread.sleep(200);
        assertTrue(activity.getMHandler().hasMessages(0));
        // The first press pauses the sentence that open() started.
        activity.findViewById(R.id.ivPlay).performClick();
        assertFalse(player.isPlaying());
        // a sentence starts 300 ms after its seek; a pause before then keeps it silent
        activity.findViewById(R.id.ivPlay).performClick();
        activity.findViewById(R.id.ivPlay).performClick();
        passTime(400);
        assertFalse(player.isPlaying());
        // Destroying the screen releases the player, which the shadow reports as END.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(player).getState());
    }

    private SpellingAnswerCharacter slot(int index) {
        return (SpellingAnswerCharacter) slots().getChildAt(index);
    }

    private void answer(String... keys) {
        for (String key : keys) tap(key);
        passTime(900);
    }

    @Test
    public void slotsFillFromTheActiveOneWrappingAroundAndTextWithoutSpacesSplitsIntoCharacters() {
        open();
        // Choosing slot 3 makes it active, so the key fills slot 3 and the active slot then wraps
        // to slot 0.
        slot(3).findViewById(R.id.cdv).performClick();
        tap("you?");
        assertEquals("you?", ((TextView) slot(3).findViewById(R.id.tv)).getText().toString());
        assertEquals(SpellingAnswerCharacter.Companion.getSTATUS_ACTIVE(), slot(0).getStatus());
        // The remaining three words fill slots 0 to 2, and the sentence is accepted.
        answer("Hello,", "how", "are");
        assertEquals(1, activity.getCurrent());
        answer("I", "am", "fine,", "thank", "you.");
        assertEquals(2, activity.getCurrent());
        // Sentence 2 has no spaces, so it splits into seven character slots but only six keys, one
        // for each distinct character; "o" is therefore tapped twice.
        assertEquals(7, slots().getChildCount());
        assertEquals(List.of("G", "b", "d", "e", "o", "y"), keys().stream().sorted().collect(java.util.stream.Collectors.toList()));
        answer("G", "o", "o", "d", "b", "y", "e");
        passTime(400);
        // After the last sentence the replay panel shows, and pressing replay restarts at sentence
        // 0 with its four slots.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lnReplay).getVisibility());
        activity.findViewById(R.id.tvReplay).performClick();
        passTime(700);
        assertEquals(0, activity.getCurrent());
        assertEquals(4, slots().getChildCount());
    }
}
