package com.fendator.capacitor.plugin.podcast.service

import android.content.ComponentName
import android.content.Context
import android.os.Handler
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

/**
 * Connects a MediaController to PodcastService. Call it from the main thread; the controller is
 * bound to it.
 */
class PodcastServiceInteractor(private val context: Context) {
    /**
     * Null until the async connection completes, and again while a new connection is being made.
     */
    private var controller: MediaController? = null

    fun startPlaying(
        mediaItem: MediaItem,
        onIsPlayingChange: (Boolean) -> Unit,
        onTrackLengthChange: (Long) -> Unit,
        onDisconnected: () -> Unit,
    ) {
        // Dropped from the field first: release() reports onDisconnected at once, and only the
        // current controller's disconnect reaches the caller.
        val previous = controller
        controller = null
        previous?.release()
        val token = SessionToken(context, ComponentName(context, PodcastService::class.java))
        val controllerFuture = MediaController.Builder(context, token)
            .setListener(object : MediaController.Listener {
                override fun onDisconnected(controller: MediaController) {
                    // Only the stored controller's disconnect is passed on, so one from an older
                    // controller, or one that arrives before the new controller is stored, is
                    // dropped.
                    if (controller === this@PodcastServiceInteractor.controller) onDisconnected()
                }
            })
            .buildAsync()
        // Runs on the main thread once the future is done, so get() does not block; it throws when
        // the connection failed.
        controllerFuture.addListener({
            val newController = controllerFuture.get()
            // Stored before playback starts, so togglePlayPause and stopPlaying reach this
            // controller.
            controller = newController
            newController.addListener(object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) = onIsPlayingChange(isPlaying)

                override fun onPlaybackStateChanged(playbackState: Int) {
                    // The duration is known only once the player is ready; it is in milliseconds.
                    if (playbackState == Player.STATE_READY) onTrackLengthChange(newController.duration)
                }
            })
            newController.setMediaItem(mediaItem)
            newController.prepare()
            newController.play()
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Goes by playWhenReady, so a tap while the item is still buffering pauses it too.
     */
    fun togglePlayPause() {
        controller?.run { if (playWhenReady) pause() else play() }
    }

    /**
     * The connection stays open; before the first connection this does nothing.
     */
    fun stopPlaying() {
        controller?.stop()
    }

    /**
     * The position is read on the controller's thread and handed to the callback there.
     */
    fun getCurrentPosition(callback: (Long) -> Unit) {
        // Nothing is called before a controller is connected.
        val controller = controller ?: return
        // The local copy keeps the posted read on this controller even if a new one is stored
        // meanwhile.
        Handler(controller.applicationLooper).post { callback(controller.currentPosition) }
    }
}
