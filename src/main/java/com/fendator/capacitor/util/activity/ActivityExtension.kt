/*
 * Shows a short toast with the given text on this activity.
 */
package com.fendator.capacitor.util.activity

import android.app.Activity
import android.widget.Toast

fun Activity.toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
