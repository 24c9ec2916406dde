/*
 * Checks settings and kitchen routing that come from the shop server. The listeners sit on the
 * fixed ports that the served config names, so printers[0], [1] and [2] act as main, kitchen and
 * bar. A fresh Shop with no saved settings loads that config, while settings saved through
 * updateSettings win when the server fails.
 */
package gpos.app

import android.webkit.WebView
import gpos.stubs.NetPrinter
import gpos.stubs.TillServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ServerTest {
    private val printers = (9101..9103).map { NetPrinter(it) }
    private var server: TillServer? = null

    @After
    fun close() {
        printers.forEach { it.close() }
        server?.stop()
    }

    private fun settings(shop: Shop) = JSONObject(shop.printer.getSettings()).getJSONObject("settings")

    private fun cp866(text: String) = text.toByteArray(charset("CP866"))

    /**
     * Tries each start from 0 to size - part.size and returns the first one where every byte
     * matches, else -1; when part is longer than the array, the range is empty and the result is
     * -1.
     */
    private fun ByteArray.indexOf(part: ByteArray) =
        (0..size - part.size).firstOrNull { i -> part.indices.all { this[i + it] == part[it] } } ?: -1

    @Test
    fun serverConfigAndReceiptTextsReachSettings() {
        server = TillServer().start()
        val settings = settings(Shop())
        assertEquals("127.0.0.1", settings.getString("bar_printer_ip"))
        assertEquals(9103, settings.getInt("bar_printer_port"))
        assertEquals("false", settings.getString("additional_printer_enabled"))
        assertEquals("CAFE TEST", settings.getString("receipt_restaurant_name"))
        assertEquals("Спасибо!", settings.getString("receipt_thankyou"))
    }

    @Test
    fun openedSubdomainLoadsItsOwnConfig() {
        // A temp copy of the data folder lets the test rewrite the config without touching the
        // shared files.
        val dir = Files.createTempDirectory("till").toFile()
        File("stubs/data").copyRecursively(dir, overwrite = true)
        server = TillServer(dir).start()
        val shop = Shop()
        // This is written after the Shop has loaded the first config, so only the page-finished
        // step below can pick it up; printer1_port shows up in settings as main_printer_port.
        File(dir, "printer_config.json").writeText("""{"success":true,"settings":{"printer1_port":9201,"receipt_restaurant_name":"CAFE TWO"}}""")
        val webView = shop.activity.findViewById<WebView>(R.id.webview)
        webView.loadUrl("https://cafe.tillhost.example/register.html")
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url)
        shop.awaitIdle()
        assertEquals(9201, settings(shop).getInt("main_printer_port"))
        assertEquals("CAFE TWO", settings(shop).getString("receipt_restaurant_name"))
    }

    @Test
    fun categoriesRouteKitchenItems() {
        server = TillServer().start()
        val shop = Shop()
        shop.printer.printKitchenReceipt("""{"order_number":"7","items":[
            {"product_name":"Beer","quantity":1,"category_id":2},
            {"product_name":"Bread","quantity":1,"category_id":3}]}""")
        shop.result()
        val (kitchen, bar) = printers[1] to printers[2]
        // Category 2 must reach the bar alone, and category 3 must reach neither the bar nor the
        // kitchen.
        assertTrue(bar.awaitJobs(1))
        assertTrue(bar.jobs[0].indexOf(cp866("Beer")) >= 0)
        assertEquals(-1, bar.jobs[0].indexOf(cp866("Bread")))
        assertEquals(0, kitchen.jobs.size)
    }

    @Test
    fun servedLogoPrintsAsRasterImage() {
        server = TillServer().start()
        // finishPage runs the page-finished step before printing, which this test needs for the
        // logo to reach the receipt.
        val shop = Shop(finishPage = true)
        shop.printer.printReceipt("""{"order_number":"1","items":[{"product_name":"Tea","quantity":1,"unit_price":2}]}""", false)
        shop.result()
        assertTrue(printers[0].awaitJobs(1))
        val job = printers[0].jobs[0]
        // 64x16 logo doubled to 128x32: 16 bytes a row, 32 rows.
        val header = byteArrayOf(0x1D, 0x76, 0x30, 0x00, 16, 0, 32, 0)
        val at = job.indexOf(header)
        assertTrue(at >= 0)
        // The header must be followed by at least 16 × 32 = 512 bytes of image data.
        assertTrue(job.size >= at + header.size + 16 * 32)
    }

    @Test
    fun failedServerKeepsSavedSettings() {
        // With null there is no config file, so the server answers 404; the second value is
        // malformed JSON. In both cases the second Shop must keep what the first saved.
        for (config in listOf(null, "{not json")) {
            val dir = Files.createTempDirectory("till").toFile()
            config?.let { File(dir, "printer_config.json").writeText(it) }
            server = TillServer(dir).start()
            val saved = Shop()
            saved.printer.updateSettings("""{"main_printer_port":9300,"receipt_restaurant_name":"SAVED"}""")
            val settings = settings(Shop())
            assertEquals(9300, settings.getInt("main_printer_port"))
            assertEquals("SAVED", settings.getString("receipt_restaurant_name"))
            // The server is stopped on each round because every server binds the same fixed port;
            // setting it to null afterwards keeps close() from stopping it twice.
            server?.stop()
        }
        server = null
    }
}
