/*
 * Builds and shows a BiometricPrompt that accepts weak biometrics or the device credential, then
 * sends its outcome to the presenter. create links a BiometricView to a new BiometricPresenter and
 * attaches the response listener. That linking must happen before showBiometricDialog, which
 * dereferences presenter with !!. Final results go through presenter.onPromptResponse, while each
 * rejected attempt only shows a toast.
 */
package com.fendator.capacitor.plugin.biometrics.view

import android.app.Activity
import android.util.Log
import android.widget.Toast
import androidx.annotation.Keep
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.getcapacitor.BridgeActivity
import com.fendator.capacitor.plugin.biometrics.model.BiometricResponse
import com.fendator.capacitor.plugin.biometrics.presenter.BiometricPresenter
import com.fendator.capacitor.plugin.biometrics.presenter.BiometricPresenterInterface
import com.fendator.capacitor.plugin.biometrics.presenter.BiometricsResponseInterface

@Keep
class BiometricView(val activity: BridgeActivity) : BiometricViewInterface
{
    var presenter: BiometricPresenterInterface? = null

    private val TAG = "BiometricsView"

    companion object {
        /**
         * response may be null, in which case the presenter reports no result.
         */
        fun create(activity: BridgeActivity, response: BiometricsResponseInterface? = null): BiometricView
        {
            val view = BiometricView(activity)
            val presenter = BiometricPresenter(activity)
            presenter.responseInterface = response
            view.presenter = presenter

            return view
        }
    }

    override fun showBiometricDialog()
    {
        Log.v(TAG, "showBiometricDialog")

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(presenter!!.biometricDialogTitle)
            .setSubtitle(presenter!!.biometricDialogSubtitle)
            .setAllowedAuthenticators(BIOMETRIC_WEAK or DEVICE_CREDENTIAL)
            .setConfirmationRequired(false)
            .build()

        // Callbacks run on the main thread, so the toast and the presenter calls happen on the UI
        // thread.
        val executor = ContextCompat.getMainExecutor(activity)
        val callback = createAuthCallback(activity)
        val biometricPrompt = BiometricPrompt(activity, executor, callback)

        biometricPrompt.authenticate(promptInfo)
    }

    // The activity argument is used only for the toast, and presenter is read when a callback
    // fires, not when the callback is created.
    fun createAuthCallback(activity: Activity): BiometricPrompt.AuthenticationCallback
    {
        return object : BiometricPrompt.AuthenticationCallback()
        {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence)
            {
                super.onAuthenticationError(errorCode, errString)

                Log.v(TAG, "authentication error: $errorCode $errString")
                presenter?.onPromptResponse(errorCode)
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult)
            {
                super.onAuthenticationSucceeded(result)

                Log.v(TAG, "authentication succeeded")
                // Success is sent as its Int value 0 because onPromptResponse takes the same Int
                // codes as errors.
                presenter?.onPromptResponse(BiometricResponse.Success.value)
            }

            override fun onAuthenticationFailed()
            {
                super.onAuthenticationFailed()

                Log.v(TAG, "authentication failed")
                // This fires for each rejected attempt while the prompt stays open, so only the
                // toast shows; the prompt's outcome comes through the two callbacks above.
                Toast.makeText(activity, "Authentication failed", Toast.LENGTH_SHORT).show()
            }
        }
    }

}
