/*
 * Drives the biometrics plugin through androidx.biometric's real prompt and checks how sensor
 * outcomes and error codes become responses. authenticate posts the plugin call, then invokes the
 * prompt's own client callback to simulate the sensor, and reads the numeric value from the first
 * settled message. The second test bypasses the bridge and feeds codes straight into the
 * presenter, recording each reported response through a stub response interface.
 */
package com.fendator.capacitor.plugin.biometrics

import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.lifecycle.ViewModelProvider
import com.fendator.capacitor.R
import com.fendator.capacitor.host.WebPage
import com.fendator.capacitor.plugin.biometrics.model.BiometricResponse
import com.fendator.capacitor.plugin.biometrics.presenter.BiometricPresenter
import com.fendator.capacitor.plugin.biometrics.presenter.BiometricsResponseInterface
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FendatorBiometricsTest {
    private val page = WebPage.start()
    private val activity = page.activity

    /** androidx.biometric's prompt state; the sensor answers through its callback. */
    private fun prompt(member: String): Any? {
        val model = ViewModelProvider(activity)[BiometricViewModel::class.java]
        // The getter is looked up reflectively by name and made accessible, then invoked on the
        // model held by the activity's ViewModelProvider.
        return BiometricViewModel::class.java.getDeclaredMethod(member).apply { isAccessible = true }.invoke(model)
    }

    /**
     * The plugin call is posted first so the prompt and its client callback exist; the sensor
     * lambda then runs with that callback as its receiver.
     */
    private fun authenticate(sensor: BiometricPrompt.AuthenticationCallback.() -> Unit): Int {
        page.post("FendatorBiometrics", "authenticate")
        (prompt("getClientCallback") as BiometricPrompt.AuthenticationCallback).sensor()
        // Only the first message that settle returns is read, so the first answer of this call is
        // the one checked.
        return JSONObject(page.settle().first()).getJSONObject("data").getInt("value")
    }

    @Test
    fun authenticateShowsThePromptAndAnswersItsOutcome() {
        // The result object is built reflectively with a null crypto object and the biometric
        // result type.
        val success = BiometricPrompt.AuthenticationResult::class.java
            .getDeclaredConstructor(BiometricPrompt.CryptoObject::class.java, Int::class.java)
            .apply { isAccessible = true }.newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
        // A failed attempt comes first: since the first settled answer is still Success,
        // onAuthenticationFailed alone does not answer the call.
        assertEquals(BiometricResponse.Success.value, authenticate { onAuthenticationFailed(); onAuthenticationSucceeded(success) })
        // Title and subtitle are read from the same view model after the prompt was shown.
        assertEquals(activity.getString(R.string.BiometricsAuthenticationDialogTitle), prompt("getTitle"))
        assertEquals(activity.getString(R.string.BiometricsBlockViewMessage), prompt("getSubtitle"))

        // A second call on the same page goes through the prompt again; ERROR_LOCKOUT maps to
        // BiometryLockout.
        val lockout = authenticate { onAuthenticationError(BiometricPrompt.ERROR_LOCKOUT, "locked") }
        assertEquals(BiometricResponse.BiometryLockout.value, lockout)
    }

    @Test
    fun errorCodesMapToResponses() {
        val answers = mutableListOf<BiometricResponse>()
        val presenter = BiometricPresenter(activity).apply {
            responseInterface = object : BiometricsResponseInterface {
                // Routing onAuthenticated into onError lets one list record both paths, so a
                // Success entry shows the success path was taken.
                override fun onAuthenticated() = onError(BiometricResponse.Success)
                // let {} turns add's Boolean into Unit to match the interface's return type.
                override fun onError(response: BiometricResponse) = answers.add(response).let {}
            }
        }
        // Several codes share a response, e.g. NO_SPACE and NEGATIVE_BUTTON both give
        // UserCanceled; Success.value fed as a code gives Success, and 999, which matches none of
        // the listed codes, gives AuthenticationFailed.
        mapOf(
            BiometricPrompt.ERROR_HW_NOT_PRESENT to BiometricResponse.BiometryNotAvailable,
            BiometricPrompt.ERROR_TIMEOUT to BiometricResponse.AuthenticationFailed,
            BiometricPrompt.ERROR_NO_SPACE to BiometricResponse.UserCanceled,
            BiometricPrompt.ERROR_NEGATIVE_BUTTON to BiometricResponse.UserCanceled,
            BiometricPrompt.ERROR_LOCKOUT_PERMANENT to BiometricResponse.BiometryLockout,
            BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL to BiometricResponse.BiometryNotEnrolled,
            BiometricResponse.Success.value to BiometricResponse.Success,
            999 to BiometricResponse.AuthenticationFailed,
        ).forEach { (code, response) ->
            presenter.onPromptResponse(code)
            // The code goes into the assertion message so a failing entry names itself; last()
            // reads the answer this code has just added.
            assertEquals("code $code", response, answers.last())
        }
    }
}
