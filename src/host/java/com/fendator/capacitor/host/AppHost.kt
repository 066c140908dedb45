// The app's start on this machine: Robolectric is the Android host. MainActivity is launched,
// each line of standard input ({"pluginId","methodName","options"}) is posted to the bridge as
// the web page posts it, and every answer and event that reaches the WebView is printed.
package com.fendator.capacitor.host

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

object AppHost {
    @JvmStatic
    fun main(args: Array<String>) {
        // Set before the run starts, because Robolectric reads it when it builds the Android
        // environment.
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        val result = JUnitCore.runClasses(AppHostRun::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        // Exits with 1 when the run failed, so a calling script can see it; exitProcess also ends
        // threads still running, such as the player's.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/**
 * A JUnit test only so that Robolectric supplies the Android host; main starts it.
 */
@RunWith(RobolectricTestRunner::class)
class AppHostRun {
    @Test
    fun run() {
        val page = WebPage.start()
        // The answers and events sent during startup are printed before any input is read.
        page.settle().forEach(::println)
        System.`in`.bufferedReader().lineSequence().filter { it.isNotBlank() }.forEach { line ->
            page.post(line).forEach(::println)
        }
    }
}
