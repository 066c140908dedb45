/*
 * Owns one MediaSession and its ExoPlayer for the life of the service. Both are created in
 * onCreate and released in onDestroy.
 */
package com.fendator.capacitor.plugin.podcast.service

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Plays the podcast in the background; PodcastServiceInteractor controls it through a
 * MediaController.
 */
class PodcastService : MediaSessionService() {
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        mediaSession = MediaSession.Builder(this, ExoPlayer.Builder(this).build()).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = mediaSession

    override fun onDestroy() {
        mediaSession?.run {
            // The player is released on its own, because releasing a media3 session does not
            // release its player.
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }
}
