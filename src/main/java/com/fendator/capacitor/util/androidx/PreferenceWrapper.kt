/*
 * Reads and writes boolean settings behind an interface, backed by the app's default
 * SharedPreferences.
 */
package com.fendator.capacitor.util.androidx

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

interface PreferenceWrapper {
    fun getBool(key: String, defaultValue: Boolean): Boolean
    fun putBool(key: String, value: Boolean)
}

class DefaultSharedPreferenceWrapper(context: Context) : PreferenceWrapper {
    @Suppress("DEPRECATION")
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    override fun getBool(key: String, defaultValue: Boolean) = preferences.getBoolean(key, defaultValue)

    /**
     * apply() writes to disk in the background, but a read made right after it already sees the
     * new value.
     */
    override fun putBool(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
}
