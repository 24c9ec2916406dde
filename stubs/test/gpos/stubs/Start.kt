// Starts the app under Robolectric on a tablet configuration and reports what it loaded; not part of the app.
package gpos.stubs

import android.webkit.WebView
import gpos.app.MainActivity
import gpos.app.R
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        println("Page: ${shadowOf(webView).lastLoadedUrl}")
        println("AndroidPrinter: ${shadowOf(webView).getJavascriptInterface("AndroidPrinter")}")
    }
}

fun main() {
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    kotlin.system.exitProcess(if (result.wasSuccessful()) 0 else 1)
}
