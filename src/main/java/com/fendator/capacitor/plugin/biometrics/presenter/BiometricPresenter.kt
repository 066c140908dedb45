/*
 * Turns BiometricPrompt error codes into BiometricResponse results, forwards them to
 * responseInterface, and supplies the dialog title and subtitle strings. BiometricView calls
 * onPromptResponse from its authentication callback and passes BiometricResponse.Success.value
 * when authentication succeeds. If responseInterface is not set beforehand, every call is a no-op
 * and nothing is reported.
 */
package com.fendator.capacitor.plugin.biometrics.presenter

import android.content.Context
import android.util.Log
import androidx.annotation.Keep
import androidx.biometric.BiometricPrompt
import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.biometrics.model.BiometricResponse
import com.fendator.capacitor.plugin.biometrics.view.BiometricViewInterface
import com.fendator.capacitor.util.system.StringManager

@Keep
class BiometricPresenter(val context: Context) : BiometricPresenterInterface {

    var view: BiometricViewInterface? = null

    var responseInterface: BiometricsResponseInterface? = null

    private val TAG = "Biometrics"

    override fun onPromptResponse(errorCode: Int)
    {
        Log.v(TAG, "onPromptResponse ($errorCode)")
        // For example, pressing the negative button gives ERROR_NEGATIVE_BUTTON, which is reported
        // as UserCanceled, while temporary and permanent lockout both become BiometryLockout.
        when (errorCode) {
            BiometricPrompt.ERROR_HW_UNAVAILABLE,
            BiometricPrompt.ERROR_HW_NOT_PRESENT,
            -> {
                responseInterface?.onError(BiometricResponse.BiometryNotAvailable)
            }
            BiometricPrompt.ERROR_TIMEOUT,
            BiometricPrompt.ERROR_VENDOR,
            -> {
                responseInterface?.onError(BiometricResponse.AuthenticationFailed)
            }

            BiometricPrompt.ERROR_NO_SPACE,
            BiometricPrompt.ERROR_CANCELED,
            BiometricPrompt.ERROR_USER_CANCELED,
            BiometricPrompt.ERROR_NEGATIVE_BUTTON ->
            {
                responseInterface?.onError(BiometricResponse.UserCanceled)
            }
            BiometricPrompt.ERROR_LOCKOUT,
            BiometricPrompt.ERROR_LOCKOUT_PERMANENT ->
            {
                responseInterface?.onError(BiometricResponse.BiometryLockout)
            }
            BiometricPrompt.ERROR_NO_BIOMETRICS,
            BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL,
            BiometricPrompt.ERROR_SECURITY_UPDATE_REQUIRED ->
            {
                responseInterface?.onError(BiometricResponse.BiometryNotEnrolled)
            }
            // Compared as a raw Int because BiometricView sends success through this same
            // error-code parameter.
            BiometricResponse.Success.value ->
            {
                responseInterface?.onAuthenticated()
            }
            else ->
            {
                // Unlisted codes fall back to AuthenticationFailed, the same result as a timeout.
                responseInterface?.onError(BiometricResponse.AuthenticationFailed)
            }
        }
    }

    /**
     * Computed on each access instead of being stored.
     */
    override val biometricDialogTitle: String
        get() = StringManager.getString(context, R.string.BiometricsAuthenticationDialogTitle)

    override val biometricDialogSubtitle: String
        get() = StringManager.getString(context, R.string.BiometricsBlockViewMessage)
}
