/*
 * Keeps the podcast player's UI state and turns user events into calls on a playback service
 * interactor. A new podcast updates PlayerState and starts playback. The playback callbacks write
 * the playing flag, the track length and disconnects into the flows, and then a polling loop
 * starts. The loop asks the interactor for the current position every 100 ms and writes the
 * progress and a remaining-time text into PlaybackState. The last podcast and one progress job are
 * state shared across events.
 */
package com.fendator.capacitor.plugin.podcast.viewmodel

import androidx.lifecycle.ViewModel
import com.fendator.capacitor.plugin.podcast.Podcast
import com.fendator.capacitor.plugin.podcast.service.PodcastServiceInteractor
import com.fendator.capacitor.util.androidx.backgroundJob
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PodcastViewModel(
    private val podcastServiceInteractor: PodcastServiceInteractor
) : ViewModel() {
    companion object {
        /**
         * Delay between polls of the playback position, so roughly ten position queries happen per
         * second.
         */
        const val PROGRESS_UPDATE_PERIOD_MILLIS = 100L
        const val PROGRESS_MINUTES_FORMAT = "mm:ss"
    }

    /**
     * The formatter reads a millisecond count in UTC, so no zone offset shifts its minutes;
     * "mm:ss" wraps after 59:59, so 3,600,000 ms shows as 00:00.
     */
    private val dateFormat = SimpleDateFormat(PROGRESS_MINUTES_FORMAT, Locale.getDefault())
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
    /**
     * Only this class writes the flows; callers get read-only views through getPlayerState and
     * getPlaybackState.
     */
    private val _playerState = MutableStateFlow(
        PlayerState(
            isConnected = false,
            title = "",
            audioUrl = "",
        )
    )
    private val playerState = _playerState.asStateFlow()

    private val _playbackState = MutableStateFlow(
        PlaybackState(
            isPlaying = false,
        )
    )
    private val playbackState: StateFlow<PlaybackState> = _playbackState.asStateFlow()

    /**
     * Set by SetPodcast and cleared by the onDisconnected callback, so a SetPodcast after a
     * disconnect starts playback again rather than toggling.
     */
    private var currentPlayingPodcast: Podcast? = null
    /**
     * At most one polling job is kept; each new podcast replaces it.
     */
    private var progressUpdateCoroutine: Job? = null

    fun getPlayerState() = playerState
    fun getPlaybackState() = playbackState

    // User events
    sealed interface Event {
        sealed interface Plugin : Event {
            data class SetPodcast(val podcast: Podcast) : Plugin
            data object TogglePlayPause : Plugin
        }

        sealed interface MiniPlayer : Event {
            data object TogglePlayPause : MiniPlayer
            data object Close : MiniPlayer
        }
    }


    fun onEvent(event: Event) {
        when (event) {
            is Event.MiniPlayer.TogglePlayPause -> podcastServiceInteractor.togglePlayPause()
            is Event.MiniPlayer.Close -> podcastServiceInteractor.stopPlaying()
            is Event.Plugin.TogglePlayPause -> onEvent(Event.MiniPlayer.TogglePlayPause)
            is Event.Plugin.SetPodcast -> {
                // The audioUrl alone decides what counts as the same podcast, so a repeat
                // SetPodcast only toggles play/pause and ignores any new title or image.
                if (currentPlayingPodcast?.audioUrl == event.podcast.audioUrl) {
                    onEvent(Event.MiniPlayer.TogglePlayPause)
                    return
                }

                currentPlayingPodcast = event.podcast

                _playerState.update {
                    it.copy(
                        isConnected = true,
                        title = event.podcast.title,
                        audioUrl = event.podcast.audioUrl,
                        imageUrl = event.podcast.imageUrl,
                    )
                }


                // The callbacks only update the flows, and onDisconnected resets both the
                // connection flag and the playing flag.
                podcastServiceInteractor.startPlaying(
                    mediaItem = event.podcast.toMediaItem(),
                    onIsPlayingChange = { isPlaying ->
                        _playbackState.update { state ->
                            state.copy(isPlaying = isPlaying)
                        }
                    },
                    onTrackLengthChange = { duration ->
                        _playbackState.update { state ->
                            state.copy(progressMax = duration)
                        }
                    },
                    onDisconnected = {
                        currentPlayingPodcast = null
                        _playerState.update { it.copy(isConnected = false) }
                        _playbackState.update { it.copy(isPlaying = false) }
                    }
                )

                startUpdatingProgressForNewPlayback()
            }
        }
    }

    private fun startUpdatingProgressForNewPlayback() {
        // Cancelling the old loop first keeps two loops from writing progress into the same state.
        progressUpdateCoroutine?.cancel()
        progressUpdateCoroutine = backgroundJob {
            // Runs until the job is cancelled; delay() throws on cancellation
            while (true) {
                emitNewProgress()
                delay(PROGRESS_UPDATE_PERIOD_MILLIS)
            }
        }
    }

    private fun emitNewProgress() {
        // The values are read before the position callback runs, so the callback compares against
        // the state as it was when the poll started.
        val (currentProgress, trackDuration) = _playbackState.value
            .let { it.progress to it.progressMax }
        // The update is skipped when the position hasn't moved, e.g. while paused. With
        // progressMax 90,000 and a new position of 30,000, the remaining time is 60,000 ms and the
        // text shows "01:00".
        podcastServiceInteractor.getCurrentPosition { newProgress ->
            if (newProgress == currentProgress) return@getCurrentPosition
            // Text shows the time left in the current track
            val remainingMillis = (trackDuration - newProgress).coerceAtLeast(0L)
            _playbackState.update { state ->
                state.copy(
                    progress = newProgress,
                    minutesText = dateFormat.format(Date(remainingMillis)),
                )
            }
        }
    }

    /**
     * progress and progressMax are in milliseconds, the same unit that emitNewProgress subtracts
     * and formats.
     */
    data class PlaybackState(
        val isPlaying: Boolean = false,
        val progress: Long = 0,
        val progressMax: Long = 0,
        val minutesText: String = "",
        val remainingTime: Pair<String, String> = "0" to "0"
    )

    data class PlayerState(
        val isConnected: Boolean = false,
        val title: String = "",
        val audioUrl: String = "",
        val imageUrl: String? = null,
    )
}
