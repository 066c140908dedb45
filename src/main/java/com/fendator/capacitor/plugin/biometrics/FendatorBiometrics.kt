/*
 * Exposes two bridge methods to the page. One stores a biometrics-enabled flag and re-applies the
 * window's secure flag. The other shows the biometric prompt and answers with the result's value.
 * The flag is kept in FendatorSystem's preference wrapper under PREF_BIOMETRICS_ENABLED, and
 * biometricsEnabled reads it with false as the default.
 */
package com.fendator.capacitor.plugin.biometrics

import android.content.Context
import com.fendator.capacitor.plugin.biometrics.model.BiometricResponse
import com.fendator.capacitor.plugin.biometrics.presenter.BiometricsResponseInterface
import com.fendator.capacitor.plugin.biometrics.view.BiometricView
import com.fendator.capacitor.plugin.system.FendatorSystem
import com.getcapacitor.BridgeActivity
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorBiometrics")
class FendatorBiometrics : Plugin() {

    /**
     * Stores the flag and re-applies the secure flag, which stays set while biometrics is enabled.
     */
    @PluginMethod
    fun setBiometricsEnabled(call: PluginCall) {
        // A missing or null enable option counts as false, which turns biometrics off.
        val enable = call.getBoolean(KEY_ENABLE) ?: false
        FendatorSystem.getPreferenceWrapper(activity).putBool(PREF_BIOMETRICS_ENABLED, enable)
        FendatorSystem.updateSecureFlag(activity)
        call.resolve()
    }

    /**
     * Answers with {value} of the BiometricResponse that the prompt ends with.
     */
    @PluginMethod
    fun authenticate(call: PluginCall) {
        val response = object : BiometricsResponseInterface {
            // Success is routed through onError, so every outcome resolves the call the same way,
            // as a value.
            override fun onAuthenticated() = onError(BiometricResponse.Success)

            override fun onError(response: BiometricResponse) {
                call.resolve(JSObject().put(KEY_VALUE, response.value))
            }
        }
        // The dialog is built and shown on the main thread. The call stays open until the response
        // object resolves it.
        bridge.executeOnMainThread { BiometricView.create(bridge.activity as BridgeActivity, response).showBiometricDialog() }
    }

    companion object {
        const val KEY_ENABLE = "enable"
        const val KEY_VALUE = "value"
        const val PREF_BIOMETRICS_ENABLED = "PREF_BIOMETRICS_ENABLED"

        fun biometricsEnabled(context: Context): Boolean =
            FendatorSystem.getPreferenceWrapper(context).getBool(PREF_BIOMETRICS_ENABLED, false)
    }
}
