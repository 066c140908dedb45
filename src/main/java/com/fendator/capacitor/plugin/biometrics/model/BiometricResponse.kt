/*
 * Outcome codes for a biometric prompt; Success's value 0 is also passed into
 * BiometricPresenter.onPromptResponse to signal success.
 */
package com.fendator.capacitor.plugin.biometrics.model

import androidx.annotation.Keep

@Keep
enum class BiometricResponse(val value: Int)
{
    Success(0),
    AuthenticationFailed(1),
    UserCanceled(2),
    UserFallback(3),
    BiometryNotAvailable(4),
    BiometryNotEnrolled(5),
    BiometryLockout(6)
}
