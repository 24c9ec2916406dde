/*
 * Checks start-up of the main screen. A tablet loads the register page with the AndroidPrinter
 * bridge and mixed content blocked, and shop links stay in the WebView while others open outside.
 * A phone-sized screen shows a notice before the activity finishes.
 */
package gpos.app

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun tabletLoadsRegisterWithPrinterBridge() {
        // setup() takes the activity through create, start and resume, so start-up has run before
        // the asserts.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webview))
        assertEquals("https://tillhost.example/register.html", webView.lastLoadedUrl)
        assertTrue(webView.getJavascriptInterface("AndroidPrinter") is MainActivity.PrintInterface)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.findViewById<WebView>(R.id.webview).settings.mixedContentMode)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun onlyShopLinksOpenInRegister() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        // Feeds a main-frame GET link to the app's own shouldOverrideUrlLoading, as a tap on a
        // link would.
        fun follow(link: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(link)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf<String, String>()
        })
        follow("https://cafe.tillhost.example/tables.html")
        assertEquals("https://cafe.tillhost.example/tables.html", shadowOf(webView).lastLoadedUrl)
        // A link outside the shop host leaves the WebView on the last page and goes out as an
        // activity intent carrying the link.
        follow("https://example.org/")
        assertEquals("https://cafe.tillhost.example/tables.html", shadowOf(webView).lastLoadedUrl)
        assertEquals("https://example.org/", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    @Config(qualifiers = "sw360dp-w360dp-h640dp")
    fun phoneShowsToastAndFinishes() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Это приложение работает только на планшетах", ShadowToast.getTextOfLatestToast())
        // Finishing is delayed: it has not happened yet, and it comes once the main looper has
        // been run two seconds on.
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(activity.isFinishing)
    }
}
