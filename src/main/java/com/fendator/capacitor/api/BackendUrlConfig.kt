/*
 * Reads the backend URL and slug from the Capacitor plugin configuration entry named "extra",
 * using an empty string when either value is missing.
 */
package com.fendator.capacitor.api

import androidx.annotation.Keep
import com.getcapacitor.CapConfig

@Keep
class BackendUrlConfig(capConfig: CapConfig) : BaseApiConfig {

    private companion object {

        @Deprecated("use extra.{backendUrl}")
        const val KEY_BACKEND_URL = "backendUrl"

        @Deprecated("use extra ")
        const val KEY_EXTRA = "extra"

        @Deprecated("use extra.{slug}")
        const val KEY_SLUG = "slug"
    }

    /**
     * Both properties below are read once, when the object is constructed.
     */
    private val extra = capConfig.getPluginConfiguration(KEY_EXTRA)
    override val slug: String= extra.getString(KEY_SLUG) ?: ""
    override val backendUrl: String = extra.getString(KEY_BACKEND_URL) ?: ""
}
