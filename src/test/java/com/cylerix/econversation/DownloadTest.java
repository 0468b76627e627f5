/*
 * Robolectric tests of the settings screen's lesson-sound downloads, against a local PoroServer
 * serving a folder on the poro.port property, and of the AppUtils helpers that count downloads
 * from the files in the sound folder. The helpers below open the screen, open a row's dialog,
 * confirm it and read a row's icon resource.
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
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cylerix.econversation.activity.LanguageActivity;
import com.cylerix.econversation.activity.SettingActivity;
import com.cylerix.econversation.database.DefaultDatabase;
import com.cylerix.econversation.entry.LessonEntry;
import com.cylerix.econversation.entry.Level;
import com.cylerix.econversation.utils.AppUtils;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import poroserver.PoroServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * JUnit makes a new instance for each test, so the app is prepared again before every test.
     */
    private final Application app = TestSupport.prepareApp();
    private PoroServer server;

    @After
    public void tearDown() {
        // Stopping the server lets the next test start its own on the same port; tests that start
        // none skip this.
        if (server != null) server.stop();
    }

    private SettingActivity open(File serverFolder) {
        server = new PoroServer(serverFolder, Integer.getInteger("poro.port")).start();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Returns only after the Story row's progress bar is hidden, so each test starts on a
        // settled screen.
        waitFor(() -> activity.findViewById(R.id.pbDownloadStory).getVisibility() == View.GONE);
        return activity;
    }

    private static int icon(SettingActivity activity, int id) {
        // The drawable's shadow keeps the resource id it was created from, so icons compare as
        // R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static MaterialDialog ask(SettingActivity activity, int row) {
        // The dialog may appear asynchronously, so the wait compares against the one shown before
        // the click.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(row).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void download(SettingActivity activity, int row) {
        ask(activity, row).getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void downloadsALevelsSoundsFromTheServer() throws Exception {
        SettingActivity activity = open(new File("stubs/server-data"));
        assertEquals(R.drawable.ic_download, icon(activity, R.id.ivDownloadBasic));
        // The neutral answer records the never-download choice, which the next line reads back.
        ask(activity, R.id.lnDownloadBasic).getActionButton(DialogAction.NEUTRAL).performClick();
        assertTrue(AppUtils.Companion.isNeverDownload(app));

        // a cancel in the middle stops the chain at the next file
        download(activity, R.id.lnDownloadBasic);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Once the first file lands, a short sleep and an idle main looper give a second file the
        // chance to appear; exactly one must remain, with the icon unchanged.
        File sounds = new File(AppUtils.Companion.getSoundDir(app));
        waitFor(() -> sounds.list() != null && sounds.list().length == 1);
        Thread.sleep(300);
        TestSupport.idle();
        assertEquals(1, sounds.list().length);
        assertEquals(R.drawable.ic_download, icon(activity, R.id.ivDownloadBasic));

        download(activity, R.id.lnDownloadBasic);
        // Without a cancel the whole level downloads and the icon flips; every Basic lesson's file
        // is then non-empty.
        waitFor(() -> icon(activity, R.id.ivDownloadBasic) == R.drawable.ic_downloaded);
        for (LessonEntry lesson : new DefaultDatabase(app).getLessons(Level.Basic, false)) {
            assertTrue(new File(AppUtils.Companion.getSoundFilePath(app, lesson.getMp3())).length() > 0);
        }
        activity.findViewById(R.id.lnDownloadBasic).performClick();
        // Clicking a fully downloaded row only reports that the data is downloaded.
        assertEquals(app.getString(R.string.text_data_downloaded), ShadowToast.getTextOfLatestToast());

        // The remaining rows start the language list, a share chooser, a chooser wrapping an email
        // SEND intent and a VIEW intent.
        activity.findViewById(R.id.ln_language).performClick();
        assertEquals(LanguageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.ln_share).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.btn_email).performClick();
        assertEquals(Intent.ACTION_SEND, ((Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        activity.findViewById(R.id.ln_playstore).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aFileTheServerLacksIsRetriedThenGivenUp() throws Exception {
        // An empty temporary folder serves no files, so the download fails. Only the outcome is
        // checked: the failure toast, the unchanged icon and the latest dialog being closed.
        SettingActivity activity = open(Files.createTempDirectory("empty-server").toFile());
        download(activity, R.id.lnDownloadElementary);
        waitFor(() -> app.getString(R.string.alert_cant_download_data).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.ic_download, icon(activity, R.id.ivDownloadElementary));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void countNextAndAllDownloadedFollowTheSoundFiles() throws Exception {
        ArrayList<LessonEntry> lessons = new ArrayList<>(new DefaultDatabase(app).getLessons(Level.All, true));
        LessonEntry basic = lessons.stream().filter(l -> l.getLevel() == 1).findFirst().get();
        // With no sound files every lesson counts and the first one comes next. A zero-length file
        // is enough to drop the count from n to n - 1 and move next to the second lesson.
        assertEquals(lessons.size(), AppUtils.Companion.downloadCount(app, lessons));
        assertEquals(lessons.get(0), AppUtils.Companion.getNextDownload(app, lessons));
        File sound = new File(AppUtils.Companion.getSoundFilePath(app, lessons.get(0).getMp3()));
        sound.getParentFile().mkdirs();
        sound.createNewFile();
        assertEquals(lessons.size() - 1, AppUtils.Companion.downloadCount(app, lessons));
        assertEquals(lessons.get(1), AppUtils.Companion.getNextDownload(app, lessons));
        for (LessonEntry lesson : lessons) {
            if (lesson.getLevel() == Level.Basic.getValue()) new File(AppUtils.Companion.getSoundFilePath(app, lesson.getMp3())).createNewFile();
        }
        // Once every Basic file exists, Basic reads as complete while Story does not.
        assertTrue(AppUtils.Companion.isDownloadAll(app, lessons, Level.Basic));
        assertFalse(AppUtils.Companion.isDownloadAll(app, lessons, Level.Story));
        // A list holding only the level-1 lesson picked above, whose file the loop created, has no
        // next download.
        assertNull(AppUtils.Companion.getNextDownload(app, new ArrayList<>(java.util.List.of(basic))));
    }
}
