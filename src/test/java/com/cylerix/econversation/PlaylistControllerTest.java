/*
 * Tests PlaylistController navigation over a level's lessons. The constructor's third argument is
 * the starting position, and with Basic's four lessons, 3 is the last one. Replay and shuffle are
 * static flags on the companion that persist between tests, so setUp clears them before each test.
 */
package com.cylerix.econversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import com.cylerix.econversation.controller.PlaylistController;
import com.cylerix.econversation.entry.LessonEntry;
import com.cylerix.econversation.entry.Level;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistControllerTest {
    private Application app;

    @Before
    public void setUp() {
        app = TestSupport.prepareApp();
        PlaylistController.Companion.setReplayed(false);
        PlaylistController.Companion.setShuffled(false);
    }

    @Test
    public void theEndWrapsOnlyWithReplayOrAForcedNextAndTheStartAlwaysWraps() {
        // From the last lesson, next(false) gives null, while next(true) wraps to the first.
        PlaylistController playlist = new PlaylistController(app, Level.Basic, 3);
        assertNull(playlist.next(false));
        playlist = new PlaylistController(app, Level.Basic, 3);
        assertEquals(playlist.list().get(0), playlist.next(true));
        // With replay on, next(false) from the last lesson wraps to index 0, and prev() from there
        // wraps back to index 3.
        PlaylistController.Companion.replayed(app);
        playlist = new PlaylistController(app, Level.Basic, 3);
        assertEquals(playlist.list().get(0), playlist.next(false));
        assertEquals(playlist.list().get(3), playlist.prev());
    }

    @Test
    public void lockedLessonsAreSkipped() {
        // Starting at 2, next skips the locked lesson 3 and returns lesson 4; selecting a locked
        // lesson returns null.
        PlaylistController playlist = new PlaylistController(app, Level.Story, 2);
        ArrayList<LessonEntry> lessons = playlist.list();
        lessons.get(3).setLock(true);
        assertEquals(lessons.get(4), playlist.next(false));
        lessons.get(4).setLock(true);
        assertNull(playlist.select(lessons.get(3)));
        // with every lesson locked, replay finds none instead of wrapping forever
        PlaylistController.Companion.replayed(app);
        // With replay on and every lesson locked, next must return null rather than wrap around
        // forever.
        for (LessonEntry lesson : lessons) lesson.setLock(true);
        assertNull(playlist.next(false));
    }

    @Test
    public void shuffleKeepsTheCurrentLessonAndUnshuffleRestoresTheOrder() {
        // shuffled(app) toggles the flag, so the first call turns shuffle on and the second turns
        // it off. shuffle() then either reorders the list around the current lesson or restores
        // the saved order.
        PlaylistController playlist = new PlaylistController(app, Level.Story, 1);
        LessonEntry current = playlist.current();
        ArrayList<LessonEntry> order = new ArrayList<>(playlist.list());
        PlaylistController.Companion.shuffled(app);
        playlist.shuffle();
        assertEquals(current, playlist.current());
        PlaylistController.Companion.shuffled(app);
        playlist.shuffle();
        assertEquals(order, playlist.list());
        assertEquals(current, playlist.current());
    }
}
