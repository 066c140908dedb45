/*
 * Looks up a string resource through the given context.
 */
package com.fendator.capacitor.util.system

import android.content.Context
import androidx.annotation.StringRes

object StringManager {
    fun getString(context: Context, @StringRes id: Int): String = context.getString(id)
}
