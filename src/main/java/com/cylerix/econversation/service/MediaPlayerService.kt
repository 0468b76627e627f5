/*
 * Plays lesson audio in a foreground service that owns one MediaPlayer and moves it through a
 * PlaybackStatus state machine. Commands come from notification PendingIntents, from the media
 * session's transport controls, from local broadcasts sent by the UI, from phone-call and
 * headphone-unplug events and from audio-focus changes, and all of them funnel into action().
 * action() checks the current status and decides whether to create, start, pause or release the
 * player. Each state change is reported back as a local broadcast carrying an ACTION extra, and
 * while playing a timer pushes percentage progress the same way. Callers must start the service
 * with START_SERVICE and a Level before calling initPlaylist(), which builds the playlist off the
 * main thread and requests audio focus. onCompletion advances the playlist, so tracks play one
 * after another.
 */
package com.cylerix.econversation.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

import com.cylerix.econversation.R
import com.cylerix.econversation.config.AppConfigs
import com.cylerix.econversation.controller.PlaylistController
import com.cylerix.econversation.entry.LessonEntry
import com.cylerix.econversation.entry.Level
import com.cylerix.econversation.utils.AppUtils
import com.cylerix.jporolibs.activity.AbsAdsActivity
import com.cylerix.jporolibs.config.POROConfigs

import java.io.File
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

import org.jetbrains.anko.doAsync

/**
 * Implements the player and focus callbacks itself, so this one instance is the listener for every
 * MediaPlayer it creates and for every focus request it makes.
 */
class MediaPlayerService : Service(),
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnErrorListener,
    AudioManager.OnAudioFocusChangeListener {

    /**
     * Attempt counter for the current track, shared by the synchronous IOException path in
     * initToPlay and the asynchronous onError path.
     */
    private var errorTryTime = 0

    companion object {
        /**
         * ID of the playback notification, kept apart from the ID 101 used by startForeground, so
         * removeNotification cancels only the playback controls.
         */
        const val NOTIFICATION_ID = 113
    }

    /**
     * NOISED marks a pause caused by a call, an unplug or a transient focus loss, which RESUME may
     * undo, while PAUSED is a user pause that RESUME leaves alone; SKIPP is set just before a
     * track change so the following PLAY takes its create-new-player branch.
     */
    enum class PlaybackStatus {
        NONE,
        PREPARING,
        PREPARED,
        PLAYING,
        PAUSED,
        ERROR,
        END,
        STOPPED,
        NOISED,
        RELEASED,
        LOSS,
        SKIPP,
        INITIALIZED
    }

    /**
     * Set from the START_SERVICE intent in onStartCommand; initPlaylist reads it, so that intent
     * must arrive first or the lateinit access throws.
     */
    private lateinit var level: Level
    private lateinit var mediaPlayer: MediaPlayer
    /**
     * Read by every branch of action() and written by the player callbacks, the pause and release
     * helpers and, for INITIALIZED, the background block in initPlaylist.
     */
    private var status: PlaybackStatus = PlaybackStatus.NONE
    private lateinit var playlist: PlaylistController
    private lateinit var audioManager: AudioManager
    /**
     * Shared by the foreground notification and the playback notification; the channel itself is
     * created only in startForeground, on API 26 and above.
     */
    val CHANNEL_ID = "my_channel_01"

    //Handle incoming phone calls
    private lateinit var phoneStateListener: PhoneStateListener
    private lateinit var telephonyManager: TelephonyManager

    private lateinit var playControllerBroadCastReceiver: BroadcastReceiver
    private lateinit var transportControls: MediaControllerCompat.TransportControls
    private lateinit var mediaSession: MediaSessionCompat

    override fun onCreate() {
        super.onCreate()
        // The foreground notification goes first, then receivers are registered, then the session
        // is built; handleIncomingActions ignores intents until transportControls exists.
        startForeground()
        registerReceiverAndListener()
        initMediaSession()
    }

    // The notification's buttons reach action() through the session's transport controls.
    private fun initMediaSession() {
        mediaSession = MediaSessionCompat(this, "MediaPlayerService")
        mediaSession.setCallback(object : MediaSessionCompat.Callback() {
            override fun onPlay() { action(ACTION.PLAY) }
            override fun onPause() { action(ACTION.PAUSE) }
            override fun onSkipToNext() { action(ACTION.NEXT_FORCE) }
            override fun onSkipToPrevious() { action(ACTION.PREVIOUS) }
            override fun onStop() { action(ACTION.STOP) }
        })
        mediaSession.isActive = true
        // Kept so handleIncomingActions can replay notification intents through the session
        // callback above.
        transportControls = mediaSession.controller.transportControls
    }

    /**
     * On API 26 and above, creates a silent, low-importance channel and promotes the service to
     * the foreground with a minimal notification; below 26 the service is not put in the
     * foreground at all.
     */
    private fun startForeground() {
        if (Build.VERSION.SDK_INT >= 26) {
            val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build()
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val mChannel =
                NotificationChannel(CHANNEL_ID, "my_channel", NotificationManager.IMPORTANCE_LOW)
            mChannel.description = "This is my channel"
            mChannel.enableLights(true)
            mChannel.lightColor = Color.RED
            mChannel.setSound(null, null)
            mChannel.enableVibration(false)
            mChannel.setShowBadge(false)
            // Creating a channel whose ID already exists does not duplicate it, so running
            // onCreate again leaves a single channel.
            notificationManager.createNotificationChannel(mChannel)
            startForeground(101, notification)
        }
    }


    /**
     * The player and timer go first, then the playback notification, then the receivers and call
     * listener, then audio focus, and the session last.
     */
    override fun onDestroy() {
        releaseMediaPlayer()
        removeNotification()
        unregisterReceiverAndListener()
        removeAudioFocus()
        mediaSession.release()
        super.onDestroy()
    }


    //On service bind
    override fun onBind(intent: Intent): IBinder {
        // In-process clients cast this to LocalBinder and call getService to reach initPlaylist,
        // getPlaylist and getStatus directly.
        return iBinder
    }

    //Binder
    private val iBinder = LocalBinder()


    /**
     * On the first call, builds the playlist on a background thread and then requests audio focus;
     * success sets INITIALIZED and broadcasts it, and failure goes through error() and broadcasts
     * ERROR. Later calls return at once when the playlist already exists.
     */
    fun initPlaylist() {
        if (!this::playlist.isInitialized) {
            doAsync {
                // PlaylistController is constructed off the main thread, and level must already
                // have been set by onStartCommand.
                playlist = PlaylistController(this@MediaPlayerService, level)
                if (!requestAudioFocus()) {
                    error()
                    return@doAsync
                } else {
                    status = PlaybackStatus.INITIALIZED
                    sendStatusToActivity()
                }
            }
        }
    }


    /**
     * START_SERVICE only stores the Level, and any other action comes from a notification
     * PendingIntent and is forwarded to handleIncomingActions. START_NOT_STICKY keeps the system
     * from recreating the service with a null intent after killing it, which matters because the
     * intent parameter is non-null.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if (intent.action == ActionName.START_SERVICE.key) {
            level = intent.getSerializableExtra(ExtraName.LEVEL.key) as Level
        } else {
            handleIncomingActions(intent)
        }
        return START_NOT_STICKY
    }

    /**
     * Each string doubles as the Intent action of notification PendingIntents and as the ACTION
     * extra of broadcasts in both directions; PREPARING, INITIALIZED, ERROR, END and PROGRESS
     * reach action() only as empty branches and serve as status reports to the UI.
     */
    enum class ACTION(val value: String) {
        PLAY("com.cylerix.econversation.PLAY"),
        START("com.cylerix.econversation.START"),
        RESUME("com.cylerix.econversation.RESUME"),
        PAUSE("com.cylerix.econversation.PAUSE"),
        PAUSE_AND_REMOVE_NOTIFICATION("com.cylerix.econversation.PAUSE_AND_REMOVE_NOTIFICATION"),
        PREVIOUS("com.cylerix.econversation.PREVIOUS"),
        NEXT("com.cylerix.econversation.NEXT"),
        NEXT_FORCE("com.cylerix.econversation.NEXT_FORCE"),
        STOP("com.cylerix.econversation.STOP"),
        SELECTED("com.cylerix.econversation.SELECTED"),
        NOISE("com.cylerix.econversation.NOISE"),
        PREPARING("com.cylerix.econversation.PREPARING"),
        INITIALIZED("com.cylerix.econversation.INITIALIZED"),
        ERROR("com.cylerix.econversation.ERROR"),
        END("com.cylerix.econversation.END"),
        PROGRESS("com.cylerix.econversation.PROGRESS"),
        SHUFFLE("com.cylerix.econversation.SHUFFLE")
    }

    /**
     * ACTION carries an ACTION value string, LESSON a LessonEntry, LEVEL the Level sent with
     * START_SERVICE, and PERCENT the progress percentage as an Int.
     */
    enum class ExtraName(val key: String) {
        ACTION("ACTION"),
        LESSON("LESSON"),
        LEVEL("LEVEL"),
        PERCENT("PERCENT")
    }

    enum class ActionName(val key: String) {
        START_SERVICE("START_SERVICE")
    }

    /**
     * Gives bound clients in the same process the service instance itself.
     */
    inner class LocalBinder : Binder() {
        fun getService(): MediaPlayerService = this@MediaPlayerService
    }


    /**
     * Central dispatcher: each command checks status and ignores requests that don't fit the
     * current state, so PAUSE while RELEASED does nothing. It returns LOSS only when PLAY or
     * RESUME after a focus loss can't regain focus, and NONE in every other case.
     */
    private fun action(action: ACTION, lessonEntry: LessonEntry? = null): PlaybackStatus {
        when (action) {
            ACTION.PAUSE -> {
                if (status == PlaybackStatus.PLAYING || status == PlaybackStatus.PREPARING) {
                    pauseOnlyPlaying()
                }
            }

            ACTION.PAUSE_AND_REMOVE_NOTIFICATION -> {
                if (status == PlaybackStatus.PLAYING) {
                    // Pauses and cancels the playback notification instead of redrawing it; status
                    // still becomes PAUSED, so a later PLAY starts the same player again.
                    pauseOnlyPlaying(true, false)
                }
            }

            ACTION.PLAY -> {
                // After a focus loss, focus must be requested again before anything plays; if it
                // is refused, ERROR is broadcast and LOSS is returned to the caller.
                if (status == PlaybackStatus.LOSS) {
                    if (!requestAudioFocus()) {
                        error(true)
                        return PlaybackStatus.LOSS
                    }
                }

                // An existing prepared, paused or NOISED player is just started, and one already
                // preparing or playing is left alone. Any other state, such as NONE, RELEASED,
                // SKIPP, ERROR, END or INITIALIZED, builds a fresh player for the current lesson.
                if (status == PlaybackStatus.PAUSED || status == PlaybackStatus.PREPARED || status == PlaybackStatus.NOISED) {
                    playOnlyPrepared()
                } else if (status == PlaybackStatus.PREPARING || status == PlaybackStatus.PLAYING) {
                    //Do nothing
                } else {
                    initToPlay()
                }
            }
            ACTION.RESUME -> {
                if (status == PlaybackStatus.LOSS) {
                    if (!requestAudioFocus()) {
                        error(true)
                        return PlaybackStatus.LOSS
                    }
                }
                // Unlike PLAY, RESUME never creates a player. It only restarts one that was
                // interrupted; a track the user paused stays paused.
                if (status == PlaybackStatus.NOISED) {
                    playOnlyPrepared()
                }
            }
            ACTION.START -> {
                // Starts only a player that has finished preparing; in any other state it does
                // nothing.
                if (status == PlaybackStatus.PREPARED) {
                    playOnlyPrepared()
                }
            }
            ACTION.NOISE -> {
                // Sent on calls, headphone unplug and transient focus loss; a player in any state
                // other than PLAYING is left untouched.
                if (status == PlaybackStatus.PLAYING) {
                    pauseOnlyPlaying(false, true)
                }
            }
            ACTION.PREPARING -> {
            }
            ACTION.ERROR -> {
            }
            ACTION.END -> {
            }
            ACTION.INITIALIZED -> {
            }
            ACTION.STOP -> {
                // Releases the player and timer but keeps the notification and audio focus; the
                // next PLAY sees RELEASED and rebuilds the player.
                releaseMediaPlayer()
            }
            ACTION.NEXT -> {
                // Only onCompletion sends NEXT here, because skips from the UI and the session map
                // to NEXT_FORCE. Setting SKIPP before PLAY forces the initToPlay branch, which
                // releases the old player and loads the new current lesson even though the old one
                // was PLAYING.
                playlist.next()
                status = PlaybackStatus.SKIPP
                action(ACTION.PLAY)
            }
            ACTION.NEXT_FORCE -> {
                // Same as NEXT but passes true to playlist.next; skips from the session, the
                // notification and UI broadcasts all arrive here.
                playlist.next(true)
                status = PlaybackStatus.SKIPP
                action(ACTION.PLAY)
            }
            ACTION.PREVIOUS -> {
                playlist.prev()
                status = PlaybackStatus.SKIPP
                action(ACTION.PLAY)
            }
            ACTION.SELECTED -> {
                // A null lesson makes SELECTED a no-op.
                lessonEntry?.let {
                    playlist.select(it)
                    status = PlaybackStatus.SKIPP
                    action(ACTION.PLAY)
                }
            }
            else -> {
            }
        }
        return PlaybackStatus.NONE
    }

    /**
     * Ducking lowers the volume to a tenth and a later GAIN restores full volume; a transient loss
     * pauses as NOISED and GAIN resumes it; a permanent loss releases the player through
     * error(true).
     */
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (status == PlaybackStatus.PLAYING) mediaPlayer.setVolume(1.0f, 1.0f)
                if (status == PlaybackStatus.NOISED) action(ACTION.RESUME)
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                // A permanent loss reports ERROR to the UI and releases the player.
                error(true)
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> if (status == PlaybackStatus.PLAYING) action(
                ACTION.NOISE
            )
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> if (status == PlaybackStatus.PLAYING) mediaPlayer.setVolume(
                0.1f,
                0.1f
            )
        }
    }


    /**
     * Also assigns audioManager, which removeAudioFocus uses to tell whether focus was ever
     * requested. API 26 and above build an AudioFocusRequest for media music, and older versions
     * use the stream-based call. Only AUDIOFOCUS_REQUEST_GRANTED counts as success, so a delayed
     * grant returns false.
     */
    private fun requestAudioFocus(): Boolean {
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val result = if (Build.VERSION.SDK_INT >= 26) {
            audioManager.requestAudioFocus(
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(
                        AudioAttributes.Builder().setUsage(
                            AudioAttributes.USAGE_MEDIA
                        )
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
                    )
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(this)
                    .build()
            )
        } else {
            audioManager.requestAudioFocus(
                this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        }
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    /**
     * Returns false without calling the framework when focus was never requested, because
     * audioManager is set only in requestAudioFocus.
     */
    private fun removeAudioFocus(): Boolean {
        if (!this::audioManager.isInitialized) return false
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == if (Build.VERSION.SDK_INT >= 26) {
            audioManager.abandonAudioFocusRequest(
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(
                        AudioAttributes.Builder().setUsage(
                            AudioAttributes.USAGE_MEDIA
                        )
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
                    )
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(this)
                    .build()
            )
        } else {
            audioManager.abandonAudioFocus(this)
        }

    }

    /**
     * Posts or replaces the playback notification under NOTIFICATION_ID, or reports END when there
     * is no current lesson. The middle button follows playbackStatus: PLAYING gives a pause icon
     * and a PAUSE intent, PAUSED gives a play icon and a PLAY intent, and any other status, such
     * as NOISED, keeps the pause icon with no intent attached.
     */
    private fun buildNotification(playbackStatus: PlaybackStatus) {

        playlist.current() ?: let {
            outOfItem()
            return
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        var notificationAction = android.R.drawable.ic_media_pause//needs to be initialized
        var play_pauseAction: PendingIntent? = null

        val bitmap = BitmapFactory.decodeResource(
            this.resources,
            R.drawable.ic_poro
        )

        if (playbackStatus == PlaybackStatus.PLAYING) {
            notificationAction = android.R.drawable.ic_media_pause
            //create the pause action
            play_pauseAction = playbackAction(1)
        } else if (playbackStatus == PlaybackStatus.PAUSED) {
            notificationAction = android.R.drawable.ic_media_play
            //create the play action
            play_pauseAction = playbackAction(0)
        }
        // The compact-view indexes 0, 1 and 2 refer to the three addAction calls in order:
        // previous, play or pause, next.
        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setShowWhen(false) // Set the Notification style
            .setStyle(
                android.support.v4.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0, 1, 2)
            ) // Set the Notification color
            .setColor(ContextCompat.getColor(this, R.color.colorPrimary)) // Set the large and small icons
            .setLargeIcon(bitmap)
            .setSmallIcon(R.drawable.ic_poro)             // Set Notification content information
            .setContentText(playlist.current()!!.mean)
            .setSound(null)
            .setContentTitle(playlist.current()!!.title)
            .setContentInfo(getLevelName(playlist.current()!!.level))             // Add playback actions
            .addAction(android.R.drawable.ic_media_previous, "previous", playbackAction(3))
            .addAction(notificationAction, "pause", play_pauseAction)
            .addAction(android.R.drawable.ic_media_next, "next", playbackAction(2))
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build())

    }

    /**
     * Maps a lesson's numeric level to its display name; PreAdvanced uses the advanced title, and
     * any unknown value falls back to the literal PORO.
     */
    private fun getLevelName(level: Int): String {
        return when (level) {
            Level.Basic.value -> {
                getString(R.string.title_basic)
            }
            Level.Elementary.value -> {
                getString(R.string.title_elementary)
            }
            Level.Intermediate.value -> {
                getString(R.string.title_intermediate)
            }
            Level.PreAdvanced.value -> {
                getString(R.string.title_advanced)
            }
            else -> {
                "PORO"
            }
        }
    }

    /**
     * Cancels only the playback notification; the foreground notification posted with ID 101
     * stays.
     */
    private fun removeNotification() {
        val notificationManager = this
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        notificationManager!!.cancel(NOTIFICATION_ID)
    }

    /**
     * Builds a service PendingIntent whose action is the matching ACTION string: 0 play, 1 pause,
     * 2 next, 3 previous, and null for any other number. The number is also the request code, so
     * each button gets its own PendingIntent, and with flags 0 a matching existing one is reused
     * as it is.
     */
    private fun playbackAction(actionNumber: Int): PendingIntent? {
        val playbackAction = Intent(this, MediaPlayerService::class.java)
        when (actionNumber) {
            0 -> {//Play
                playbackAction.action = ACTION.PLAY.value
                return PendingIntent.getService(this, actionNumber, playbackAction, 0)
            }
            1 -> {// Pause
                playbackAction.action = ACTION.PAUSE.value
                return PendingIntent.getService(this, actionNumber, playbackAction, 0)
            }
            2 -> {// Next track
                playbackAction.action = ACTION.NEXT.value
                return PendingIntent.getService(this, actionNumber, playbackAction, 0)
            }
            3 -> {// Previous track
                playbackAction.action = ACTION.PREVIOUS.value
                return PendingIntent.getService(this, actionNumber, playbackAction, 0)
            }
            else -> {

            }
        }
        return null
    }

    /**
     * Turns notification intents into transport-control calls, so they take the same session
     * callback path into action(); the notification's next button therefore ends up as NEXT_FORCE.
     * Matching ignores case, and a null action, an unknown action or an intent that arrives before
     * initMediaSession is dropped.
     */
    private fun handleIncomingActions(playbackAction: Intent?) {
        if (playbackAction == null || playbackAction.action == null) return
        if (!this::transportControls.isInitialized) {
            return
        }
        val actionString = playbackAction.action
        when {
            actionString.equals(ACTION.PLAY.value, ignoreCase = true) -> {
                transportControls.play()
            }
            actionString.equals(ACTION.PAUSE.value, ignoreCase = true) -> {
                transportControls.pause()
            }
            actionString.equals(ACTION.NEXT.value, ignoreCase = true) -> {
                transportControls.skipToNext()
            }
            actionString.equals(ACTION.PREVIOUS.value, ignoreCase = true) -> {
                transportControls.skipToPrevious()
            }
            actionString.equals(ACTION.STOP.value, ignoreCase = true) -> {
                transportControls.stop()
            }
        }
    }

    /**
     * Discards any previous player, reports PREPARING with the lesson, then loads the current
     * lesson's mp3 asynchronously, and onPrepared or onError continues from there. tryTime is the
     * attempt number carried across retries.
     */
    private fun initToPlay(tryTime: Int = 0) {
        releaseMediaPlayer()
        playlist.current() ?: let {
            outOfItem()
            return
        }
        status = PlaybackStatus.PREPARING
        sendStatusToActivity()
        errorTryTime = tryTime
        try {
            mediaPlayer = MediaPlayer()
            mediaPlayer.reset()
            mediaPlayer.setOnErrorListener(this@MediaPlayerService)
            mediaPlayer.setOnPreparedListener(this@MediaPlayerService)
            // A copy on disk is preferred; otherwise the file is streamed from the download URL
            // that POROConfigs builds with the sound token.
            val pathFile = AppUtils.getSoundFilePath(this, playlist.current()!!.mp3)
            if (File(pathFile).exists()) {
                mediaPlayer.setDataSource(
                    AppUtils.getSoundFilePath(
                        this@MediaPlayerService,
                        playlist.current()!!.mp3
                    )
                )
            } else {
                mediaPlayer.setDataSource(
                    POROConfigs.getFileDownloadUrl(
                        this@MediaPlayerService,
                        AppConfigs.SOUND_DOWNLOAD_FILE_TOKEN,
                        playlist.current()!!.mp3
                    )
                )
            }
            // Returns at once; the result arrives at onPrepared or onError, both registered above.
            mediaPlayer.prepareAsync()
        } catch (e: IOException) {
            // Each retry switches the endpoint first. Example: attempts with tryTime 0, 1, 2 and 3
            // each fail and retry with the counter one higher, and the failure at 4 calls error(),
            // so a track gets five attempts.
            if (errorTryTime >= 4) {
                error()
            } else {
                errorTryTime++
                POROConfigs.switchEndpoint()
                // Because status is PREPARING, the recursive call's releaseMediaPlayer resets and
                // releases the half-built player before making a new one.
                initToPlay(errorTryTime)
            }
            e.printStackTrace()
        }

    }

    /**
     * Expects a prepared player. Restores full volume in case ducking lowered it, then marks
     * PLAYING, broadcasts, redraws the notification and restarts the progress timer.
     */
    private fun playOnlyPrepared() {
        mediaPlayer.setVolume(1.0f, 1.0f)
        mediaPlayer.start()
        status = PlaybackStatus.PLAYING
        sendStatusToActivity()
        buildNotification(status)
        startProgressTimer()
    }

    private fun pauseOnlyPlaying(
        isRemoveNotification: Boolean = false,
        isNoise: Boolean = false
    ) {
        // A player still preparing can't be paused; PAUSED alone keeps onPrepared from starting it.
        if (status == PlaybackStatus.PLAYING) mediaPlayer.pause()
        // NOISED rather than PAUSED lets RESUME and a later AUDIOFOCUS_GAIN tell an interruption
        // from a user pause.
        status = if (!isNoise) {
            PlaybackStatus.PAUSED
        } else {
            PlaybackStatus.NOISED
        }
        sendStatusToActivity()
        if (isRemoveNotification) {
            removeNotification()
        } else buildNotification(status)
        // Stopping the timer keeps a paused player from producing progress ticks; the handler also
        // checks for PLAYING.
        cancelProgressTimer()
    }

    /**
     * NONE and RELEASED mean there is no live player, so the call returns; otherwise stop() runs
     * only while PLAYING, then reset and release run with their exceptions ignored. Ending in
     * RELEASED makes a second call a no-op.
     */
    private fun releaseMediaPlayer() {
        cancelProgressTimer()
        if (status == PlaybackStatus.NONE || status == PlaybackStatus.RELEASED) {
            return
        }
        if (status == PlaybackStatus.PLAYING) mediaPlayer.stop()
        if (this::mediaPlayer.isInitialized && status != PlaybackStatus.RELEASED) {
            try {
                mediaPlayer.reset()
            } catch (e: Exception) {
            }
            try {
                mediaPlayer.release()
            } catch (e: Exception) {
            }
        }
        status = PlaybackStatus.RELEASED
    }

    /**
     * Asynchronous counterpart of the retry in initToPlay: it switches the endpoint and rebuilds
     * the player until errorTryTime reaches 4, then calls error().
     */
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        if (errorTryTime >= 4) {
            error()
        } else {
            POROConfigs.switchEndpoint()
            errorTryTime++
            initToPlay(errorTryTime)
        }
        return false
    }

    /**
     * Reports 100 percent, which is sent only if status is still PLAYING, stops the timer and
     * advances with NEXT; if playlist.current() then returns null, initToPlay reports END instead
     * of playing.
     */
    override fun onCompletion(mp: MediaPlayer) {
        sendStatusToActivity(100)
        cancelProgressTimer()
        AbsAdsActivity.isIgnoredPopup = false
        action(ACTION.NEXT)
    }


    override fun onPrepared(mp: MediaPlayer) {
        // A PAUSE that arrives while preparing sets PAUSED, so the player stays paused here
        // instead of starting. The completion listener is attached on both paths.
        mediaPlayer.setOnCompletionListener(this)
        if (status == PlaybackStatus.PAUSED) return
        status = PlaybackStatus.PREPARED
        playOnlyPrepared()
    }


    /**
     * A cancelled Timer can't schedule again, so startProgressTimer creates a new one after
     * cancelling the old one.
     */
    private lateinit var progressTimer: Timer
    private fun startProgressTimer() {
        cancelProgressTimer()
        progressTimer = Timer()
        // The first tick fires at once, then one every AppConfigs.UPDATE_PROGRESS_TIME
        // milliseconds.
        progressTimer.schedule(ProgressUpdate(), 0, AppConfigs.UPDATE_PROGRESS_TIME)
    }

    private fun cancelProgressTimer() {
        if (this::progressTimer.isInitialized) progressTimer.cancel()
    }

    /**
     * Runs on the Timer's background thread and only posts an empty message; all player access
     * happens in progressHandler.
     */
    private inner class ProgressUpdate : TimerTask() {
        override fun run() {
            val msg = Message()
            // sendMessage queues the tick to the main looper, where the player is skipped and
            // released, so the callback never meets a released player.
            progressHandler.sendMessage(msg)
        }

    }

    /**
     * Created while the service is constructed on the main thread, so the no-argument Handler
     * binds to the main looper. Each tick sends position*100/duration: for example, 45000 ms of
     * 90000 ms gives 50, with integer division truncating. The duration > 0 check skips an unknown
     * (-1) or zero duration and avoids dividing by zero.
     */
    private val progressHandler =
        Handler(Handler.Callback { message ->
            if (status == PlaybackStatus.PLAYING) {
                val duration = mediaPlayer.duration
                if (duration > 0) {
                    sendStatusToActivity(mediaPlayer.currentPosition * 100 / duration)
                }
            }
            return@Callback false
        })

    /**
     * Called when the playlist has no current lesson; reports END.
     */
    private fun outOfItem() {
        end()
    }

    private fun end() {
        status = PlaybackStatus.END
        sendStatusToActivity()
    }


    /**
     * Status is set before the broadcast, so the UI receives ERROR for both ERROR and LOSS;
     * releaseMediaPlayer then leaves status at RELEASED.
     */
    private fun error(isLoss: Boolean = false) {
        status = if (isLoss) PlaybackStatus.LOSS else PlaybackStatus.ERROR
        sendStatusToActivity()
        releaseMediaPlayer()
    }

    /**
     * Sends the current status as a local broadcast with action ACTION_FILTER_TO_ACTIVITY. A
     * negative percent means a plain state report, and zero or more turns a PLAYING report into
     * PROGRESS with that percentage. States without a branch, such as PREPARED, NOISED or
     * RELEASED, still send the intent but with no ACTION extra, and a PLAYING report with no
     * current lesson is not sent at all.
     */
    private fun sendStatusToActivity(percent: Int = -1) {
        val broadcastIntent = Intent("ACTION_FILTER_TO_ACTIVITY")
        when (status) {
            PlaybackStatus.PLAYING -> {
                if (percent < 0) {
                    broadcastIntent.putExtra(ExtraName.ACTION.key, ACTION.PLAY.value)
                } else {
                    broadcastIntent.putExtra(ExtraName.ACTION.key, ACTION.PROGRESS.value)
                    broadcastIntent.putExtra(ExtraName.PERCENT.key, percent)
                }
                playlist.current() ?: return
                broadcastIntent.putExtra(ExtraName.LESSON.key, playlist.current())
            }
            PlaybackStatus.PAUSED -> {
                broadcastIntent.putExtra(ExtraName.ACTION.key, ACTION.PAUSE.value)
            }
            PlaybackStatus.INITIALIZED -> {
                broadcastIntent.putExtra(ExtraName.ACTION.key, ACTION.INITIALIZED.value)
            }
            PlaybackStatus.PREPARING -> {
                broadcastIntent.putExtra(ExtraName.ACTION.key, ACTION.PREPARING.value)
                // This branch doesn't check playlist.current() for null, because initToPlay
                // reaches PREPARING only after confirming there is a current lesson.
                broadcastIntent.putExtra(ExtraName.LESSON.key, playlist.current())
            }
            PlaybackStatus.END -> {
                broadcastIntent.putExtra(ExtraName.ACTION.key, ACTION.END.value)
            }
            PlaybackStatus.ERROR, PlaybackStatus.LOSS -> {
                broadcastIntent.putExtra(ExtraName.ACTION.key, ACTION.ERROR.value)
            }
            else -> {

            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
    }

    private lateinit var becomingNoisyReceiver: BroadcastReceiver


    /**
     * Registers three event sources that all feed action(): call state, local UI commands and
     * headphone unplug; onDestroy undoes each of them through unregisterReceiverAndListener.
     */
    private fun registerReceiverAndListener() {
        telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        phoneStateListener = object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, incomingNumber: String?) {
                when (state) {
                    // A ringing phone or an active call pauses as NOISED, and returning to idle
                    // sends RESUME, which restarts only a NOISED track.
                    TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_RINGING -> {
                        action(ACTION.NOISE)
                    }
                    TelephonyManager.CALL_STATE_IDLE -> {
                        action(ACTION.RESUME)
                    }
                    else -> {

                    }
                }
            }
        }
        // Register the listener with the telephony manager
        // Listen for changes to the device call state.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)


        // Listens on the local action ACTION_FILTER_FROM_ACTIVITY, which differs from the outgoing
        // ACTION_FILTER_TO_ACTIVITY, so the service never hears its own status reports. NEXT from
        // the UI maps to NEXT_FORCE, SELECTED needs a LessonEntry in the LESSON extra, and SHUFFLE
        // goes straight to the playlist, so it requires initPlaylist to have assigned it.
        playControllerBroadCastReceiver = object : BroadcastReceiver() {
            override fun onReceive(contxt: Context?, intent: Intent?) {
                val action =
                    intent?.getStringExtra(ExtraName.ACTION.key)
                when {
                    action == ACTION.PLAY.value -> {
                        action(ACTION.PLAY)

                    }
                    action == ACTION.PAUSE.value -> {
                        action(ACTION.PAUSE)

                    }
                    action == ACTION.PAUSE_AND_REMOVE_NOTIFICATION.value -> {
                        action(ACTION.PAUSE_AND_REMOVE_NOTIFICATION)

                    }
                    action == ACTION.NEXT.value -> {
                        action(ACTION.NEXT_FORCE)

                    }
                    action == ACTION.PREVIOUS.value -> {
                        action(ACTION.PREVIOUS)

                    }
                    action == ACTION.SELECTED.value -> {
                        action(
                            ACTION.SELECTED,
                            intent.getSerializableExtra(ExtraName.LESSON.key) as LessonEntry
                        )

                    }
                    action == ACTION.STOP.value -> {
                        action(ACTION.STOP)
                    }
                    action == ACTION.SHUFFLE.value -> {
                        playlist.shuffle()
                    }
                    else -> {

                    }
                }
            }

        }
        //Handle headphone unplug Change broadcast
        becomingNoisyReceiver = object : BroadcastReceiver() {
            // Unplugging headphones pauses as NOISED, the same as a call, so a later RESUME or
            // focus gain can restart the track.
            override fun onReceive(context: Context, intent: Intent) {
                action(ACTION.NOISE)
            }
        }

        // The unplug event is a system broadcast, so it is registered through the Context, while
        // UI commands use LocalBroadcastManager.
        registerReceiver(becomingNoisyReceiver,
            IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        val broadcastManager =
            LocalBroadcastManager.getInstance(this)
        broadcastManager.registerReceiver(
            playControllerBroadCastReceiver,
            IntentFilter("ACTION_FILTER_FROM_ACTIVITY")
        )
    }

    /**
     * Mirrors registerReceiverAndListener; the lateinit receivers and listener exist only after
     * onCreate has run.
     */
    private fun unregisterReceiverAndListener() {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        unregisterReceiver(becomingNoisyReceiver)
        val broadcastManager =
            LocalBroadcastManager.getInstance(this)
        broadcastManager.unregisterReceiver(playControllerBroadCastReceiver)
    }

    /**
     * Empty until the background block in initPlaylist has assigned playlist.
     */
    fun getPlaylist(): ArrayList<LessonEntry> {
        return if (!this::playlist.isInitialized) {
            arrayListOf()
        } else {
            playlist.list()
        }
    }

    /**
     * Exposes the state to bound clients, which also receive it by broadcast.
     */
    fun getStatus(): PlaybackStatus = status

}
