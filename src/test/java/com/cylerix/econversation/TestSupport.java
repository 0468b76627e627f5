/*
 * Holds the set-up the tests share: prepareApp builds on resetState, so leftover static state is
 * cleared before the bundled lessons are unpacked and Japanese stored. resetStatic writes private
 * static fields by reflection, and tests also call it directly to zero prompt timers in the middle
 * of a test. startPlayer and openLessons create the player service and the lesson screen with the
 * extras the app uses, while idle and waitFor run posted main-looper work so results from
 * background threads become visible.
 */
package com.cylerix.econversation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.cylerix.econversation.activity.LessonActivity;
import com.cylerix.econversation.controller.LanguageController;
import com.cylerix.econversation.entry.Level;
import com.cylerix.econversation.service.MediaPlayerService;
import com.cylerix.econversation.entry.Language;
import com.cylerix.econversation.utils.DefaultDatabaseUtils;
import com.cylerix.jporolibs.activity.AbsAdsActivity;
import com.cylerix.jporolibs.suggestion.SuggestionController;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Shared set-up: the bundled lessons unpacked as the launcher does, Japanese chosen, 8 s media. */
final class TestSupport {
    private TestSupport() {
    }

    static Application prepareApp() {
        Application app = resetState();
        DefaultDatabaseUtils.Companion.unzipDefaultDatabase(app);
        LanguageController.Companion.selected(app, Language.Japanese);
        // Every media source reports an 8000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        return app;
    }

    /** Clears the static state that outlives a test in Robolectric's sandbox. */
    static Application resetState() {
        Application app = RuntimeEnvironment.getApplication();
        // Nulling the singleton makes the next getInstance build a new manager, so receivers
        // registered in an earlier test get no broadcasts.
        resetStatic(LocalBroadcastManager.class, "mInstance", null);
        // Zeroed prompt times mean an earlier test's prompt does not hold back this test's
        // prompts.
        resetStatic(SuggestionController.class, "lastPromptDate", 0L);
        resetStatic(SuggestionController.class, "dialog", null);
        resetStatic(AbsAdsActivity.class, "lastSuggestDate", 0L);
        resetStatic(AbsAdsActivity.class, "lastPopupAds", 0L);
        return app;
    }

    /** Sets a static field. */
    static void resetStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // The null target works because the field is static; a value of the wrong type throws
            // IllegalArgumentException, which the catch below does not take.
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            // A misspelt field name fails the test at once.
            throw new AssertionError(e);
        }
    }

    /** Starts the player for a level as LessonActivity's start would, and lets bindService reach it. */
    static ServiceController<MediaPlayerService> startPlayer(Level level) {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, MediaPlayerService.class).setAction(MediaPlayerService.ActionName.START_SERVICE.getKey())
                .putExtra(MediaPlayerService.ExtraName.LEVEL.getKey(), level);
        // startCommand passes flags 0 and start id 1.
        ServiceController<MediaPlayerService> service = Robolectric.buildService(MediaPlayerService.class, start).create().startCommand(0, 1);
        // Registering the binder from onBind lets the app's bindService calls connect to this same
        // service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), service.get().onBind(start));
        return service;
    }

    static LessonActivity openLessons(Level level) {
        Application app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(LessonActivity.class, new Intent(app, LessonActivity.class).putExtra("level", level)).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work post back, idling the main looper until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is 10 s; the condition is checked after every idle, so one already true
        // returns without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
