/*
 * Supplies the biometric dialog's texts and receives the prompt's error code.
 */
package com.fendator.capacitor.plugin.biometrics.presenter

interface BiometricPresenterInterface {
    val biometricDialogTitle: String
    val biometricDialogSubtitle: String

    fun onPromptResponse(errorCode: Int)
}
