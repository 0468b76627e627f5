/*
 * Shows the lesson list for one Level and drives its audio through MediaPlayerService, which the
 * activity both starts and binds in onCreate. Once bound, the service's playlist is read and
 * shown. This happens either when an INITIALIZED broadcast arrives or when updateStatus sees that
 * status on resume. User actions go to the service as local broadcasts on
 * "ACTION_FILTER_FROM_ACTIVITY". Service state comes back on "ACTION_FILTER_TO_ACTIVITY", which is
 * received only between onResume and onPause. Opening lesson details or practice pauses the
 * service and removes its notification. Locked lessons show a purchase popup, and every fifth
 * lesson that completes may bring a popup ad that pauses playback.
 */
package com.cylerix.econversation.activity

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.LinearLayoutManager
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.ads.AdView
import com.cylerix.econversation.R
import com.cylerix.econversation.activity.abs.DownloadActivity
import com.cylerix.econversation.adapter.LessonAdapter
import com.cylerix.econversation.controller.PlaylistController
import com.cylerix.econversation.entry.LessonEntry
import com.cylerix.econversation.entry.Level
import com.cylerix.econversation.layout.PurchasePopupLayout
import com.cylerix.econversation.listener.LessonItemHandler
import com.cylerix.econversation.listener.PurchasePopupListener
import com.cylerix.econversation.service.MediaPlayerService
import com.cylerix.jporolibs.suggestion.SuggestionController

import kotlinx.android.synthetic.main.activity_playlist.*
import spencerstudios.com.bungeelib.Bungee

class LessonActivity : DownloadActivity(), LessonItemHandler, PurchasePopupListener {

    /**
     * Read from the "level" extra in init before initService sends it to the service; it also
     * picks the toolbar title and how an empty playlist is handled.
     */
    private lateinit var level: Level
    /**
     * Null until onServiceConnected runs, so every player!! use depends on the connection having
     * completed first.
     */
    private var player: MediaPlayerService? = null
    /**
     * True only between onServiceConnected and onServiceDisconnected; it is saved as
     * "ServiceState", but restoring it happens after onCreate has already called initService.
     */
    var serviceBound = false
    /**
     * Stays null until showList gets a non-empty playlist, which is why receiver and resume code
     * go through adapter?.
     */
    private var adapter: LessonAdapter? = null
    /**
     * Set once by showList so updateStatus does not rebuild the list on every resume.
     */
    private var listShown = false
    /**
     * Counts lessons that reach 100% while running; it resets only when a popup ad is actually
     * shown.
     */
    private var adsSession = 0
    private var pauseForAds = false

    /**
     * Both purchase popup callbacks just close the suggestion dialog through SuggestionController.
     */
    override fun continueWithAds() { dismiss() }

    override fun dismiss() { SuggestionController.dismissDialog() }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast works only for a binder returned by the in-process MediaPlayerService;
            // another IBinder type would throw ClassCastException.
            val binder = service as MediaPlayerService.LocalBinder
            player = binder.getService()
            // initPlaylist runs before serviceBound becomes true, so updateStatus cannot query the
            // player before this call.
            player!!.initPlaylist()
            serviceBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            serviceBound = false
        }
    }
    /**
     * Starting the service as well as binding keeps it running after unbindService; it ends only
     * through stopSelf in onDestroy.
     */
    private fun initService() {
        if (!serviceBound) {
            val playerIntent = Intent(this, MediaPlayerService::class.java)
            playerIntent.putExtra(MediaPlayerService.ExtraName.LEVEL.key,level)
            playerIntent.action = MediaPlayerService.ActionName.START_SERVICE.key
            // From Android O onward a background app must use startForegroundService, and the
            // service must then call startForeground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(playerIntent)
            }else {
                startService(playerIntent)
            }
            // The same intent, with the level and START_SERVICE action, is reused for binding;
            // BIND_AUTO_CREATE creates the service if it is not yet running.
            bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.putBoolean("ServiceState", serviceBound)
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        serviceBound = savedInstanceState.getBoolean("ServiceState")
    }

    override fun onDestroy() {
        super.onDestroy()
        // onCreate always binds, so the connection is always unbound. player is set only in
        // onServiceConnected, so stopping is skipped if the connection never completed.
        unbindService(serviceConnection)
        if (serviceBound && player!=null) {
            player!!.stopSelf()
        }
    }

    /**
     * init must run before setupToolbar, because getTitleInToolbar reads level, which init sets.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlist)
        init()
        setupToolbar()
        setupBannerAds()
    }

    private fun init() {
        // getSerializableExtra returns null when the extra is absent, and the non-null cast then
        // throws, so callers must always pass a Level.
        level = intent.getSerializableExtra("level") as Level
        // The shimmer placeholder stays until showList hides it, including on the empty-playlist
        // path.
        shimmerRecyclerView.showShimmerAdapter()
        initService()
    }

    /**
     * Purchasing hides the banner at once without rebuilding the list; lock state is refreshed on
     * the next onResume.
     */
    override fun purchased() {
        super.purchased()
        adView.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // When purchased, the list is redrawn only if unlock() returns false; when not purchased
        // it is always redrawn.
        adapter?.let {
            if (isPurchased) {
                if (!it.unlock()) it.notifyDataSetChanged()
            }else it.notifyDataSetChanged()
        }
        // While paused, broadcasts from the service are dropped, so updateStatus below re-reads
        // the player's status to catch up.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            broadCastReceiver,  IntentFilter("ACTION_FILTER_TO_ACTIVITY"))
        updateStatus()
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadCastReceiver)
    }

    private fun updateStatus() {
        if (serviceBound && player != null) {
            // An INITIALIZED broadcast sent while paused is lost, so the list is built here.
            if (!listShown && player!!.getStatus() == MediaPlayerService.PlaybackStatus.INITIALIZED) showList()
            // PLAYING shows the pause icon; PREPARING shows the spinner; any other status shows
            // the play icon. Both of the latter clear the current lesson with changeLesson(-1).
            if (player!!.getStatus() == MediaPlayerService.PlaybackStatus.PLAYING) {
                pb.visibility = View.GONE
                ivPlay.visibility = View.VISIBLE
                ivPlay.setImageResource(R.drawable.ic_pause_media)
            }else if (player!!.getStatus() == MediaPlayerService.PlaybackStatus.PREPARING) {
                pb.visibility = View.VISIBLE
                ivPlay.visibility = View.INVISIBLE
                adapter?.changeLesson(-1)
            }else {
                pb.visibility = View.GONE
                ivPlay.visibility = View.VISIBLE
                ivPlay.setImageResource(R.drawable.ic_play_media)
                adapter?.changeLesson(-1)
            }
        }
    }

    private fun showList() {
        listShown = true
        shimmerRecyclerView.hideShimmerAdapter()
        // Runs from the INITIALIZED broadcast, or from updateStatus when that was missed, and
        // assumes player is already set by the connection.
        val playlist = player!!.getPlaylist()
        if (playlist.isEmpty()) {
            empty()
            return
        }
        // Reached only with a non-empty playlist, so the adapter and the button listeners exist
        // only when there are lessons.
        rcv.layoutManager = LinearLayoutManager(this)
        // Only an unpurchased Story level gives true; for example, a purchased user on Story gets
        // false, as does anyone on Elementary.
        val isStory = if (!isPurchased) level == Level.Story else false
        adapter = LessonAdapter(this, playlist, isStory, this)
        rcv.adapter = adapter
        initButton()
        // Passes the playlist to the DownloadActivity base class.
        checkDataForDownload(playlist)
    }

    private fun initButton() {
        // Toggles by asking the player directly: PLAYING sends PAUSE, and any other status sends
        // PLAY.
        ivPlay.setOnClickListener {
            var action = MediaPlayerService.ACTION.PLAY.value
            if (player!!.getStatus() == MediaPlayerService.PlaybackStatus.PLAYING) {
                action = MediaPlayerService.ACTION.PAUSE.value
            }
            val broadcastIntent = Intent("ACTION_FILTER_FROM_ACTIVITY")
            broadcastIntent.putExtra(MediaPlayerService.ExtraName.ACTION.key, action)
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
        }

        btnNext.setOnClickListener {
            val broadcastIntent = Intent("ACTION_FILTER_FROM_ACTIVITY")
            broadcastIntent.putExtra(MediaPlayerService.ExtraName.ACTION.key, MediaPlayerService.ACTION.NEXT.value)
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
        }

        btnPrev.setOnClickListener {
            val broadcastIntent = Intent("ACTION_FILTER_FROM_ACTIVITY")
            broadcastIntent.putExtra(MediaPlayerService.ExtraName.ACTION.key, MediaPlayerService.ACTION.PREVIOUS.value)
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
        }

        // The shuffle flag is flipped in PlaylistController before the colour is read, so the tint
        // shows the new state; then the service is told to reshuffle.
        btnShuffle.setOnClickListener {
            PlaylistController.shuffled(this)
            btnShuffle.setColorFilter(ContextCompat.getColor(this,if (!PlaylistController.isShuffled(this)) R.color.md_grey_500 else R.color.colorPrimary))
            val broadcastIntent = Intent("ACTION_FILTER_FROM_ACTIVITY")
            broadcastIntent.putExtra(MediaPlayerService.ExtraName.ACTION.key, MediaPlayerService.ACTION.SHUFFLE.value)
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
        }

        // Replay only flips the stored flag and its tint; unlike shuffle, nothing is broadcast to
        // the service.
        btnReplay.setOnClickListener {
            PlaylistController.replayed(this)
            btnReplay.setColorFilter(ContextCompat.getColor(this,if (!PlaylistController.isReplayed(this)) R.color.md_grey_500 else R.color.colorPrimary))
        }
    }

    /**
     * Resets the controls as end does, then tells the user the data could not be downloaded.
     */
    private fun initError() {
        end()
        Toast.makeText(this,R.string.alert_cant_download_data, Toast.LENGTH_LONG).show()
    }

    private fun end() {
        pb.visibility = View.GONE
        ivPlay.visibility = View.VISIBLE
        ivPlay.setImageResource(R.drawable.ic_play_media)
        adapter?.changeLesson(-1)
    }

    /**
     * An empty Favorite list shows a non-cancelable dialog whose OK goes back; any other empty
     * level shows a toast and closes at once.
     */
    private fun empty() {
        if (level == Level.Favorite) {
            val dialog = MaterialDialog.Builder(this)
                .title(R.string.title_empty_list)
                .content(R.string.text_empty_favorite_list)
                .cancelable(false)
                .widgetColorRes(R.color.md_green_900)
                .positiveText(R.string.OK)
                .onPositive(object:MaterialDialog.SingleButtonCallback {
                override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                    onBackPressed()
                }

            }).show()
            setDialog(dialog)
        }else {
            Toast.makeText(this,R.string.alert_init_data_fail, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * Asks the service to play the chosen lesson and marks it with progress -1, the same value the
     * PREPARING broadcast uses.
     */
    override fun selected(item: LessonEntry) {
        val broadcastIntent = Intent("ACTION_FILTER_FROM_ACTIVITY")
        broadcastIntent.putExtra(MediaPlayerService.ExtraName.ACTION.key, MediaPlayerService.ACTION.SELECTED.value)
        broadcastIntent.putExtra(MediaPlayerService.ExtraName.LESSON.key,  item)
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
        adapter?.updateProgress(-1,item)
    }

    /**
     * Opens practice for the lesson and tells the service to pause and drop its notification,
     * passing the lesson along.
     */
    override fun practiced(item: LessonEntry) {
        val intent = Intent(this, PracticeActivity::class.java)
        intent.putExtra("lesson", item)
        startActivity(intent)
        Bungee.slideLeft(this)
        val broadcastIntent = Intent("ACTION_FILTER_FROM_ACTIVITY")
        broadcastIntent.putExtra(MediaPlayerService.ExtraName.ACTION.key, MediaPlayerService.ACTION.PAUSE_AND_REMOVE_NOTIFICATION.value)
        broadcastIntent.putExtra(MediaPlayerService.ExtraName.LESSON.key,  item)
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
    }

    /**
     * A locked lesson opens the purchase popup unless already purchased; otherwise details open
     * with isPlaying false and the service is paused as in practiced.
     */
    override fun detailed(item: LessonEntry) {
        if (item.isLock && !isPurchased) {
            showPurchase()
        }else {
            val intent = Intent(this, LessonDetailActivity::class.java)
            intent.putExtra("lesson", item)
            intent.putExtra("isPlaying", false)
            startActivity(intent)
            Bungee.slideLeft(this)
            val broadcastIntent = Intent("ACTION_FILTER_FROM_ACTIVITY")
            broadcastIntent.putExtra(MediaPlayerService.ExtraName.ACTION.key, MediaPlayerService.ACTION.PAUSE_AND_REMOVE_NOTIFICATION.value)
            broadcastIntent.putExtra(MediaPlayerService.ExtraName.LESSON.key,  item)
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
        }
    }

    private val broadCastReceiver = object:BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            // The intent is assumed non-null, and the ACTION extra selects one branch; unknown
            // actions are ignored.
            val action = intent!!.getStringExtra(MediaPlayerService.ExtraName.ACTION.key)
                if (action == MediaPlayerService.ACTION.PREPARING.value) {
                pb.visibility = View.VISIBLE
                ivPlay.visibility = View.INVISIBLE
                adapter?.let {
                    // PREPARING is expected to carry the lesson extra; a missing one makes this
                    // cast throw.
                    val lesson = intent.getSerializableExtra(MediaPlayerService.ExtraName.LESSON.key) as LessonEntry
                    it.updateProgress(-1,lesson)
                }
            } else if (action == MediaPlayerService.ACTION.PLAY.value) {
                // PLAY and PROGRESS are ignored until showList has built the adapter.
                adapter?:return
                pb.visibility = View.GONE
                ivPlay.visibility = View.VISIBLE
                ivPlay.setImageResource(R.drawable.ic_pause_media)
                val lesson = intent.getSerializableExtra(MediaPlayerService.ExtraName.LESSON.key) as LessonEntry
                // Scrolls to the playing lesson's index in the adapter before marking its progress
                // as 0.
                rcv.smoothScrollToPosition(adapter!!.indexOf(lesson))
                adapter?.updateProgress(0,lesson)
            } else if (action == MediaPlayerService.ACTION.PAUSE.value) {
                pb.visibility = View.GONE
                ivPlay.visibility = View.VISIBLE
                ivPlay.setImageResource(R.drawable.ic_play_media)
            } else if (action == MediaPlayerService.ACTION.INITIALIZED.value) {
                showList()
            }else if (action == MediaPlayerService.ACTION.PROGRESS.value) {
                adapter?:return
                val lesson = intent.getSerializableExtra(MediaPlayerService.ExtraName.LESSON.key) as LessonEntry
                // The PERCENT extra is read as a Serializable and cast to Int, so it must be sent
                // as an Int.
                val percent = intent.getSerializableExtra(MediaPlayerService.ExtraName.PERCENT.key) as Int
                adapter?.updateProgress(percent,lesson)
                // After five finished lessons, try a popup ad and pause playback while it is shown
                if (percent == 100 && isRunning()) {
                    adsSession ++
                    if (adsSession>=5) {
                        if (showPopupAds(false)) {
                            adsSession = 0
                            val broadcastIntent = Intent("ACTION_FILTER_FROM_ACTIVITY")
                            broadcastIntent.putExtra(MediaPlayerService.ExtraName.ACTION.key, MediaPlayerService.ACTION.PAUSE.value)
                            LocalBroadcastManager.getInstance(this@LessonActivity).sendBroadcast(broadcastIntent)
                            pauseForAds = true
                        }
                    }
                }
            }else if (action == MediaPlayerService.ACTION.ERROR.value){
                initError()
            }else if (action == MediaPlayerService.ACTION.END.value){
                end()
            }
        }
    }

    private fun showPurchase() {
        // Shows a PurchasePopupLayout whose listener is this activity, so its continueWithAds and
        // dismiss calls land here.
        SuggestionController.showPurhcaseRequest(this,PurchasePopupLayout(this,this), true)
    }

    private fun setupToolbar() {
        toolbar.title = ""
        tvTitle.text = getTitleInToolbar()
        setSupportActionBar(this.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }
    private fun getTitleInToolbar():String {
        // PreAdvanced and Advanced share one title; any level not listed falls back to the basic
        // title.
        val title = when (level) {
            Level.Elementary -> R.string.title_toolbar_elementary
            Level.Intermediate -> R.string.title_toolbar_intermediate
            Level.PreAdvanced -> R.string.title_toolbar_advanced
            Level.Advanced -> R.string.title_toolbar_advanced
            Level.All -> R.string.title_toolbar_all
            Level.Favorite -> R.string.title_toolbar_favorite
            Level.Phrase -> R.string.title_toolbar_common_pharse
            Level.Story -> R.string.title_story
            else -> R.string.title_toolbar_basic
        }
        return getString(title)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The Up button finishes with a right-slide transition; the super result is still
            // returned for every item.
            android.R.id.home -> {
                finish()
                Bungee.slideRight(this)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * These overrides give the DownloadActivity base its banner view and turn popup ads on and
     * suggestions off for this screen.
     */
    override fun getAdView(): AdView? { return this.adView }

    override fun isPopupAds():Boolean { return true }

    override fun isSuggest():Boolean { return false }
}
