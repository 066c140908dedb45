@file:JvmName("FendatorTabsKt")

package com.fendator.capacitor.plugin.tabs

import com.getcapacitor.Bridge

/**
 * Returns null when the registered plugin is missing or is not a FendatorTabs.
 */
fun Bridge.getTabsPlugin() = this.getPlugin(FendatorTabs.PLUGIN_NAME)?.instance as? FendatorTabs
