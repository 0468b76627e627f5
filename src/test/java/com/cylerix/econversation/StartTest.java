/*
 * Checks where the launcher sends the user and what it sets up first. launch builds StartActivity
 * and returns the class name of the activity it started, which Robolectric records rather than
 * opens. The app field resets leftover static state for every test instance but unpacks nothing,
 * so lesson data found afterwards was put there by the launcher. The Japanese-device test serves
 * suggestions from the local server and restores the device locale and stops the server in
 * finally, so later tests are unaffected.
 */
package com.cylerix.econversation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import org.robolectric.RuntimeEnvironment;
import com.cylerix.econversation.activity.HomeActivity;
import com.cylerix.econversation.activity.LanguageActivity;
import com.cylerix.econversation.activity.StartActivity;
import com.cylerix.econversation.controller.LanguageController;
import com.cylerix.econversation.database.DefaultDatabase;
import com.cylerix.econversation.entry.Language;
import com.cylerix.econversation.entry.Level;
import com.cylerix.jporolibs.suggestion.SuggestionController;
import java.io.File;
import java.util.Locale;
import poroserver.PoroServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = TestSupport.resetState();

    private String launch() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void firstRunOnEnglishDeviceUnpacksLessonsAndOpensLanguageList() {
        assertEquals(LanguageActivity.class.getName(), launch());
        // Four Basic lessons prove the launcher unpacked the bundled lessons itself, as resetState
        // does not.
        assertEquals(4, new DefaultDatabase(app).getLessons(Level.Basic, false).size());
    }

    @Test
    public void storedLanguageOpensHome() {
        // Stored before launch, the language decides both the next screen and that lesson meanings
        // come out in Japanese.
        LanguageController.Companion.selected(app, Language.Japanese);
        assertEquals(HomeActivity.class.getName(), launch());
        assertEquals("挨拶", new DefaultDatabase(app).getLessons(Level.Basic, false).get(0).getMean());
    }

    @Test
    public void firstRunOnAJapaneseDeviceStoresItAndFetchesItsSuggestions() {
        Locale device = Locale.getDefault();
        PoroServer server = new PoroServer(new File("stubs/server-data"), Integer.getInteger("poro.port")).start();
        try {
            // Set before launch, so the launcher reads it as the device language.
            Locale.setDefault(Locale.JAPANESE);
            assertEquals(HomeActivity.class.getName(), launch());
            assertEquals(Language.Japanese, LanguageController.Companion.get(app));
            // The suggestions arrive from a background request, so waitFor idles the looper until
            // both apps are held.
            TestSupport.waitFor(() -> SuggestionController.INSTANCE.getApps(app).size() == 2);
            assertEquals("Vocabulary (ja)", SuggestionController.INSTANCE.getApps(app).get(0).getName());
        } finally {
            Locale.setDefault(device);
            server.stop();
        }
    }
}
