/*
 * Exercises the rating prompt, the app suggestion popup and zip downloads against the local
 * server, after prepareApp has unpacked lessons and stored Japanese. Each test instance starts its
 * own server in a field and tearDown stops it, so every test begins with an empty feedback list.
 * ratingOnHome depends on HomeActivity opening the rating dialog during setup, while the other
 * prompt checks call SuggestionController directly and zero its lastPromptDate by reflection
 * wherever a prompt must be allowed right after another. Background results are awaited with
 * waitFor, which idles the main looper so posted callbacks run.
 */
package com.cylerix.econversation;

import static com.cylerix.econversation.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import com.cylerix.econversation.activity.HomeActivity;
import com.cylerix.econversation.activity.LanguageActivity;
import com.cylerix.jporolibs.def.PORODefs;
import com.cylerix.jporolibs.entry.ApplicationEntry;
import com.cylerix.jporolibs.restful.RestfulController;
import com.cylerix.jporolibs.suggestion.SuggestionController;
import com.cylerix.jporolibs.util.PrefUtil;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import poroserver.PoroServer;

@RunWith(RobolectricTestRunner.class)
public class SuggestionTest {
    private final Application app = TestSupport.prepareApp();
    /**
     * HttpServer.create throws a BindException if the port is still held, so each test relies on
     * tearDown's stop of the previous server.
     */
    private final PoroServer server = new PoroServer(new File("stubs/server-data"), Integer.getInteger("poro.port")).start();

    @After
    public void tearDown() {
        server.stop();
    }

    private static Dialog ratingOnHome() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // getLatestDialog returns the last dialog shown in the sandbox; the check below makes sure
        // it is the rating dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.ratingView));
        return dialog;
    }

    private boolean rateClicked() {
        // Defaults to false, so it reads true only once a prompt button has stored it.
        return PrefUtil.INSTANCE.getBoolean(app, PORODefs.PREF_NAME_RATE_CLICKED, false);
    }

    @Test
    public void ratingSendsFeedbackUnderFiveStarsAndOpensTheStoreAtFive() {
        Dialog dialog = ratingOnHome();
        ((RatingBar) dialog.findViewById(R.id.ratingView)).setRating(3f);
        ((EditText) dialog.findViewById(R.id.edtFeedback)).setText("More lessons, please");
        dialog.findViewById(R.id.tvSubmit).performClick();
        // The form is posted off the main thread, so the test waits until the server has recorded
        // it.
        waitFor(() -> !server.getFeedbacks().isEmpty());
        Map<String, String> feedback = server.getFeedbacks().get(0);
        // Form fields arrive as strings, so the 3f rating is sent as "3".
        assertEquals("3", feedback.get("rating"));
        assertEquals("More lessons, please", feedback.get("feedback"));
        assertTrue(rateClicked());
        assertFalse(dialog.isShowing());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Right after a prompt a repeat with the same arguments is refused, while true as the last
        // argument shows it anyway.
        assertFalse(SuggestionController.INSTANCE.showRating(activity, false, false));
        assertTrue(SuggestionController.INSTANCE.showRating(activity, false, true));
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.ratingView)).setRating(5f);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSubmit).performClick();
        // Five stars sends no feedback and instead opens the store page, built from the package
        // name.
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void neverStopsTheRatingPromptAndTheCountdownSpacesPrompts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One shown purchase request blocks both a rating prompt and a second purchase request, so
        // the two share one spacing.
        assertTrue(SuggestionController.INSTANCE.showPurhcaseRequest(activity, new TextView(activity), false));
        assertFalse(SuggestionController.INSTANCE.showRating(activity, false, false));
        assertFalse(SuggestionController.INSTANCE.showPurhcaseRequest(activity, new TextView(activity), false));
        // Zeroing the spacing lets HomeActivity's rating prompt appear.
        TestSupport.resetStatic(SuggestionController.class, "lastPromptDate", 0L);
        ratingOnHome().findViewById(R.id.tvNever).performClick();
        assertTrue(rateClicked());
        // Zeroed again so the false below comes from tvNever, not from spacing.
        TestSupport.resetStatic(SuggestionController.class, "lastPromptDate", 0L);
        assertFalse(SuggestionController.INSTANCE.showRating(activity, false, false));
    }

    @Test
    public void theChosenLanguagesAppsAreSuggestedUntilRefused() {
        LanguageActivity languages = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        // Choosing Japanese starts the fetch of that language's suggested apps, two of them in the
        // served data.
        languages.selected(com.cylerix.econversation.entry.Language.Japanese);
        waitFor(() -> SuggestionController.INSTANCE.getApps(app).size() == 2);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(SuggestionController.INSTANCE.suggest(activity, false));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Vocabulary (ja)", ((TextView) popup.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Learn words in Japanese.", ((TextView) popup.findViewById(R.id.tvDescription)).getText().toString());
        // The banner image loads in the background, so the test waits for the drawable.
        waitFor(() -> ((ImageView) popup.findViewById(R.id.ivBanner)).getDrawable() != null);
        // Refusing one app moves suggest to the next; once both are refused, suggest returns
        // false.
        popup.findViewById(R.id.vNever).performClick();
        assertFalse(popup.isShowing());

        assertTrue(SuggestionController.INSTANCE.suggest(activity, false));
        assertEquals("Stories (ja)", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvTitle)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.vNever).performClick();
        assertFalse(SuggestionController.INSTANCE.suggest(activity, false));
    }

    @Test
    public void downloadZipExtractsAServedPackAndAnUnknownTokenFails() throws Exception {
        String dir = Files.createTempDirectory("packs").toString();
        List<Object> results = new ArrayList<>();
        List<Long> progress = new ArrayList<>();
        // A message whose obj is null or not true counts as a failure.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> results.add(msg.obj != null && (Boolean) msg.obj));
        // The token names a served file, which is extracted under dir/pack; each progress call
        // records the bytes read so far.
        RestfulController.INSTANCE.downloadZip(app, "pack_sample", dir, "pack", (read, length, done) -> progress.add(read), handler);
        waitFor(() -> results.size() == 1);
        assertEquals(true, results.get(0));
        assertEquals("hello\ngoodbye\n", new String(Files.readAllBytes(new File(dir, "pack/words.txt").toPath())));
        assertFalse(progress.isEmpty());
        // The server answers 404 for an unknown token, which reaches the handler as a failure.
        RestfulController.INSTANCE.downloadZip(app, "no_such_pack", dir, "missing", (read, length, done) -> { }, handler);
        waitFor(() -> results.size() == 2);
        assertEquals(false, results.get(1));
    }
}
