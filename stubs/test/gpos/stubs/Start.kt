// Starts the app under Robolectric with the stand-in server and printers of stubs/ (ports from stubs/data/printer_config.json).
package gpos.stubs

import android.os.Looper
import android.webkit.WebView
import gpos.app.MainActivity
import gpos.app.R
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val server = TillServer().start()
        val printers = (9101..9103).map { NetPrinter(it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url)
        val printer = shadowOf(webView).getJavascriptInterface("AndroidPrinter") as MainActivity.PrintInterface
        Thread.sleep(3000)
        println("Page: ${webView.url}")
        println("Settings: ${printer.getSettings()}")
        printer.printReceipt("""{"order_number":"1","items":[{"product_name":"Кофе","quantity":1,"unit_price":4.5}]}""", false)
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast()?.let { println("Result: $it") } ?: Thread.sleep(100)
            if (ShadowToast.getTextOfLatestToast() != null) break
        }
        printers.forEach { p -> println("Printer ${p.port}: ${p.jobs.size} job(s), ${p.jobs.sumOf { it.size }} bytes"); p.close() }
        server.stop()
    }
}

fun main() {
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    kotlin.system.exitProcess(if (result.wasSuccessful()) 0 else 1)
}
