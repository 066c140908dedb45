/*
 * Shares one formatter for compact stamps: the date, an underscore, then the time to the second.
 */
package com.fendator.capacitor.util.dateFormatter

import java.text.SimpleDateFormat
import java.util.Locale

object CommonDateFormatter {
    val longFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
}
