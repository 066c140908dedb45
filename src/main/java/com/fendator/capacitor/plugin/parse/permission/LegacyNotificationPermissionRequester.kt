/*
 * Reports notification permission as always granted, and a request does nothing, so callers never
 * wait on a prompt.
 */
package com.fendator.capacitor.plugin.parse.permission

class LegacyNotificationPermissionRequester : NotificationPermissionRequester {

    private val isPermissionGranted: Boolean = true

    override fun isPermissionGranted(): Boolean {
        return isPermissionGranted
    }

    override fun firePermissionRequest() {}

}
