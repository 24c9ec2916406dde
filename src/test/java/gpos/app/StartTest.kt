package gpos.app

import android.os.Looper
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
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webview))
        assertEquals("https://tillhost.example/register.html", webView.lastLoadedUrl)
        assertTrue(webView.getJavascriptInterface("AndroidPrinter") is MainActivity.PrintInterface)
        assertFalse(activity.isFinishing)
    }

    @Test
    @Config(qualifiers = "sw360dp-w360dp-h640dp")
    fun phoneShowsToastAndFinishes() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Это приложение работает только на планшетах", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(activity.isFinishing)
    }
}
