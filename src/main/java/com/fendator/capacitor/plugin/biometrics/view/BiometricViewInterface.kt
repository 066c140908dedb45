/*
 * Declares the one action of a biometric view: showing its dialog.
 */
package com.fendator.capacitor.plugin.biometrics.view

interface BiometricViewInterface {
    fun showBiometricDialog()
}
