/*
 * Robolectric tests of the language list and the home screen. Choosing a row stores that language
 * and restarts Home as a fresh task, and each home entry starts the screen it stands for. Every
 * test instance resets the app state before it runs.
 */
package com.cylerix.econversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import com.cylerix.econversation.activity.HomeActivity;
import com.cylerix.econversation.activity.LanguageActivity;
import com.cylerix.econversation.activity.LessonActivity;
import com.cylerix.econversation.activity.SettingActivity;
import com.cylerix.econversation.controller.LanguageController;
import com.cylerix.econversation.entry.Language;
import com.cylerix.econversation.entry.Level;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LanguageHomeTest {
    private final Application app = TestSupport.resetState();

    private void choose(Language language) {
        LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        RecyclerView rcv = activity.findViewById(R.id.rcv);
        // RecyclerView binds only rows in view, so the row is scrolled to and the looper idled for
        // layout before its view holder can be found.
        rcv.scrollToPosition(language.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        rcv.findViewHolderForAdapterPosition(language.ordinal()).itemView.findViewById(R.id.lnContainer).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The flag must be set, so Home replaces whatever screens were open.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void choosingALanguageStoresItAndOpensHome() {
        // The list has one row per Language value.
        assertEquals(Language.values().length, ((RecyclerView) Robolectric.buildActivity(LanguageActivity.class).setup().get()
                .findViewById(R.id.rcv)).getAdapter().getItemCount());
        choose(Language.Japanese);
        assertEquals(Language.Japanese, LanguageController.Companion.get(app));
        // A second choice replaces the first.
        choose(Language.Vietnamese);
        assertEquals(Language.Vietnamese, LanguageController.Companion.get(app));
    }

    @Test
    public void homeRoutesEachEntry() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(home);
        // The two arrays pair by index: entry i must start LessonActivity with levels[i] as its
        // "level" extra, so the favourite row and the favourite button both give Favorite.
        int[] ids = {R.id.lnBasic, R.id.lnElementary, R.id.lnIntermediate, R.id.lnAdvanced, R.id.lnAll, R.id.lnPharse,
                R.id.lnStory, R.id.lnFavorite, R.id.btnFavorite};
        Level[] levels = {Level.Basic, Level.Elementary, Level.Intermediate, Level.PreAdvanced, Level.All, Level.Phrase,
                Level.Story, Level.Favorite, Level.Favorite};
        for (int i = 0; i < ids.length; i++) {
            home.findViewById(ids[i]).performClick();
            Intent intent = shadow.getNextStartedActivity();
            assertEquals(LessonActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(levels[i], intent.getSerializableExtra("level"));
        }
        home.findViewById(R.id.btnSetting).performClick();
        assertEquals(SettingActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.lnVocaApp).performClick();
        // While the target package is not installed, the row starts a VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadow.getNextStartedActivity().getAction());
        PackageInfo vocab = new PackageInfo();
        vocab.packageName = "com.cylerix.evocaflashcard";
        // Installing the package and registering a launcher activity for it lets the package
        // manager produce a launch intent, so the same click now starts that package.
        shadowOf(app.getPackageManager()).installPackage(vocab);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(vocab.packageName);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, new android.content.pm.ResolveInfo() {{
            activityInfo = new android.content.pm.ActivityInfo();
            activityInfo.packageName = vocab.packageName;
            activityInfo.name = vocab.packageName + ".Main";
        }});
        home.findViewById(R.id.lnVocaApp).performClick();
        assertEquals(vocab.packageName, shadow.getNextStartedActivity().getComponent().getPackageName());
    }
}
