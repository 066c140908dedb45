/*
 * Receives the end of a biometric prompt: either authenticated, or a BiometricResponse.
 */
package com.fendator.capacitor.plugin.biometrics.presenter

import com.fendator.capacitor.plugin.biometrics.model.BiometricResponse

interface BiometricsResponseInterface {
    fun onAuthenticated()
    fun onError(response: BiometricResponse)
}
