/*
 * Checks and requests the notification permission. MainActivity chooses an implementation by SDK
 * level.
 */
package com.fendator.capacitor.plugin.parse.permission

interface NotificationPermissionRequester {
    fun isPermissionGranted(): Boolean
    fun firePermissionRequest()
}
