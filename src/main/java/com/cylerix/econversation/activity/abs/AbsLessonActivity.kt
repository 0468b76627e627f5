/*
 * Every lesson screen reads its lesson before the base setup runs and fills the toolbar from the
 * lesson's title and meaning. It owns one MediaPlayer for asset sounds, which is released when a
 * new sound starts or when the screen is destroyed.
 */
package com.cylerix.econversation.activity.abs

import android.media.MediaPlayer
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.cylerix.econversation.entry.LessonEntry

/**
 * Base of the screens of one lesson, which comes in the "lesson" extra.
 */
abstract class AbsLessonActivity : AbsActivity() {
    protected lateinit var mLesson: LessonEntry
    private var soundPlayer: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing extra, or one of another type, makes this cast throw, so such an intent fails
        // before any screen setup.
        mLesson = intent.getSerializableExtra("lesson") as LessonEntry
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        soundPlayer?.release()
        super.onDestroy()
    }

    fun setupToolbar(toolbar: Toolbar, tvTitle: TextView, tvMean: TextView) {
        toolbar.title = ""
        tvTitle.text = mLesson.title
        tvMean.text = mLesson.mean
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    /**
     * Plays a sound from the assets, stopping the one played before.
     */
    fun playAssetSound(name: String, loop: Boolean) {
        soundPlayer?.release()
        soundPlayer = null
        try {
            val player = MediaPlayer()
            // The player is stored before setup, so one whose file or prepare fails is still
            // released by the next call or by onDestroy.
            soundPlayer = player
            assets.openFd(name).use { player.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
            player.isLooping = loop
            player.prepare()
            player.start()
        } catch (e: Exception) {
            // On failure the sound just does not play and the screen carries on.
            e.printStackTrace()
        }
    }
}
