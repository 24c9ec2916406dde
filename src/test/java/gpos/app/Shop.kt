package gpos.app

import android.os.Looper
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.ThreadPoolExecutor

// Creates MainActivity under Robolectric and waits on what it does in the background.
class Shop(finishPage: Boolean = false) {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webview)
    val printer = shadowOf(webView).getJavascriptInterface("AndroidPrinter") as MainActivity.PrintInterface

    init {
        awaitIdle()
        if (finishPage) shadowOf(webView).webViewClient.onPageFinished(webView, webView.url)
        awaitIdle()
    }

    fun awaitIdle() {
        val executor = MainActivity::class.java.getDeclaredField("executor")
            .apply { isAccessible = true }.get(activity) as ThreadPoolExecutor
        val end = System.currentTimeMillis() + 20_000
        var quiet = 0
        // A task just handed to a worker is not yet counted: idle means idle for five looks in a row.
        while (quiet < 5 && System.currentTimeMillis() < end) {
            quiet = if (executor.completedTaskCount < executor.taskCount) 0 else quiet + 1
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    // The message of the last job's result, as the page is told it.
    fun result(): String? {
        awaitIdle()
        return ShadowToast.getTextOfLatestToast()
    }
}
