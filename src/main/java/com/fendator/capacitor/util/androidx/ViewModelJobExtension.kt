/*
 * Launches coroutines in a ViewModel's scope on a shared, replaceable dispatcher, so each job is
 * cancelled when the ViewModel is cleared.
 */
package com.fendator.capacitor.util.androidx

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

var background: CoroutineDispatcher = Dispatchers.Default

fun ViewModel.backgroundJob(block: suspend CoroutineScope.() -> Unit): Job {
    return viewModelScope.launch(background, block = block)
}
