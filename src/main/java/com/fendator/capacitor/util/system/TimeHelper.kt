/*
 * Gives the current wall-clock time in milliseconds since the epoch.
 */
package com.fendator.capacitor.util.system

object TimeHelper {
    fun getNow(): Long = System.currentTimeMillis()
}
