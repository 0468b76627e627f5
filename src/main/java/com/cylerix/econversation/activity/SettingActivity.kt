/*
 * Settings screen that wires the store, share, rating, email and language rows, and shows a
 * download state for each lesson level. During onCreate, setup starts a background load of all
 * lessons. Each level's row is then checked for whether all its lessons are downloaded, and its
 * icon, progress bar and click handler are updated on the UI thread. Tapping a level that is not
 * fully downloaded keeps only that level's lessons and passes them to the inherited download flow,
 * remembering the level. When the base class reports completion, that row is rechecked; a cancel
 * just forgets the level.
 */
package com.cylerix.econversation.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ShareCompat
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import com.google.android.gms.ads.AdView
import com.cylerix.econversation.R
import com.cylerix.econversation.activity.abs.DownloadActivity
import com.cylerix.econversation.controller.LanguageController
import com.cylerix.econversation.database.DefaultDatabase
import com.cylerix.econversation.entry.LessonEntry
import com.cylerix.econversation.entry.Level
import com.cylerix.econversation.utils.AppUtils
import com.cylerix.jporolibs.widget.AutoResizeTextViewCustomFont as AutoResizeWithFontTextView
import com.cylerix.jporolibs.suggestion.SuggestionController

import org.jetbrains.anko.doAsync

import spencerstudios.com.bungeelib.Bungee

class SettingActivity : DownloadActivity() {
    /**
     * Level whose lessons are being downloaded. It is set by download and cleared by downloadDone
     * or downloadCanceled; null means no tracked download.
     */
    private var downloadingLevel: Level? = null
    /**
     * Filled by the background task in checkDownload. setupDownloaded and download read it, so
     * they must not run before that assignment.
     */
    private lateinit var lessons: List<LessonEntry>
    override fun getAdView(): AdView? {
        return findViewById(R.id.adView)
    }

    override fun isPopupAds(): Boolean {
        return false
    }

    private fun init() {}
    /**
     * setContentView must come before setup, because setup looks up every row and icon by id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        init()
        setup()
    }

    override fun downloadDone() {
        // Rechecks only the level that was downloading; if none was set, nothing is refreshed.
        downloadingLevel?.let { setupDownloaded(it) }
        downloadingLevel = null
    }

    override fun downloadCanceled() {
        downloadingLevel = null
    }

    private fun setup() {
        setupBannerAds()
        setupToolbar()
        // Opens the publisher page in whatever app handles the URL.
        findViewById<LinearLayout>(R.id.ln_playstore).setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://app-publisher.example/application/")
                )
            )
        }
        // The shared text is the same base URL with this app's package name appended, e.g.
        // ".../application/com.cylerix.econversation" when that is the package.
        findViewById<LinearLayout>(R.id.ln_share).setOnClickListener {
            ShareCompat.IntentBuilder.from(this)
                .setType("text/plain")
                .setChooserTitle("Chooser title")
                .setText("https://app-publisher.example/application/" + packageName)
                .startChooser()
        }
        findViewById<LinearLayout>(R.id.ln_ratting).setOnClickListener { SuggestionController.showRating(this, false, true) }
        // Builds a send intent with the app name as subject and an empty body, then lets the user
        // pick a mail app through a chooser.
        findViewById<AutoResizeWithFontTextView>(R.id.btn_email).setOnClickListener {
            val email = Intent(Intent.ACTION_SEND)
            email.type = "text/html"
            email.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@app-publisher.example"))
            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
            email.putExtra(Intent.EXTRA_TEXT, "")
            startActivity(Intent.createChooser(email, getString(R.string.text_send_mail)))
        }
        findViewById<LinearLayout>(R.id.ln_language).setOnClickListener {
            val i = Intent(this@SettingActivity, LanguageActivity::class.java)
            startActivity(i)
        }
        val language = LanguageController.get(this)
        // The icon shows the language currently returned by LanguageController.
        findViewById<ImageView>(R.id.iv_language).setImageResource(language.icon)
        checkDownload()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home arrow closes the screen with a slide-right transition; the item is still
            // passed on to super afterwards.
            android.R.id.home -> {
                finish()
                Bungee.slideRight(this)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // TOOLBAR
    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // Clears the title so the toolbar shows only the back arrow set up below.
        toolbar.title = ""
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    private fun setupDownloaded(level: Level) {
        // Each level maps to its own icon, row and progress bar; any other level, such as All,
        // falls back to the Basic views.
        val view: ImageView? = when (level) {
            Level.Basic -> findViewById(R.id.ivDownloadBasic)
            Level.Elementary -> findViewById(R.id.ivDownloadElementary)
            Level.Intermediate -> findViewById(R.id.ivDownloadIntermediate)
            Level.PreAdvanced -> findViewById(R.id.ivDownloadPreAdvanced)
            Level.Advanced -> findViewById(R.id.ivDownloadAdvanced)
            Level.Phrase -> findViewById(R.id.ivDownloadPhrase)
            Level.Story -> findViewById(R.id.ivDownloadStory)
            else -> findViewById(R.id.ivDownloadBasic)
        }
        val layout: LinearLayout? = when (level) {
            Level.Basic -> findViewById(R.id.lnDownloadBasic)
            Level.Elementary -> findViewById(R.id.lnDownloadElementary)
            Level.Intermediate -> findViewById(R.id.lnDownloadIntermediate)
            Level.PreAdvanced -> findViewById(R.id.lnDownloadPreAdvanced)
            Level.Advanced -> findViewById(R.id.lnDownloadAdvanced)
            Level.Phrase -> findViewById(R.id.lnDownloadPhrase)
            Level.Story -> findViewById(R.id.lnDownloadStory)
            else -> findViewById(R.id.lnDownloadBasic)
        }
        val progress: ProgressBar? = when (level) {
            Level.Basic -> findViewById(R.id.pbDownloadBasic)
            Level.Elementary -> findViewById(R.id.pbDownloadElementary)
            Level.Intermediate -> findViewById(R.id.pbDownloadIntermediate)
            Level.PreAdvanced -> findViewById(R.id.pbDownloadPreAdvanced)
            Level.Advanced -> findViewById(R.id.pbDownloadAdvanced)
            Level.Phrase -> findViewById(R.id.pbDownloadPhrase)
            Level.Story -> findViewById(R.id.pbDownloadStory)
            else -> findViewById(R.id.pbDownloadBasic)
        }
        if (view != null && layout != null) {
            // This check runs on the caller's thread, which is the background thread when called
            // from checkDownload. The lesson list is passed as an ArrayList.
            val isDownload = AppUtils.isDownloadAll(this, lessons as ArrayList<LessonEntry>, level)
            // View changes are posted to the UI thread because this method is also called from a
            // background thread.
            runOnUiThread {
                progress!!.visibility = View.GONE
                view.setImageResource(if (isDownload) R.drawable.ic_downloaded else R.drawable.ic_download)
                // The handler keeps the isDownload value computed above; the state is only
                // rechecked when setupDownloaded runs again.
                layout.setOnClickListener {
                    if (isDownload) {
                        Toast.makeText(this, R.string.text_data_downloaded, Toast.LENGTH_SHORT).show()
                    } else {
                        download(level)
                    }
                }
            }
        }
    }

    fun download(level: Level) {
        val lessons = ArrayList<LessonEntry>()
        for (lesson in this.lessons) {
            // A lesson is kept when its numeric level equals level.value. For example, only
            // lessons whose level equals Level.Basic.value go into the download for Basic.
            if (lesson.level == level.value) {
                lessons.add(lesson)
            }
        }
        // The level is stored before the download starts so that downloadDone knows which row to
        // refresh.
        downloadingLevel = level
        super.checkDataForDownload(lessons, true)
    }

    // Loads all lessons in the background and refreshes the download state of every level
    private fun checkDownload() {
        doAsync {
            val database = DefaultDatabase(this@SettingActivity)
            // The database is queried inside doAsync, off the main thread. lessons is assigned
            // before any setupDownloaded call below, so those calls can read it.
            lessons = database.getLessons(Level.All, true)
            setupDownloaded(Level.Phrase)
            setupDownloaded(Level.Story)
            setupDownloaded(Level.Basic)
            setupDownloaded(Level.Elementary)
            setupDownloaded(Level.Intermediate)
            setupDownloaded(Level.PreAdvanced)
            setupDownloaded(Level.Advanced)
        }
    }
}
