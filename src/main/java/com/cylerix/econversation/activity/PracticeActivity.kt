/*
 * PracticeActivity plays a lesson's audio one sentence at a time and has the user rebuild each
 * sentence by tapping shuffled word keys, or character keys for text without spaces. setup starts
 * getSentences, which loads the sentence list off the main thread and then calls initMedia.
 * initMedia prepares a MediaPlayer from the local sound file or a download URL, retrying on
 * failure, and onPrepared opens the first question through nextQuestion. While a sentence plays, a
 * Timer sends ticks to mHandler, which moves the progress circle and pauses at the sentence end;
 * key taps go through onKey into answer slots, and checkAnswer then advances or resets. current,
 * playing, prepared and isAnswered are the state these methods share.
 */
package com.cylerix.econversation.activity

import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import at.grabner.circleprogress.CircleProgressView

import com.google.android.flexbox.FlexboxLayout
import com.google.android.gms.ads.AdView
import com.cylerix.econversation.R
import com.cylerix.econversation.activity.abs.AbsLessonActivity
import com.cylerix.econversation.config.AppConfigs
import com.cylerix.econversation.database.DefaultDatabase
import com.cylerix.econversation.entry.SentenceEntry
import com.cylerix.econversation.layout.SpellingAnswerCharacter
import com.cylerix.econversation.layout.SpellingKeyCharacter
import com.cylerix.econversation.listener.SpellingAnswerCharacterListener
import com.cylerix.econversation.listener.SpellingKeyCharacterListener
import com.cylerix.econversation.utils.AppUtils
import com.cylerix.jporolibs.widget.TextViewCustomFont
import com.cylerix.econversation.widget.TouchableImageView
import com.cylerix.jporolibs.activity.AbsAdsActivity
import com.cylerix.jporolibs.config.POROConfigs

import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.Timer
import java.util.TimerTask

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import spencerstudios.com.bungeelib.Bungee

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig

class PracticeActivity : AbsLessonActivity(), MediaPlayer.OnPreparedListener, SpellingKeyCharacterListener, SpellingAnswerCharacterListener {
    /**
     * Attempts left for initMedia: each failed prepare subtracts one, and at 0 initError shows a
     * toast and closes the activity, so the default allows three attempts.
     */
    internal var tryTime = 3
    internal lateinit var mediaPlayer: MediaPlayer
    internal lateinit var timer: Timer
    /**
     * Counts sentence ends reached by playback; the handler offers a popup ad once this is 5 or
     * more.
     */
    internal var adsSession: Int = 0
    /**
     * True from playCurrentSentence until pause; the delayed start in playCurrentSentence checks
     * it.
     */
    internal var playing = false
    lateinit var mHandler: Handler
    private var isShowCased: Boolean = false
    private lateinit var sentences: List<SentenceEntry>
    private lateinit var mCharacters: MutableList<SpellingAnswerCharacter>
    /**
     * Index into sentences; nextQuestion increments it before use, so callers set -1 to open the
     * first sentence or subtract 2 to step back one.
     */
    var current: Int = 0
    /**
     * Set only in onPrepared, after mediaPlayer is assigned, so checking it first keeps later code
     * from touching an uninitialized player.
     */
    private var prepared: Boolean = false
    /**
     * Blocks key input and slot activation while a checked answer waits for its delayed outcome.
     */
    private var isAnswered: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_practice)
        init()
        setup()
    }

    private fun init() {
        // Built in onCreate on the main thread, so messages are handled on the UI thread. Sentence
        // start and end are in 100 ms units: with start 12, end 42 and position 2700 ms, (27 - 12)
        // * 100 / 30 gives a progress of 50.
        mHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                // Timer ticks can still arrive after the activity starts closing, so they are
                // dropped here.
                if (isFinishing || isDestroyed) {
                    return
                }
                val i = current
                if (mediaPlayer.isPlaying && i < sentences.size) {
                    (findViewById(R.id.circleProgress) as CircleProgressView).value = (((mediaPlayer.currentPosition / 100 - sentences[i].start) * 100).toFloat() / (sentences[i].end - sentences[i].start).toFloat())
                }
                // When the position passes the end, e.g. 4200 ms for end 42, pause cancels the
                // timer and so stops further ticks for this sentence.
                if (i < sentences.size && mediaPlayer.currentPosition >= sentences[i].end * 100) {
                    pause()
                    if (adsSession >= 5) {
                        // This already runs on the UI thread, so the block runs at once: a shown
                        // ad resets the counter to 0 and the increment below leaves it at 1.
                        runOnUiThread {
                            if (showPopupAds(false)) {
                                adsSession = 0
                            }
                        }
                    }
                    adsSession++
                }
            }
        }
        prepared = false
    }

    override fun onDestroy() {
        AbsAdsActivity.isIgnoredPopup = false
        // The player may never have been created if the activity closes before initMedia runs.
        if (this::mediaPlayer.isInitialized) mediaPlayer.release()
        super.onDestroy()
    }

    private fun setup() {
        setupToolbar(findViewById(R.id.toolbar) as Toolbar, findViewById(R.id.tvTitle) as TextView, findViewById(R.id.tvMean) as TextView)
        setupBannerAds()
        getSentences()
        (findViewById(R.id.ivPlay) as TouchableImageView).setOnClickListener {
            // Taps are ignored until the audio is prepared; after that the button toggles between
            // pause and replaying the current sentence.
            if (!prepared) {
                return@setOnClickListener
            }
            if (playing) {
                pause()
            } else {
                playCurrentSentence()
            }
        }
        (findViewById(R.id.tvReplay) as TextViewCustomFont).setOnClickListener {
            val lnReplay: LinearLayout = findViewById(R.id.lnReplay) as LinearLayout
            val animationFadeOut = AlphaAnimation(1f, 0f)
            animationFadeOut.duration = 300
            animationFadeOut.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {

                }

                override fun onAnimationEnd(animation: Animation) {
                    lnReplay.visibility = View.INVISIBLE
                    // Restarts from the first sentence, since nextQuestion raises -1 to 0.
                    current = -1
                    nextQuestion()
                }

                override fun onAnimationRepeat(animation: Animation) {

                }
            })
            lnReplay.startAnimation(animationFadeOut)
        }

        (findViewById(R.id.btnNext) as TouchableImageView).setOnClickListener {
            nextQuestion()
        }
        (findViewById(R.id.btnPrev) as TouchableImageView).setOnClickListener {
            // Going back subtracts 2 because nextQuestion adds 1: from current 3 this gives 1,
            // then 2.
            if (current == 0) return@setOnClickListener
            current -= 2
            nextQuestion()
        }
    }

    private fun getSentences() {
        // The database is read in the background; practice runs on the UI thread only after
        // sentences is assigned.
        doAsync {
            val database = DefaultDatabase(this@PracticeActivity)
            sentences = database.getSentence(mLesson.id, true)
            uiThread {
                practice()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home button closes the screen with a slide-right transition.
            android.R.id.home -> {
                finish()
                Bungee.slideRight(this)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    internal fun practice() {
        initMedia()
    }

    override fun onPause() {
        pause()
        super.onPause()
    }

    private fun initError() {
        Toast.makeText(this@PracticeActivity, R.string.alert_cant_download_data, Toast.LENGTH_LONG).show()
        finish()
    }

    internal fun initMedia() {
        if (tryTime == 0) {
            initError()
            return
        }
        doAsync {
            try {
                // Each attempt builds a new player; the local file is used when it exists,
                // otherwise the download URL built with the sound token.
                mediaPlayer = MediaPlayer()
                mediaPlayer.setOnPreparedListener(this@PracticeActivity)
                val mp3: File = File(AppUtils.getSoundFilePath(this@PracticeActivity, mLesson.mp3))
                if (mp3.exists()) {
                    mediaPlayer.setDataSource(AppUtils.getSoundFilePath(this@PracticeActivity, mLesson.mp3))
                } else {
                    mediaPlayer.setDataSource(POROConfigs.getFileDownloadUrl(this@PracticeActivity, AppConfigs.SOUND_DOWNLOAD_FILE_TOKEN, mLesson.mp3))
                }
                mediaPlayer.prepare()
            } catch (e: Exception) {
                e.printStackTrace()
                if (this@PracticeActivity::mediaPlayer.isInitialized) mediaPlayer.release()
                POROConfigs.switchEndpoint()
                tryTime--
                uiThread {
                    initMedia()
                }
            }

        }
    }

    /**
     * Marks the audio usable, hides the loading bar and opens the first sentence by setting
     * current to -1 before nextQuestion.
     */
    override fun onPrepared(mp: MediaPlayer?) {
        prepared = true
        this@PracticeActivity.runOnUiThread {
            (findViewById(R.id.pb) as ProgressBar).visibility = View.GONE
            current = -1
            nextQuestion()
        }
    }

    /**
     * Stops the timer so no more ticks reach the handler, pauses playback if needed and resets the
     * play button and progress circle.
     */
    internal fun pause() {
        this@PracticeActivity.runOnUiThread {
            if (this::timer.isInitialized) {
                timer.cancel()
            }
            if (prepared && mediaPlayer.isPlaying) {
                mediaPlayer.pause()
            }
            (findViewById(R.id.ivPlay) as TouchableImageView).setImageResource(R.drawable.ic_play_main)
            (findViewById(R.id.circleProgress) as CircleProgressView).value = 0f
            (findViewById(R.id.circleProgress) as CircleProgressView).visibility = View.INVISIBLE
            playing = false
        }
    }

    private fun playCurrentSentence() {
        // Called on the UI thread, so pause's runOnUiThread block runs right away, before the new
        // timer is created below.
        pause()
        if (current >= sentences.size) return
        this@PracticeActivity.runOnUiThread {
            (findViewById(R.id.flPlay) as FrameLayout).visibility = View.VISIBLE
            (findViewById(R.id.ivPlay) as TouchableImageView).setImageResource(R.drawable.ic_pause_media)
            (findViewById(R.id.circleProgress) as CircleProgressView).value = 0f
            (findViewById(R.id.circleProgress) as CircleProgressView).visibility = View.VISIBLE
            val sentence = sentences[current]
            if (mediaPlayer.isPlaying) {
                mediaPlayer.pause()
            }
            // Seeks to the sentence start in milliseconds, e.g. start 12 becomes 1200.
            mediaPlayer.seekTo(sentence.start * 100)
            // A pause within these 300 ms clears playing, so the delayed start is dropped.
            Handler().postDelayed({
                if (playing) mediaPlayer.start()
            }, 300)

            // A cancelled Timer can't be rescheduled, so each play makes a new one, ticking every
            // 50 ms.
            timer = Timer()
            timer.schedule(ProgressUpdate(), 0, 50)
            playing = true
        }
    }

    internal fun nextQuestion() {
        // The previous button is hidden on the first sentence; past the last one, completed shows
        // the replay panel.
        current++
        (findViewById(R.id.btnPrev) as TouchableImageView).visibility = if (current == 0) View.INVISIBLE else View.VISIBLE
        (findViewById(R.id.btnNext) as TouchableImageView).visibility = View.VISIBLE
        if (current >= sentences.size) {
            completed()
            return
        }

        val lnContainer: LinearLayout = findViewById(R.id.lnContainer) as LinearLayout
        val animationFadeOut = AlphaAnimation(1f, 0f)
        animationFadeOut.duration = 300
        animationFadeOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                // current is read when the fade-out ends, so a change during the 300 ms fade picks
                // the sentence shown.
                val sentence = sentences[current]
                playCurrentSentence()
                val text = sentence.sentence.trim()
                val words = text.toStringArray()
                mCharacters = ArrayList<SpellingAnswerCharacter>()
                val shuffle = ArrayList<String>()
                (findViewById(R.id.lnCharacterContainer) as FlexboxLayout).removeAllViews()
                (findViewById(R.id.lnKeyContainer) as FlexboxLayout).removeAllViews()

                for (word in words) {
                    // The last argument is true when the trimmed text contains a space, meaning
                    // the pieces are words rather than characters.
                    val character = SpellingAnswerCharacter(this@PracticeActivity, word, this@PracticeActivity, text.indexOf(" ") > 0)
                    mCharacters.add(character)
                    (findViewById(R.id.lnCharacterContainer) as FlexboxLayout).addView(character)
                    shuffle.add(word)
                }
                Collections.shuffle(shuffle)
                // distinct leaves one key per repeated word: "no no" makes two slots but one "no"
                // key.
                for (word in shuffle.distinct()) {
                    (findViewById(R.id.lnKeyContainer) as FlexboxLayout).addView(SpellingKeyCharacter(this@PracticeActivity, word, this@PracticeActivity))
                }
                val animationFadeIn = AlphaAnimation(0f, 1f)
                animationFadeIn.duration = 300

                lnContainer.visibility = View.VISIBLE
                lnContainer.startAnimation(animationFadeIn)

                // Input is re-enabled only once the new slots exist, so taps during the fade can't
                // fill the previous sentence's slots.
                isAnswered = false
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })

        lnContainer.startAnimation(animationFadeOut)
    }

    // Splits into words when the text has spaces, otherwise into single characters
    private fun String.toStringArray(): List<String> {
        val array = ArrayList<String>()
        val words : List<Any> = when {
            this.indexOf(" ") < 0 -> this.toCharArray().toList()
            else -> this.split(" ")
        }
        for (word in words) array.add(word.toString())
        return array
    }

    /**
     * Hides navigation, fades out the question area, clears both containers and fades in the
     * replay panel.
     */
    private fun completed() {
        (findViewById(R.id.btnPrev) as TouchableImageView).visibility = View.INVISIBLE
        (findViewById(R.id.btnNext) as TouchableImageView).visibility = View.INVISIBLE
        val lnContainer: LinearLayout = findViewById(R.id.lnContainer) as LinearLayout
        val animationFadeOut = AlphaAnimation(1f, 0f)
        animationFadeOut.duration = 300
        animationFadeOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                (findViewById(R.id.lnCharacterContainer) as FlexboxLayout).removeAllViews()
                (findViewById(R.id.lnKeyContainer) as FlexboxLayout).removeAllViews()
                val animationFadeIn = AlphaAnimation(0f, 1f)
                animationFadeIn.duration = 300
                val lnReplay: LinearLayout = findViewById(R.id.lnReplay) as LinearLayout
                lnReplay.visibility = View.VISIBLE
                lnReplay.startAnimation(animationFadeIn)

                lnContainer.visibility = View.INVISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })

        lnContainer.startAnimation(animationFadeOut)
    }

    override fun onKey(character: String) {
        if (isAnswered) return

        // Each key tap plays a click sound.
        playAssetSound("click.mp3", false)
        // The slot that takes the key: the active slot comes first; otherwise the first deactivated
        // or unanswered slot is used.
        var slot = mCharacters.firstOrNull { it.getStatus() == SpellingAnswerCharacter.STATUS_ACTIVE }
        if (slot == null) {
            slot = mCharacters.firstOrNull { it.getStatus() == SpellingAnswerCharacter.STATUS_DEACTIVE || !it.isAnswer }
        }
        if (slot == null) {
            checkAnswer()
            return
        }
        slot.answer(character)
        // The tutorial pops up at most once per activity instance, on the first filled slot of a
        // sentence with more than one slot.
        if (!isAnswered && mCharacters.size > 1 && !isShowCased) {
            isShowCased = true
            showcase(slot)
        }
        // Searches from the filled slot onward, wrapping around, for the first unanswered slot:
        // with four slots, slot 2 just filled, slot 3 answered and slot 0 empty, it checks 2, 3
        // and 0 and picks 0.
        var next: SpellingAnswerCharacter? = null
        for (i in 0 until mCharacters.size) {
            val index = (mCharacters.indexOf(slot) + i) % mCharacters.size
            if (mCharacters[index].isAnswer) continue
            next = mCharacters[index]
            break
        }
        // No unanswered slot is left, so the answer is complete and gets checked.
        if (next == null) {
            checkAnswer()
            return
        }
        active(next)
    }

    /**
     * A right answer moves on after 500 ms; a wrong one plays a sound, then after 1500 ms
     * activates the first slot and accepts input again.
     */
    private fun checkAnswer() {
        isAnswered = true
        if (SpellingAnswerCharacter.isCorrect(mCharacters)) {
            playAssetSound("right.mp3", false)
            Handler().postDelayed({
                nextQuestion()
            }, 500)
        } else {
            playAssetSound("wrong.mp3", false)
            Handler().postDelayed({
                mCharacters[0].setStatus(true)
                isAnswered = false
            }, 1500)
        }
    }

    /**
     * Only one slot is active at a time: all are deactivated before the chosen one is activated,
     * and nothing changes while an answer is pending.
     */
    override fun active(character: SpellingAnswerCharacter) {
        if (isAnswered) return
        for (slot in mCharacters) {
            slot.setStatus(false)
        }
        character.setStatus(true)
    }

    private fun showcase(target: View) {
        // Errors from the showcase library are only printed, so a failed tutorial leaves the
        // practice running.
        try {
            val config = ShowcaseConfig()
            config.delay = 0
            val sequence = MaterialShowcaseSequence(this, "SHOWCASE_PRATICE")
            sequence.setConfig(config)
            sequence.addSequenceItem(target, getString(R.string.text_tutorial_7), getString(R.string.text_got_it))
            sequence.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Gives the base activity the banner view from this layout, or null if the layout has none.
     */
    override fun getAdView(): AdView? {
        return findViewById(R.id.adView) as AdView?
    }

    /**
     * Both hooks return true, enabling popup ads and suggestions for this screen.
     */
    override fun isPopupAds(): Boolean {
        return true
    }

    override fun isSuggest(): Boolean {
        return true
    }


    /**
     * Runs on the Timer's own thread and does no UI work itself: it only forwards a message to
     * mHandler every 50 ms.
     */
    internal inner class ProgressUpdate : TimerTask() {
        override fun run() {
            val msg = Message()
            msg.arg1 = mediaPlayer.currentPosition
            // sendMessage queues the tick to the main looper, so handleMessage runs on the UI
            // thread.
            mHandler.sendMessage(msg)
        }
    }
}
