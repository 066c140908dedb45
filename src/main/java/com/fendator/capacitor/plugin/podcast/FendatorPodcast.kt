/*
 * Takes the page's podcast calls and turns each one into an event for a PodcastViewModel. The view
 * model is built in load() on top of a PodcastServiceInteractor. Every method passes its event to
 * sendToViewModel, which runs it on the main thread and resolves the call only afterwards.
 */
package com.fendator.capacitor.plugin.podcast

import com.fendator.capacitor.plugin.podcast.service.PodcastServiceInteractor
import com.fendator.capacitor.plugin.podcast.viewmodel.PodcastViewModel
import com.fendator.capacitor.plugin.podcast.viewmodel.PodcastViewModel.Event
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorPodcast")
class FendatorPodcast : Plugin() {
    /**
     * Set in load(). The private setter keeps other classes from replacing it.
     */
    lateinit var viewModel: PodcastViewModel
        private set

    override fun load() {
        super.load()
        viewModel = PodcastViewModel(PodcastServiceInteractor(context))
    }

    @PluginMethod
    fun setPodcast(call: PluginCall) {
        // Missing options become empty strings instead of failing the call.
        val podcast = Podcast(
            audioUrl = call.getString(KEY_AUDIO_URL) ?: "",
            imageUrl = call.getString(KEY_IMAGE_URL) ?: "",
            title = call.getString(KEY_TITLE) ?: "",
            subtitle = call.getString(KEY_SUBTITLE) ?: "",
        )
        sendToViewModel(call, Event.Plugin.SetPodcast(podcast))
    }

    @PluginMethod
    fun togglePlayPause(call: PluginCall) {
        sendToViewModel(call, Event.Plugin.TogglePlayPause)
    }

    /**
     * The media controller lives on the main thread, so the events are sent from there.
     */
    private fun sendToViewModel(call: PluginCall, event: Event) {
        bridge.executeOnMainThread {
            viewModel.onEvent(event)
            // The call is resolved only after onEvent returns, so the page's answer comes after
            // the event has been handled.
            call.resolve()
        }
    }

    companion object {
        const val KEY_AUDIO_URL = "audioUrl"
        const val KEY_IMAGE_URL = "imageUrl"
        const val KEY_TITLE = "title"
        const val KEY_SUBTITLE = "subtitle"
    }
}
