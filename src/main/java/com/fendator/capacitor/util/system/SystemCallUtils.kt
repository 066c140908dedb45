/*
 * Reads the running API level for version checks and names the standard pictures directory.
 */
package com.fendator.capacitor.util.system

import android.os.Build
import android.os.Environment

object SystemCallUtils {
    val isMinSdk33 get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    val isMinSdk29 get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    val picturesDirectory: String get() = Environment.DIRECTORY_PICTURES
}
