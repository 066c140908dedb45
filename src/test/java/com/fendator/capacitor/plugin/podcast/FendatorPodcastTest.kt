/*
 * Plays generated WAV files through the podcast plugin and a Robolectric-built PodcastService,
 * following the player and the plugin's view model through play, pause, seek, a second podcast,
 * closing and service destruction. The init block binds the activity to the service's own binder;
 * podcasts are set through the bridge, and settleUntil waits until the player and view model reach
 * each expected state.
 */
package com.fendator.capacitor.plugin.podcast

import android.content.ComponentName
import android.content.Intent
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import com.fendator.capacitor.host.WebPage
import com.fendator.capacitor.plugin.podcast.service.PodcastService
import com.fendator.capacitor.plugin.podcast.viewmodel.PodcastViewModel.Event
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FendatorPodcastTest {
    /**
     * The time zone is changed only while the page starts and reset to the default right after.
     */
    private val page = WebPage.start { TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30")) }.also { TimeZone.setDefault(null) }
    private val service = Robolectric.buildService(PodcastService::class.java).create()
    /**
     * single() expects exactly one session on the service.
     */
    private val player get() = service.get().sessions.single().player
    private val viewModel get() = (page.bridge.getPlugin("FendatorPodcast").instance as FendatorPodcast).viewModel

    init {
        // Robolectric hands the service's binder to bindService
        shadowOf(page.activity.application).setComponentNameAndServiceForBindService(
            ComponentName(page.activity, PodcastService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        )
    }

    /** A minute of silent WAV. */
    private fun audioFile(name: String): String {
        // 8000 samples per second for 60 seconds at 2 bytes each gives 960000 data bytes, a 60000
        // ms track.
        val samples = 8000 * 60
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            // The RIFF size is the 36 header bytes after this field plus the data.
            put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            // fmt chunk: size 16, PCM, mono, 8000 Hz, byte rate 16000, block align 2, 16 bits per
            // sample.
            putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            put("data".toByteArray()).putInt(samples * 2)
        }
        // The zeroed samples follow the header, and the file is returned as a file: uri.
        return File(page.activity.cacheDir, name).apply { writeBytes(header.array() + ByteArray(samples * 2)) }.toURI().toString()
    }

    private fun setPodcast(url: String, title: String = "Episode 1.mp3") = page.call(
        "FendatorPodcast", "setPodcast",
        JSONObject().put("audioUrl", url).put("imageUrl", "").put("title", title).put("subtitle", "Show")
    )

    /** One test: after another podcast test the controller missed position updates. */
    @Test
    fun setPodcastPlaysInTheSessionServiceAndTheStateFollows() {
        val playing = mutableListOf<Boolean>()
        // Unconfined runs the collector on the caller's thread, so every emitted isPlaying is
        // recorded.
        CoroutineScope(Dispatchers.Unconfined).launch { viewModel.getPlaybackState().collect { playing += it.isPlaying } }
        val url = audioFile("a.wav")
        setPodcast(url)
        // Waits until the session exists, the player holds the item and it wants to play.
        page.settleUntil { service.get().sessions.isNotEmpty() && player.playWhenReady && player.currentMediaItem != null }
        // The .mp3 extension is stripped from the title.
        assertEquals("Episode 1", viewModel.getPlayerState().value.title)
        assertTrue(viewModel.getPlayerState().value.isConnected)

        page.call("FendatorPodcast", "togglePlayPause")
        // progressMax 60000 matches the one-minute file.
        page.settleUntil { !player.playWhenReady && viewModel.getPlaybackState().value.run { !isPlaying && progressMax == 60_000L } }
        player.seekTo(20_000)
        page.settleUntil { viewModel.getPlaybackState().value.progress == 20_000L }
        // minutesText shows the remaining time: 60 s minus 20 s gives 00:40.
        assertEquals("00:40", viewModel.getPlaybackState().value.minutesText)

        // a second podcast keeps the view model connected, and its url then toggles
        val second = audioFile("b.wav")
        setPodcast(second, title = "Episode 2.mp3")
        // playing.last() shows the view model saw the second item playing.
        page.settleUntil { player.currentMediaItem!!.mediaMetadata.title == "Episode 2" && playing.last() }
        assertTrue(viewModel.getPlayerState().value.isConnected)
        // Setting the same url again toggles playback off.
        setPodcast(second)
        page.settleUntil { !player.playWhenReady }
        viewModel.onEvent(Event.MiniPlayer.Close)
        // Closing the mini player brings the player to STATE_IDLE.
        page.settleUntil { player.playbackState == Player.STATE_IDLE }

        service.destroy()
        // Destroying the service makes the view model report disconnected and not playing.
        page.settleUntil { !viewModel.getPlayerState().value.isConnected }
        assertFalse(viewModel.getPlaybackState().value.isPlaying)
    }
}
