/*
 * Runs audio playback for feed articles as a foreground media browser service. Bound clients get
 * the service through PlayerBinder and call play, pauseMusic and stopPlayback directly.
 * Notification buttons and media keys arrive as media-button intents in onStartCommand, go into
 * the MediaSessionCompat, and reach MediaSessionCallback, which calls the same methods and sends
 * an ordered broadcast naming the action. MediaPlayer prepares asynchronously: onPrepared sets
 * isMediaPlayerReady, while onCompletion, onError, stopMediaPlayer and onDestroy clear it, and
 * isPlaying and pauseMusic check it first. onCreate must run before any notification is built,
 * because it creates the session and the lateinit actions.
 */
package com.prof.rssparser.sample.kotlin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.KeyEvent
import androidx.core.app.NotificationCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver
import com.prof.rssparser.Article
import app.feed.ui.FileUtils
import com.kids.free.audiobook.audiostrashilkislushat.R
import java.io.File
import java.io.IOException

class PlayerService : MediaBrowserServiceCompat(),
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnCompletionListener {

    companion object {
        val NO_FLAGS = 0

        // Tells listeners which player action just happened
        fun broadcastAction(service: PlayerService, action: String) = service.sendOrderedBroadcast(
            Intent("com.rss.player.PLAYER_ACTION_INFORMATION").also { it.putExtra("action", action) }, null
        )
    }

    /**
     * One player instance is reused for every source, returned to idle by reset in play, and
     * released only in onDestroy.
     */
    var mediaPlayer = MediaPlayer()
    val binder = PlayerBinder()

    val notificationId = 1983
    val logTag = "ZDNPLX_MEDIA"
    lateinit var session: MediaSessionCompat
    /**
     * True only from onPrepared until stop, completion, error or destroy, and guards the calls
     * that need a prepared player.
     */
    var isMediaPlayerReady = false
    /**
     * When true, onPrepared leaves a prepared source unstarted; nothing in this class sets it.
     */
    var suppressAutoStart = false
    /**
     * Passed by the session's onPlay as the loop argument of play.
     */
    var looping = false
    var title: String = ""
    var paused = false

    /**
     * Built once in onCreate and read by buildNotification, so a notification built before
     * onCreate would fail on an uninitialized property.
     */
    lateinit var playAction: NotificationCompat.Action
    lateinit var pauseAction: NotificationCompat.Action
    lateinit var stopAction: NotificationCompat.Action
    lateinit var nextAction: NotificationCompat.Action
    lateinit var prevAction: NotificationCompat.Action


    /**
     * Returned from onBind, so in-process clients get the running service instance and call its
     * methods directly.
     */
    inner class PlayerBinder : Binder() {
        val service get() = this@PlayerService
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Every client gets the same root, and onLoadChildren answers with an empty list, so browsing
     * shows no items and control goes through the session and binder.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        return BrowserRoot("root", null)
    }

    override fun onLoadChildren(
        parentId: String,
        result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        result.sendResult(arrayListOf())
    }

    /**
     * Rebuilt on each state change so the title and the play or pause button match the player at
     * that moment.
     */
    private fun buildNotification(): Notification {
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            0,
            Intent(applicationContext, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Actions are added as prev 0, stop 1, play or pause 2, next 3, so the compact view shows
        // stop, play or pause, and next.
        val mediaStyle = MediaStyle()
            .setMediaSession(sessionToken)
            .setShowActionsInCompactView(1, 2, 3)
            .setCancelButtonIntent(
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                    this,
                    PlaybackStateCompat.ACTION_STOP
                )
            )

        val icon = resources.getIdentifier("placeholder", "drawable", packageName)

        // The channel id must match the one created in onCreate, or the notification has no
        // channel on API 26 and up.
        val builder = NotificationCompat.Builder(applicationContext, "CHANNEL_1")
            .setStyle(mediaStyle)
            .setContentTitle(title)
            .setContentText(getString(R.string.app_name))
            .setSmallIcon(R.drawable.ic_stat_play)
            .setLargeIcon(BitmapFactory.decodeResource(resources, icon))
            .setContentIntent(pendingIntent)
            .setDeleteIntent(
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                    this, PlaybackStateCompat.ACTION_STOP
                )
            ).setPriority(NotificationCompat.PRIORITY_HIGH)
            .addAction(prevAction)
            .addAction(stopAction)
            .addAction(if (isPlaying()) pauseAction else playAction)
            .addAction(nextAction)

        return builder.build()
    }

    fun isPlaying(): Boolean {
        if (isMediaPlayerReady) {
            return mediaPlayer.isPlaying
        } else {
            Log.d(logTag, "isMediaPlayerPlaying isMediaPlayerReady = false ")
            return false
        }
    }

    /**
     * Does nothing until a source is prepared. The notification is reposted with the Play button
     * before stopForeground(false), which leaves it visible but no longer keeps the service in the
     * foreground.
     */
    fun pauseMusic() {
        if (isMediaPlayerReady) {
            paused = true
            mediaPlayer.pause()
            val mNotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.notify(notificationId, buildNotification())
            stopForeground(false)
        }
    }

    /**
     * Three outcomes: resume a paused source, load a new source for an article with both guid and
     * link, or leave the foreground when neither applies.
     */
    fun play(article: Article?, dirPath: String, loop: Boolean) {
        session.isActive = true

        // While paused, the current source is resumed without reset or prepare; resuming,
        // stopMediaPlayer and onError clear paused so the next call loads a fresh source.
        if (paused) {
            Log.d(logTag, "playCommand after paused")
            mediaPlayer.start()
            paused = false
        } else if (article?.guid != null && article.link != null) {
            // A downloaded article plays from the local file: a guid for which isDownloaded
            // reports true under dirPath plays from File(dirPath, fileNameFor(guid)); otherwise
            // the link is streamed.
            val link = if (FileUtils.isDownloaded(dirPath, article.guid!!)) {
                val fileName = FileUtils.fileNameFor(article.guid!!)
                val outputFile = File(dirPath, fileName)
                outputFile.absolutePath
            } else {
                article.link!!
            }
            val uriLink = Uri.parse(link)
            Log.d(logTag, "playCommand uriLink =" + uriLink)
            // Reset puts the player back in the idle state, the only state where setDataSource is
            // allowed, whatever it was playing before.
            mediaPlayer.reset()
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
            try {
                mediaPlayer.setDataSource(applicationContext, uriLink)
            } catch (e: IOException) {
                Log.d(logTag, "initMediaPlayer mMediaPlayer.setDataSource" + e.message)
                // Without a source the player stays idle, where prepareAsync would throw.
                startForeground(notificationId, buildNotification())
                return
            }
            mediaPlayer.setOnPreparedListener(this)
            mediaPlayer.setOnErrorListener(this)
            mediaPlayer.setOnCompletionListener(this)
            // Returns at once; playback begins in onPrepared, so the notification posted at the
            // end of play still shows Play.
            mediaPlayer.prepareAsync()
            mediaPlayer.isLooping = loop
            // A partial wake lock keeps the CPU running during playback with the screen off.
            mediaPlayer.setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
        } else {
            // The notification is dropped here, but the startForeground call below posts a new one
            // and returns the service to the foreground.
            stopForeground(true)
        }
        startForeground(notificationId, buildNotification())
    }

    /**
     * Clearing paused makes the next play load a source through reset rather than calling start on
     * a stopped player.
     */
    fun stopMediaPlayer() {
        mediaPlayer.stop()
        paused = false
        isMediaPlayerReady = false
    }

    /**
     * Leaves the player stopped and broadcasts that the track finished, so a receiver can choose
     * what plays next.
     */
    override fun onCompletion(mp: MediaPlayer?) {
        Log.d(logTag, "onCompletion")
        mp?.stop()
        isMediaPlayerReady = false
        this.sendOrderedBroadcast(
            Intent("com.rss.player.PLAYER_ACTION_INFORMATION").also { it.putExtra("action", "PLAYER_ACTION_TRACK_FINISHED") },
            null
        )
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(logTag, "onCreate")
        // Notification channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = NotificationChannel(
                "CHANNEL_1", "Chanel_Name_1", NotificationManager.IMPORTANCE_LOW
            )
            mChannel.description = "Chanel_Description_1"
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(mChannel)
        }

        session = MediaSessionCompat(this, "MusicService")
        session.setCallback(MediaSessionCallback())

        session.setFlags(
            MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS or
                    MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
                    MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS
        )
        // Publishing the token lets media controllers connect and lets MediaStyle in
        // buildNotification link to this session.
        sessionToken = session.sessionToken

        playAction = NotificationCompat.Action(
            R.drawable.ic_play_arrow_white_24dp,
            "Play",
            MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY)
        )

        pauseAction = NotificationCompat.Action(
            R.drawable.ic_pause_white_24dp,
            "Pause",
            MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PAUSE)
        )

        stopAction = NotificationCompat.Action(
            R.drawable.ic_stop_white_24dp,
            "Stop",
            MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP)
        )

        nextAction = NotificationCompat.Action(
            R.drawable.ic_skip_next_white_24dp,
            "Next",
            MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
        )

        prevAction = NotificationCompat.Action(
            R.drawable.ic_skip_previous_white_24dp,
            "Previous",
            MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
        )

        // Only the supported actions are declared; no playback state or position is ever set on
        // the session.
        session.setPlaybackState(
            PlaybackStateCompat.Builder().setActions(
                PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_STOP or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            ).build()
        )

        Log.d(logTag, "onCreate: MusicService creating MediaSession, and MediaNotificationManager")
    }

    override fun onDestroy() {
        Log.d(logTag, "onDestroy PlayerService")
        isMediaPlayerReady = false
        mediaPlayer.release()
        session.release()
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call
     * onCompletion. Reset returns the player to idle for the next source.
     */
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        Log.d(logTag, "MediaPlayer onError what=$what extra=$extra")
        isMediaPlayerReady = false
        paused = false
        mp.reset()
        return true
    }

    /**
     * Starts the source unless suppressAutoStart is set, then reposts the notification so it now
     * shows Pause.
     */
    override fun onPrepared(player: MediaPlayer) {
        Log.d(logTag, "MediaPlayer onPrepared")
        isMediaPlayerReady = true
        if (!player.isPlaying && !suppressAutoStart) {
            Log.d(logTag, "MediaPlayer onPrepared player.start()")
            player.start()
            val mNotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.notify(notificationId, buildNotification())
        }
    }

    /**
     * The service enters the foreground before anything else on every start. A media-button
     * intent's key event goes to the session, which calls MediaSessionCallback.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        //  Handle Intent action from MediaButton
        Log.d(logTag, "onStartCommand")
        startForeground(notificationId, buildNotification())
        if (intent?.action == Intent.ACTION_MEDIA_BUTTON && intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
            val keyEvent = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
            session.controller.dispatchMediaButtonEvent(keyEvent)
        }

        // START_STICKY lets the system restart the service with a null intent, which the safe call
        // above passes over.
        return Service.START_STICKY
    }

    inner class MediaSessionCallback : MediaSessionCompat.Callback() {
        override fun onPause() {
            Log.d(logTag, "MediaSessionCallback onPause")
            pauseMusic()
            broadcastAction(this@PlayerService, "PLAYER_ACTION_PAUSE")
        }

        override fun onPlay() {
            Log.d(logTag, "MediaSessionCallback onPlay")
            // A fresh Article is passed, so this resumes a paused source; otherwise the result
            // depends on whether that Article has a guid and a link.
            play(Article(), "", looping)
            broadcastAction(this@PlayerService, "PLAYER_ACTION_PLAY")
        }

        /**
         * Skip commands only broadcast; the receiver chooses the next article and calls play.
         */
        override fun onSkipToNext() {
            Log.d(logTag, "MediaSessionCallback onSkipToNext")
            broadcastAction(this@PlayerService, "PLAYER_ACTION_NEXT")
        }

        override fun onSkipToPrevious() {
            Log.d(logTag, "MediaSessionCallback onSkipToPrevious")
            broadcastAction(this@PlayerService, "PLAYER_ACTION_PREVIOUS")
        }

        override fun onStop() {
            Log.d(logTag, "MediaSessionCallback onStop")
            stopPlayback()
            broadcastAction(this@PlayerService, "PLAYER_ACTION_STOP")
        }

    }


    /**
     * Stops the player and removes the notification; the stopped player needs reset in play before
     * it can take a new source.
     */
    fun stopPlayback() {
        stopMediaPlayer()
        stopForeground(true)
    }


}
