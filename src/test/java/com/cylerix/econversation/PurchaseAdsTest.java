/*
 * Tests of purchase state, ads and locked lessons. home() opens the home screen and waits until
 * the remove-ads offer shows or the app counts as purchased. story() starts the player for Story,
 * opens its list and taps row 3. The first test is a sequence that goes from unpaid to purchased.
 * Popup ads and suggestions are rearmed by resetting their static timestamps through TestSupport.
 * The last test checks the country-based offer and the statistics events.
 */
package com.cylerix.econversation;

import static com.cylerix.econversation.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.cylerix.econversation.activity.HomeActivity;
import com.cylerix.econversation.activity.LessonActivity;
import com.cylerix.econversation.activity.LessonDetailActivity;
import com.cylerix.econversation.controller.LocationController;
import com.cylerix.econversation.entry.Level;
import com.cylerix.jporolibs.activity.AbsAdsActivity;
import com.cylerix.jporolibs.suggestion.SuggestionController;
import com.cylerix.jporolibs.util.AppUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.Locale;
import kotlin.Pair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseAdsTest {
    /**
     * Prepared again for each test, because JUnit creates a new instance for every test.
     */
    private final Application app = TestSupport.prepareApp();

    private HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Either condition ends the wait, because a purchase hides the offer.
        waitFor(() -> home.findViewById(R.id.cdr_remove_ads).getVisibility() == View.VISIBLE || AppUtils.INSTANCE.isPurchased(app));
        return home;
    }

    private RecyclerView story() {
        TestSupport.startPlayer(Level.Story);
        LessonActivity lessons = TestSupport.openLessons(Level.Story);
        RecyclerView rcv = lessons.findViewById(R.id.rcv);
        waitFor(() -> rcv.getAdapter() != null);
        // Scrolling gives row 3 a holder before it is tapped.
        rcv.scrollToPosition(3);
        waitFor(() -> rcv.findViewHolderForAdapterPosition(3) != null);
        rcv.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.lnContainer).performClick();
        return rcv;
    }

    @Test
    public void unpaidKeepsTheOfferAdsAndLocksUntilAPurchase() {
        // A "us" SIM selects the second offer text; further down, a "vn" SIM gives the first one.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        HomeActivity home = home();
        assertEquals(app.getString(R.string.text_remove_ads2), ((TextView) home.findViewById(R.id.iv_remove_ads)).getText().toString());
        assertEquals("Ad", ((TextView) ((ViewGroup) home.findViewById(R.id.adView)).getChildAt(0)).getText().toString());
        home.findViewById(R.id.iv_remove_ads).performClick();
        TestSupport.idle();
        assertFalse(home.isPurchased());
        assertEquals(View.VISIBLE, home.findViewById(R.id.cdr_remove_ads).getVisibility());

        // While unpaid, tapping row 3 starts no screen and shows a popup instead; both continue
        // and cancel close it.
        assertNull(shadowOf((LessonActivity) story().getContext()).getNextStartedActivity());
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.vContinue).performClick();
        assertFalse(popup.isShowing());
        story();
        popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.ivCancel).performClick();
        assertFalse(popup.isShowing());

        // After the purchase, a new home screen hides the offer and the ad, and row 3 opens the
        // lesson detail screen.
        AppUtils.INSTANCE.purchased(app);
        home = home();
        assertEquals(View.GONE, home.findViewById(R.id.cdr_remove_ads).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.adView).getVisibility());
        RecyclerView rcv = story();
        assertEquals(LessonDetailActivity.class.getName(),
                shadowOf((LessonActivity) rcv.getContext()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void popupAdsAndSuggestionsWaitForTheirCountdownsAndStopOncePaid() {
        HomeActivity home = home();
        // Only a call with the first flag true shows the ad, and a second call right after is
        // refused while its countdown runs; a suggestion is also refused at first.
        assertFalse(home.showPopupAds(false, false));
        assertTrue(home.showPopupAds(true, false));
        ViewGroup popup = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(android.R.id.content);
        assertEquals("Ad", ((TextView) popup.getChildAt(0)).getText().toString());
        assertFalse(home.showPopupAds(true, false));
        assertFalse(home.showSuggest(false, true, new TextView(home)));

        // Zeroing the last popup time ends the countdown, yet setting ignoredPopup still blocks
        // the popup.
        TestSupport.resetStatic(AbsAdsActivity.class, "lastPopupAds", 0L);
        AbsAdsActivity.Companion.setIgnoredPopup(true);
        assertFalse(home.showPopupAds(true, false));
        AbsAdsActivity.Companion.setIgnoredPopup(false);
        // Zeroing the last prompt date lets the suggestion show.
        TestSupport.resetStatic(SuggestionController.class, "lastPromptDate", 0L);
        assertTrue(home.showSuggest(false, true, new TextView(home)));
        AppUtils.INSTANCE.purchased(app);
        // Once purchased, the popup stays off even with its countdown ended.
        TestSupport.resetStatic(AbsAdsActivity.class, "lastPopupAds", 0L);
        assertFalse(home.showPopupAds(true, false));
    }

    @Test
    public void theOfferFollowsTheDevicesCountryAndStatisticsCarryTheirBundle() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A "JP" SIM counts as a high living standard and "vn" does not; with no SIM country and
        // an English locale, the result is also false.
        shadowOf(telephony).setSimCountryIso("JP");
        assertTrue(LocationController.Companion.isHighLivingStandards(app));
        shadowOf(telephony).setSimCountryIso("vn");
        assertFalse(LocationController.Companion.isHighLivingStandards(app));
        assertEquals(app.getString(R.string.text_remove_ads), ((TextView) home().findViewById(R.id.iv_remove_ads)).getText().toString());
        shadowOf(telephony).setSimCountryIso("");
        Locale.setDefault(new Locale("en"));
        assertFalse(LocationController.Companion.isHighLivingStandards(app));

        ((App) app).sendStatistics("lesson", "level", "basic");
        ((App) app).sendStatistics("open", "", "");
        java.util.List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(app).getEvents();
        Pair<String, Bundle> lesson = events.get(events.size() - 2);
        assertEquals("basic", lesson.getSecond().getString("level"));
        assertNull(events.get(events.size() - 1).getSecond());
    }
}
