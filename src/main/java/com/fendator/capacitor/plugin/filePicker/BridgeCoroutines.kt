package com.fendator.capacitor.plugin.filePicker

import androidx.lifecycle.lifecycleScope
import com.getcapacitor.Bridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs the block on the main thread for as long as the bridge's activity lives.
 */
fun Bridge.launch(block: suspend CoroutineScope.() -> Unit) = activity.lifecycleScope.launch(block = block)
