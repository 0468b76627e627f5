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
        assertEquals(4, new DefaultDatabase(app).getLessons(Level.Basic, false).size());
    }

    @Test
    public void storedLanguageOpensHome() {
        LanguageController.Companion.selected(app, Language.Japanese);
        assertEquals(HomeActivity.class.getName(), launch());
        assertEquals("挨拶", new DefaultDatabase(app).getLessons(Level.Basic, false).get(0).getMean());
    }
}
