/*
 * Plays a lesson's audio next to its list of sentences, highlights the sentence under the playback
 * position, and lets the user mark the lesson as favorite or completed. The MediaPlayer is
 * prepared inside doAsync from a local file or a download URL, with up to three attempts, and the
 * prepared callback enables the play button. While audio plays, a java.util.Timer runs
 * ProgressUpdate, which posts the current position in milliseconds to mHandler on the main thread.
 * The handler moves the seek bar and highlight, or stops playback at the sentence's end when
 * currentSentence is set. Toggles for tape script, transcription, translation and slow speed are
 * stored through ContentUtils and reapplied by refreshing the adapter.
 */
package com.cylerix.econversation.activity

import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.Toast
import com.google.android.gms.ads.AdView
import com.cylerix.econversation.R
import com.cylerix.econversation.activity.abs.AbsLessonActivity
import com.cylerix.econversation.adapter.ConversationAdapter
import com.cylerix.econversation.adapter.PhraseAdapter
import com.cylerix.econversation.adapter.StoryAdapter
import com.cylerix.econversation.config.AppConfigs
import com.cylerix.econversation.controller.LanguageController
import com.cylerix.econversation.database.DefaultDatabase
import com.cylerix.econversation.database.getDatabase
import com.cylerix.econversation.entry.Language
import com.cylerix.econversation.entry.Level
import com.cylerix.econversation.entry.SentenceEntry
import com.cylerix.econversation.listener.ConversationItemHandler
import com.cylerix.econversation.listener.HighlightHandler
import com.cylerix.econversation.utils.AppUtils
import com.cylerix.econversation.utils.ContentUtils
import com.cylerix.jporolibs.activity.AbsAdsActivity
import com.cylerix.jporolibs.config.POROConfigs
import java.io.File
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.activity_lesson_detail.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import spencerstudios.com.bungeelib.Bungee

class LessonDetailActivity : AbsLessonActivity(), MediaPlayer.OnPreparedListener, ConversationItemHandler {
    override fun isPopupAds(): Boolean {
        return true
    }

    override fun isSuggest(): Boolean {
        return false
    }


    /**
     * Set only in onPrepared; until it is true, seek bar drags and play taps do not touch the
     * player.
     */
    private var prepared: Boolean = false
    /**
     * Assigned inside initMedia's background block, so other methods check isInitialized before
     * using it.
     */
    private lateinit var mediaPlayer: MediaPlayer
    /**
     * Created in init on the main thread, so messages that ProgressUpdate posts from the Timer
     * thread are handled there.
     */
    lateinit var mHandler: Handler
    private lateinit var sentences: List<SentenceEntry>
    /**
     * Non-null while a single tapped sentence plays; null means the whole track plays, and the
     * handler, play button and clicked all branch on this.
     */
    var currentSentence: SentenceEntry? = null
    /**
     * The concrete type is chosen in showList, and it must also implement HighlightHandler because
     * checkHighlight casts it.
     */
    private lateinit var adapter: RecyclerView.Adapter<*>

    override fun getAdView(): AdView? {
        return adView
    }

    /**
     * Drives ProgressUpdate; it is cancelled whenever playback pauses, finishes or the activity is
     * destroyed.
     */
    private lateinit var timer: Timer
    /**
     * Attempts left to prepare the player; initMedia lowers it on each failure and gives up at
     * zero.
     */
    protected var tryTime = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lesson_detail)

        // init must run before setup, because it builds the handler and the first timer that
        // setup's listeners use.
        init()
        setup()
    }


    private fun init() {
        // Each message carries the position in ms in arg1. In sentence mode the seek bar is left
        // alone and playback stops on the first tick at or past end * 100; for example, end 42
        // stops at 4200 ms or later, and currentSentence is reset.
        mHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                try {
                    if (currentSentence != null) {
                        if (msg.arg1 >= currentSentence!!.end * 100) {
                            timer.cancel()
                            mediaPlayer.pause()
                            currentSentence = null
                            checkHighlight(-1)
                        } else
                            checkHighlight(msg.arg1)
                    } else if (mediaPlayer.isPlaying) {
                        seekBar.progress = msg.arg1
                        checkHighlight(msg.arg1)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
        prepared = false
        timer = Timer()
        setupFavorite()
        setupComplete()
        // The icon and toast update at once, and the database write runs on a background thread
        // through doAsync.
        btnFavorite.setOnClickListener {
            mLesson.isFavorited = !mLesson.isFavorited
            setupFavorite()
            if(mLesson.isFavorited)
                Toast.makeText(this, R.string.text_done_marked, Toast.LENGTH_SHORT).show()
            doAsync {
                getDatabase().mark(mLesson.id, 1, 1, mLesson.isFavorited)
            }
        }

        // The same flow as the favorite button; the database call differs only in its third
        // argument.
        btnComplete.setOnClickListener {
            mLesson.isCompleted = !mLesson.isCompleted
            setupComplete()
            if(mLesson.isCompleted)
                Toast.makeText(this, R.string.text_done_completed, Toast.LENGTH_SHORT).show()
            doAsync {
                getDatabase().mark(mLesson.id, 1, 2, mLesson.isCompleted)
            }
        }
    }

    internal fun setupFavorite() {
        btnFavorite.setImageResource(if (mLesson.isFavorited) R.drawable.ic_favorite_active else R.drawable.ic_favorite)
    }


    internal fun setupComplete() {
        btnComplete.setImageResource(if (mLesson.isCompleted) R.drawable.ic_completed else R.drawable.ic_complete)
    }

    override fun onDestroy() {
        // Clears the shared popup-ignore flag of AbsAdsActivity, then stops the timer and frees
        // the player if initMedia ever created one.
        AbsAdsActivity.isIgnoredPopup = false
        timer.cancel()
        if (::mediaPlayer.isInitialized) mediaPlayer.release()
        super.onDestroy()
    }

    private fun setup() {
        // setPlayer attaches the seek bar and play listeners before initMedia starts loading, and
        // getSentences loads the list while the audio is still preparing.
        setupBannerAds()
        setupToolbar(toolbar, tvTitle, tvMean)
        setPlayer()
        initMedia()
        getSentences()
        setupContentSettings()
    }

    private fun setPlayer() {
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags seek the player; progress set by the handler has fromUser false,
                // so it does not loop back into seekTo.
                if (prepared && fromUser) {
                    mediaPlayer.seekTo(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })
        playButton.setOnClickListener {
            if (prepared) {
                // A tap while the full track plays pauses it. In every other case, including while
                // a single sentence plays, playback restarts as the full track from the seek bar's
                // position.
                if (mediaPlayer.isPlaying && currentSentence == null) {
                    mediaPlayer.pause()
                    playButton.setImageResource(R.drawable.ic_play_media)
                    timer.cancel()
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    currentSentence = null
                    mediaPlayer.seekTo(seekBar.progress)
                    mediaPlayer.start()
                    playButton.setImageResource(R.drawable.ic_pause_media)
                    // A cancelled java.util.Timer cannot schedule again, so each start needs a new
                    // one; a sentence's timer that still runs is stopped first.
                    timer.cancel()
                    timer = Timer()
                    timer.schedule(ProgressUpdate(), 0, AppConfigs.UPDATE_PROGRESS_TIME)
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            } else {
                // Once loading has failed three times, a tap resets the counter and tries again;
                // during earlier attempts taps are ignored.
                if (tryTime == 0) {
                    tryTime = 3
                    initMedia()
                }
            }

        }
    }

    @SuppressLint("NewApi")
    private fun setupContentSettings() {
        btnTapeScript.setOnClickListener {
            ContentUtils.setShowTapeScript(this, !ContentUtils.isShowTapeScript(this))
            uiContentSettings()
        }

        btnTranscription.setOnClickListener {
            ContentUtils.setShowTranscription(this, !ContentUtils.isShowTranscription(this))
            uiContentSettings()
        }

        // When the chosen language is English, the translation row is hidden and the setting is
        // forced off.
        if (LanguageController.get(this) == Language.English) {
            lnTranslation.visibility = View.GONE
            ContentUtils.setTranslation(this, false)
        } else {
            btnTranslation.setOnClickListener {
                ContentUtils.setTranslation(this, !ContentUtils.isShowTranslation(this))
                uiContentSettings()
            }
        }

        // Playback speed relies on MediaPlayer.setPlaybackParams, which exists from API 23 (M), so
        // the speed control is shown only there.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            lnSpeed.visibility = View.VISIBLE
        }
        btnSpeed.setOnClickListener {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    if (prepared) {
                        ContentUtils.setLowSpeed(this, !ContentUtils.isLowSpeed(this))
                        val playing = mediaPlayer.isPlaying
                        // Slow mode plays at 0.7 times normal speed.
                        mediaPlayer.setPlaybackParams(mediaPlayer.playbackParams.setSpeed(if (ContentUtils.isLowSpeed(this)) 0.7f else 1.0f))
                        // If the player was paused, start followed at once by pause leaves it
                        // paused again after the new speed is set.
                        if (!playing) {
                            mediaPlayer.start()
                            mediaPlayer.pause()
                        }
                        if (ContentUtils.isLowSpeed(this)) {
                            Toast.makeText(this, R.string.text_lower_mode_is_enabled, Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(this, R.string.text_lower_mode_is_disabled, Toast.LENGTH_LONG).show()
                        }
                        uiContentSettings()
                    }
                } catch (e: Exception) {

                }
            }

        }

        uiContentSettings()
    }

    /**
     * A full refresh rebinds every row after a setting changes; each toggle is tinted with the
     * primary color when on and grey when off.
     */
    private fun uiContentSettings() {
        if (::adapter.isInitialized)
            adapter.notifyDataSetChanged()
        btnTapeScript.setColorFilter(ContextCompat.getColor(this, if (ContentUtils.isShowTapeScript(this)) R.color.colorPrimary else R.color.md_grey_800))
        btnTranscription.setColorFilter(ContextCompat.getColor(this, if (ContentUtils.isShowTranscription(this)) R.color.colorPrimary else R.color.md_grey_800))
        btnSpeed.setColorFilter(ContextCompat.getColor(this, if (ContentUtils.isLowSpeed(this)) R.color.colorPrimary else R.color.md_grey_800))
        btnTranslation.setColorFilter(ContextCompat.getColor(this, if (ContentUtils.isShowTranslation(this)) R.color.colorPrimary else R.color.md_grey_800))
    }

    private fun getSentences() {
        // The shimmer placeholder stays until the sentences arrive from the database on a
        // background thread.
        shimmerRecyclerView.showShimmerAdapter()
        doAsync {
            val database = DefaultDatabase(this@LessonDetailActivity)
            // sentences stays uninitialized until this returns, which is why forcused checks
            // isInitialized.
            sentences = database.getSentence(mLesson.id)
            uiThread {
                showList()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                Bungee.slideRight(this)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }


    internal fun showList() {
        shimmerRecyclerView.hideShimmerAdapter()
        rcv.layoutManager = LinearLayoutManager(this)
        // Phrase and story levels get their own adapters, and any other level value falls back to
        // the conversation adapter. The list is cast to ArrayList, so getSentence must return one.
        adapter = if (mLesson.level == Level.Phrase.value) PhraseAdapter(this, sentences as ArrayList<SentenceEntry>, this)
        else if (mLesson.level == Level.Story.value) StoryAdapter(this, sentences as ArrayList<SentenceEntry>, this)
        else ConversationAdapter(this, sentences as ArrayList<SentenceEntry>, this)
        (rcv.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        rcv.adapter = adapter
    }

    override fun onPause() {
        // Leaving the screen pauses playback, stops the progress ticks, drops sentence mode and
        // lets the screen sleep again.
        if (::mediaPlayer.isInitialized) {
            if (mediaPlayer.isPlaying) {
                timer.cancel()
                mediaPlayer.pause()
                playButton.setImageResource(R.drawable.ic_play_media)
                currentSentence = null
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
        super.onPause()
    }

    private fun initError() {
        pb.visibility = View.INVISIBLE
        playButton.visibility = View.VISIBLE
        Toast.makeText(this, R.string.alert_cant_download_data, Toast.LENGTH_LONG).show()
    }

    internal fun initMedia() {
        pb.visibility = View.VISIBLE
        playButton.visibility = View.INVISIBLE
        // Reaching zero ends the retry chain that the catch block below starts.
        if (tryTime == 0) {
            initError()
            return
        }
        doAsync {
            try {
                // A new player is built on each attempt. On failure it is released, POROConfigs
                // switches the endpoint, and initMedia runs again on the main thread with one
                // fewer try, so tryTime 3 allows three attempts before initError.
                mediaPlayer = MediaPlayer()
                mediaPlayer.setOnPreparedListener(this@LessonDetailActivity)
                // A downloaded copy of the lesson's mp3 is used when present; otherwise the player
                // streams it from the download URL.
                if (File(AppUtils.getSoundFilePath(this@LessonDetailActivity, mLesson.mp3)).exists()) {
                    mediaPlayer.setDataSource(AppUtils.getSoundFilePath(this@LessonDetailActivity, mLesson.mp3))
                } else {
                    mediaPlayer.setDataSource(POROConfigs.getFileDownloadUrl(this@LessonDetailActivity, AppConfigs.SOUND_DOWNLOAD_FILE_TOKEN, mLesson.mp3))
                }
                // prepare blocks until the source is ready, which is why it runs inside doAsync.
                mediaPlayer.prepare()
                seekBar.max = mediaPlayer.duration
            } catch (e: Exception) {
                if (::mediaPlayer.isInitialized) mediaPlayer.release()
                POROConfigs.switchEndpoint()
                tryTime--
                uiThread {
                    initMedia()
                }
            }
        }
    }

    @SuppressLint("NewApi")
    override fun onPrepared(mediaPlayer: MediaPlayer?) {
        // On API 23 and up, the saved speed is applied at once, and start followed by pause leaves
        // the player paused at the beginning with that speed set. An error here skips only the
        // speed step.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val speed = if (ContentUtils.isLowSpeed(this)) 0.7f else 1.0f
                mediaPlayer?.playbackParams = mediaPlayer?.playbackParams?.setSpeed(speed)
                mediaPlayer?.start()
                mediaPlayer?.pause()
                if (ContentUtils.isLowSpeed(this)) {
                    Toast.makeText(this, R.string.text_lower_mode_is_enabled, Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {

            }
        }

        // The view changes are posted to the main thread, since preparation ran inside doAsync.
        runOnUiThread {
            prepared = true
            pb.visibility = View.INVISIBLE
            playButton.visibility = View.VISIBLE
        }
        // At the end of the track a popup ad is shown, and the button, seek bar and player return
        // to the start state.
        mediaPlayer?.setOnCompletionListener {
            showPopupAds(true)
            playButton.setImageResource(R.drawable.ic_play_media)
            timer.cancel()
            seekBar.progress = 0
            it.seekTo(0)
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Positions are in milliseconds and sentence times in units of 100 ms, so a position of 2537
     * reaches the adapter's highlight as 25.
     */
    private fun checkHighlight(current: Int) {
        if (::adapter.isInitialized)
            (adapter as HighlightHandler).highlight(current / 100)
    }

    /**
     * While the full track plays, a tap only jumps to the sentence start and the track keeps
     * going. Otherwise the sentence plays alone: for start 25 the player seeks to 2500 ms, ticks
     * every 50 ms, and the handler stops it at the sentence's end.
     */
    override fun clicked(sentence: SentenceEntry) {
        if (!::mediaPlayer.isInitialized) return
        if (mediaPlayer.isPlaying && currentSentence == null) {
            mediaPlayer.seekTo(sentence.start * 100)
        } else {
            currentSentence = sentence
            // Playback starts only after this seek finishes, so it begins at the sentence start.
            // The listener acts once; the short pause comes before playback resumes.
            mediaPlayer.setOnSeekCompleteListener {
                mediaPlayer.setOnSeekCompleteListener(null)
                SystemClock.sleep(200)
                mediaPlayer.start()
                timer.cancel()
                timer = Timer()
                timer.schedule(ProgressUpdate(), 0, 50)
            }
            mediaPlayer.seekTo(sentence.start * 100)
        }
    }

    /**
     * Once sentences are loaded, scrolls the list to the given sentence's position, found with
     * indexOf.
     */
    override fun forcused(sentence: SentenceEntry) {
        if (::sentences.isInitialized) {
            val current = sentences.indexOf(sentence)
            rcv.smoothScrollToPosition(current)
        }
    }

    /**
     * Runs on the Timer's own thread, so it only reads the position and hands it to mHandler; all
     * view work happens in handleMessage.
     */
    private inner class ProgressUpdate : TimerTask() {
        override fun run() {
            val m = Message()
            m.arg1 = mediaPlayer.currentPosition
            mHandler.sendMessage(m)
        }
    }

}
