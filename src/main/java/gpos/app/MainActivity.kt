/*
 * Hosts a full-screen web register page and turns its JavaScript print calls into byte streams
 * sent over raw TCP sockets to network receipt printers. At start, and whenever the page's
 * subdomain changes, background tasks fetch four things from that subdomain's server: printer
 * addresses, receipt texts, category-to-printer routing and two logo images. Settings are kept in
 * memory and in shared preferences; logos are kept as packed one-bit rasters. After every page
 * load a script wraps the exposed AndroidPrinter object in the function names the page calls. Each
 * print call returns a "started" reply at once, and sendResult later delivers the real outcome
 * through a page callback, a 'print-response' event and a toast.
 */
package gpos.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds all mutable state in plain fields that both the UI thread and executor threads read and
 * write. Every network load and print job runs through the executor, and every WebView or Toast
 * call goes through mainHandler or a WebView callback.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate only after the three server loaders are submitted. A loader that runs
     * first reaches getCurrentSubdomain, whose catch absorbs the uninitialized-property exception
     * and falls back to currentSubdomain.
     */
    private lateinit var webView: WebView
    private lateinit var prefs: SharedPreferences
    /**
     * Fallback subdomain, used whenever the page URL is missing, unparsable or does not match the
     * host pattern. onPageFinished and onProgressChanged compare a fresh reading against it to
     * decide whether every server setting must be refetched.
     */
    private var currentSubdomain = "demo"
    /**
     * A cached pool starts a new thread when none is idle. Downloads, print jobs and connection
     * checks therefore run in parallel, with no ordering between them.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Bound to the main looper so that toasts, JavaScript callbacks and the delayed finishAffinity
     * run on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Header logo as rows of packed bits, filled by loadLogoFromServer and read by addLogoCommand.
     * Null or empty means receipts print without a header logo; width is in pixels, height in
     * rows.
     */
    private var cachedLogoRaster: ByteArray? = null
    private var cachedLogoWidth = 0
    private var cachedLogoHeight = 0

    /**
     * Footer logo in the same format, filled by loadFooterLogoFromServer and read by
     * addFooterLogoCommand.
     */
    private var cachedFooterLogoRaster: ByteArray? = null
    private var cachedFooterLogoWidth = 0
    private var cachedFooterLogoHeight = 0

    /**
     * One printer's TCP endpoint. An empty ip is a valid state, and a print attempt then fails at
     * connect time. Print jobs check enabled before building any data.
     */
    private data class PrinterConfig(
        var ip: String = "",
        var port: Int = 9100,
        var enabled: Boolean = true
    )

    /**
     * The four keys are fixed. They build the preference keys "<type>_printer_ip/_port/_enabled",
     * match the server's printer1..printer4 by position, and match category printer_type values.
     * Only the fields of each entry change; no key is ever added, so a type outside these four
     * finds no config.
     */
    private val printersConfig = mutableMapOf(
        "main" to PrinterConfig("", 9100, true),
        "kitchen" to PrinterConfig("", 9100, true),
        "bar" to PrinterConfig("", 9100, true),
        "additional" to PrinterConfig("", 9100, false)
    )

    @Volatile
    private var categoryPrinterCache: Map<Int, String> = mapOf()

    /**
     * Texts printed on customer receipts and prechecks. The defaults here match the fallbacks used
     * in loadSavedSettings.
     */
    private data class ReceiptSettings(
        var restaurantName: String = "DEMO BISTRO",
        var address: String = "г. Минск, ул. Примерная, 123",
        var unp: String = "",
        var footer: String = "Будем рады видеть ВАС снова!",
        var thankyou: String = "СПАСИБО ЗА ПОКУПКУ!"
    )

    /**
     * Updated by loadSavedSettings, by the receipt loader on an executor thread and by
     * updatePrinterSettings on the bridge thread.
     */
    private var receiptSettings = ReceiptSettings()

    /**
     * Final outcome of a background job, delivered to the page by sendResult.
     */
    data class PrintResult(
        val success: Boolean = false,
        val message: String = ""
    ) {
        /**
         * JSONObject.quote escapes the message, so the result can be pasted directly into the
         * script in sendResult as an object literal; success appears as a bare true or false.
         */
        fun toJson(): String {
            return """{"success":$success,"message":${JSONObject.quote(message)}}"""
        }
    }

    /**
     * Derives the subdomain from the host of the page currently shown. The lazy group captures
     * everything before the base domain suffix, so "a.b.<base>" yields "a.b". The bare base host
     * does not match, because the pattern requires a dot before the suffix, and neither does an
     * empty group; both return currentSubdomain. Any exception, including reading webView before
     * it is assigned, also returns the fallback.
     */
    private fun getCurrentSubdomain(): String {
        try {
            val url = webView.url ?: return currentSubdomain
            val host = URL(url).host
            val pattern = Regex("^(.*?)\\.tillhost\\.example$")
            val matchResult = pattern.find(host)
            if (matchResult != null) {
                val subdomain = matchResult.groupValues[1]
                if (subdomain.isNotEmpty()) {
                    println("🌐 Current subdomain detected: $subdomain")
                    return subdomain
                }
            }
            return currentSubdomain
        } catch (e: Exception) {
            println("Error parsing URL: ${e.message}")
            return currentSubdomain
        }
    }

    /**
     * Every API and image URL is built from this value at the moment a background task runs, not
     * when the task was submitted.
     */
    private fun getServerBaseUrl(): String {
        val subdomain = getCurrentSubdomain()
        return "https://$subdomain.tillhost.example"
    }

    /**
     * Clears both rasters before starting the downloads. A receipt printed while they run
     * therefore carries no logo rather than the previous subdomain's logo; the old width and
     * height fields stay but are ignored while the rasters are null.
     */
    private fun reloadLogosForNewSubdomain() {
        println("🔄 Reloading logos for new subdomain...")
        cachedLogoRaster = null
        cachedFooterLogoRaster = null
        loadLogoFromServer()
        loadFooterLogoFromServer()
    }

    /**
     * Sets the legacy immersive flags on every version and, on API 30 and later, also hides both
     * bar types through the insets controller, so a swipe shows them only briefly. It is called
     * again on resume, on focus gain and after every page load because the system can bring the
     * bars back.
     */
    private fun hideSystemBars() {
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                )
        // The insets controller exists only from API 30; older versions fall back to the
        // fullscreen window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let { controller ->
                controller.hide(android.view.WindowInsets.Type.statusBars() or android.view.WindowInsets.Type.navigationBars())
                controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    /**
     * A smallest width below 600 dp counts as a phone: a toast is shown and finishAffinity runs
     * 2000 ms later. onCreate keeps running meanwhile, so the page and the server loads still
     * start before the activity closes.
     */
    private fun checkIfTabletOrExit() {
        val config: Configuration = resources.configuration
        val smallestScreenWidthDp = config.smallestScreenWidthDp
        if (smallestScreenWidthDp < 600) {
            Toast.makeText(this, "Это приложение работает только на планшетах", Toast.LENGTH_LONG).show()
            mainHandler.postDelayed({ finishAffinity() }, 2000)
        }
    }

    /**
     * Order matters here. prefs must be assigned before loadSavedSettings and before the loaders,
     * which write through prefs. Saved values are read first so that server values arriving later
     * overwrite them and not the reverse.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        hideSystemBars()
        super.onCreate(savedInstanceState)
        checkIfTabletOrExit()
        setContentView(R.layout.activity_main)

        prefs = getSharedPreferences("printer_settings", MODE_PRIVATE)
        loadSavedSettings()

        // Submitted before the WebView exists, so these first loads use the "demo" fallback
        // subdomain.
        loadPrinterConfigFromServer()
        loadReceiptSettingsFromServer()
        loadCategoriesFromServer()

        webView = findViewById(R.id.webview)
        val webSettings = webView.settings
        // JavaScript must be on for the injected bridge and for the page itself. DOM and database
        // storage let the page keep its own state between loads.
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        // Plain-http subresources are never loaded into the https page.
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT

        // Exposes every @JavascriptInterface method of PrintInterface to page scripts as
        // AndroidPrinter. The WebView calls these methods on a background thread, not the UI
        // thread, and hands each returned String back to the page.
        webView.addJavascriptInterface(PrintInterface(), "AndroidPrinter")

        webView.webViewClient = object : WebViewClient() {
            // A new page starts without the window functions, so the bridge is injected after
            // every load. On a subdomain change all settings, categories and logos are refetched.
            // Otherwise only the two logos are downloaded again, which means every finished load
            // costs two image requests.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                injectPrintBridge()
                val newSubdomain = getCurrentSubdomain()
                if (currentSubdomain != newSubdomain) {
                    println("🌐 Subdomain changed from $currentSubdomain$newSubdomain")
                    currentSubdomain = newSubdomain
                    reloadLogosForNewSubdomain()
                    loadPrinterConfigFromServer()
                    loadReceiptSettingsFromServer()
                    loadCategoriesFromServer()
                } else {
                    loadLogoFromServer()
                    loadFooterLogoFromServer()
                }
                hideSystemBars()
            }

            // Every navigation is handled here and true is always returned, so the WebView never
            // follows a link on its own. Only https links to the base domain or a host ending in
            // ".<base domain>" load in place. Anything else, such as an http link or a host that
            // merely ends with the same letters without the dot, goes to an external ACTION_VIEW
            // activity, and a missing handler is ignored.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url.toString()
                try {
                    URL(url)
                    // The subdomain is still read from the page currently shown, since the request
                    // URL has not loaded yet.
                    val newSubdomain = getCurrentSubdomain()
                    if (currentSubdomain != newSubdomain && newSubdomain.isNotEmpty()) {
                        println("🌐 Navigation to new subdomain: $newSubdomain")
                        currentSubdomain = newSubdomain
                    }
                } catch (e: Exception) {}
                val host = request?.url?.host ?: ""
                if (request?.url?.scheme != "https" || (host != "tillhost.example" && !host.endsWith(".tillhost.example"))) {
                    try { startActivity(Intent(Intent.ACTION_VIEW, request?.url)) } catch (e: ActivityNotFoundException) {}
                    return true
                }
                view?.loadUrl(url)
                return true
            }

            // Shows the error description as a long toast; a null description gets the generic
            // text.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                mainHandler.post {
                    Toast.makeText(this@MainActivity, "Ошибка: ${description ?: "Неизвестная ошибка"}", Toast.LENGTH_LONG).show()
                }
            }
        }

        // Runs the same change check when progress reaches 100. Both this and onPageFinished run
        // on the UI thread, and whichever sees the change first updates currentSubdomain, so the
        // other finds no difference and does not refetch a second time.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                if (newProgress == 100) {
                    val newSubdomain = getCurrentSubdomain()
                    if (currentSubdomain != newSubdomain && newSubdomain.isNotEmpty()) {
                        println("🌐 Page load complete, subdomain: $newSubdomain")
                        currentSubdomain = newSubdomain
                        reloadLogosForNewSubdomain()
                        loadPrinterConfigFromServer()
                        loadReceiptSettingsFromServer()
                        loadCategoriesFromServer()
                    }
                }
            }
        }

        // The start page is on the bare base host, which the pattern in getCurrentSubdomain does
        // not match, so "demo" stays in use until the page moves to a subdomain.
        webView.loadUrl("https://tillhost.example/register.html")
    }

    /**
     * Restores each printer from "<type>_printer_*" keys, falling back to the in-memory defaults,
     * and restores receipt texts with the same defaults as ReceiptSettings. The elvis fallbacks
     * cover getString's nullable return.
     */
    private fun loadSavedSettings() {
        printersConfig.forEach { (type, config) ->
            config.ip = prefs.getString("${type}_printer_ip", config.ip) ?: config.ip
            config.port = prefs.getInt("${type}_printer_port", config.port)
            config.enabled = prefs.getBoolean("${type}_printer_enabled", config.enabled)
        }
        receiptSettings.restaurantName = prefs.getString("receipt_restaurant_name", "DEMO BISTRO") ?: "DEMO BISTRO"
        receiptSettings.address = prefs.getString("receipt_address", "г. Минск, ул. Примерная, 123") ?: "г. Минск, ул. Примерная, 123"
        receiptSettings.unp = prefs.getString("receipt_unp", "") ?: ""
        receiptSettings.footer = prefs.getString("receipt_footer", "Будем рады видеть ВАС снова!") ?: "Будем рады видеть ВАС снова!"
        receiptSettings.thankyou = prefs.getString("receipt_thankyou", "СПАСИБО ЗА ПОКУПКУ!") ?: "СПАСИБО ЗА ПОКУПКУ!"
    }

    /**
     * Fetches printer endpoints for the current subdomain. The server numbers printers 1 to 4 and
     * the list position maps them to types, so "printer3_port" sets the bar port. Only keys
     * present change, both in memory and in preferences. A non-200 status or success other than
     * true changes nothing.
     */
    private fun loadPrinterConfigFromServer() {
        executor.submit {
            try {
                val baseUrl = getServerBaseUrl()
                val url = URL("$baseUrl/api/printer_config.php")
                println("📡 Loading printer config from: $url")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                if (connection.responseCode == 200) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(response)
                    if (json.optBoolean("success", false)) {
                        val settings = json.optJSONObject("settings")
                        settings?.let {
                            val editor = prefs.edit()
                            // The list order here must stay in step with the server's printer
                            // numbering.
                            listOf("main", "kitchen", "bar", "additional").forEachIndexed { index, type ->
                                val printerNum = index + 1
                                if (it.has("printer$printerNum")) {
                                    val ip = it.getString("printer$printerNum")
                                    printersConfig[type]?.ip = ip
                                    editor.putString("${type}_printer_ip", ip)
                                }
                                if (it.has("printer${printerNum}_port")) {
                                    // getInt accepts a number or a numeric string. Anything else
                                    // throws into the outer catch; fields already changed in
                                    // memory keep their new values, but apply is never reached, so
                                    // nothing is saved.
                                    val port = it.getInt("printer${printerNum}_port")
                                    printersConfig[type]?.port = port
                                    editor.putInt("${type}_printer_port", port)
                                }
                                if (it.has("printer${printerNum}_enabled")) {
                                    // Only the text "true" enables a printer. getString also
                                    // coerces a JSON boolean true to "true", and any other value
                                    // disables it.
                                    val enabled = it.getString("printer${printerNum}_enabled") == "true"
                                    printersConfig[type]?.enabled = enabled
                                    editor.putBoolean("${type}_printer_enabled", enabled)
                                }
                            }
                            editor.apply()
                        }
                    }
                }
                connection.disconnect()
            } catch (e: Exception) {
                println("Error loading printer config: ${e.message}")
            }
        }
    }

    /**
     * Builds a new category routing map from a JSON array and swaps it in as a whole. A
     * show_in_kitchen of 0 forces "none" whatever printer_type says, a missing printer_type means
     * "kitchen", and ids of 0 or less are skipped. For example,
     * {"id":5,"printer_type":"bar","show_in_kitchen":0} maps 5 to "none". On any failure the
     * previous map stays in place.
     */
    private fun loadCategoriesFromServer() {
        executor.submit {
            try {
                val baseUrl = getServerBaseUrl()
                val url = URL("$baseUrl/api/categories.php")
                println("📡 Loading categories from: $url")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                if (connection.responseCode == 200) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    val categories = JSONArray(response)

                    val loadedCategories = mutableMapOf<Int, String>()

                    for (i in 0 until categories.length()) {
                        val category = categories.getJSONObject(i)
                        val categoryId = category.optInt("id", 0)

                        val printerType = category.optString("printer_type", "kitchen")
                        val showInKitchen = category.optInt("show_in_kitchen", 1)

                        val finalPrinterType = if (showInKitchen == 0) "none" else printerType

                        if (categoryId > 0) {
                            loadedCategories[categoryId] = finalPrinterType
                        }
                    }
                    // A single assignment of the finished map, so print threads never see a
                    // half-built routing table.
                    categoryPrinterCache = loadedCategories

                    println("✅ Loaded ${categoryPrinterCache.size} categories with printer mappings")
                }
                connection.disconnect()
            } catch (e: Exception) {
                println("Error loading categories: ${e.message}")
            }
        }
    }

    /**
     * Reads the same endpoint as loadPrinterConfigFromServer in a separate request and takes only
     * the receipt_* keys. Each key present overwrites both the in-memory text and its preference;
     * absent keys keep their current values.
     */
    private fun loadReceiptSettingsFromServer() {
        executor.submit {
            try {
                val baseUrl = getServerBaseUrl()
                val url = URL("$baseUrl/api/printer_config.php")
                println("📡 Loading receipt settings from: $url")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                if (connection.responseCode == 200) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(response)
                    if (json.optBoolean("success", false)) {
                        val settings = json.optJSONObject("settings")
                        settings?.let {
                            val editor = prefs.edit()
                            if (it.has("receipt_restaurant_name")) {
                                receiptSettings.restaurantName = it.getString("receipt_restaurant_name")
                                editor.putString("receipt_restaurant_name", receiptSettings.restaurantName)
                            }
                            if (it.has("receipt_address")) {
                                receiptSettings.address = it.getString("receipt_address")
                                editor.putString("receipt_address", receiptSettings.address)
                            }
                            if (it.has("receipt_unp")) {
                                receiptSettings.unp = it.getString("receipt_unp")
                                editor.putString("receipt_unp", receiptSettings.unp)
                            }
                            if (it.has("receipt_footer")) {
                                receiptSettings.footer = it.getString("receipt_footer")
                                editor.putString("receipt_footer", receiptSettings.footer)
                            }
                            if (it.has("receipt_thankyou")) {
                                receiptSettings.thankyou = it.getString("receipt_thankyou")
                                editor.putString("receipt_thankyou", receiptSettings.thankyou)
                            }
                            editor.apply()
                        }
                    }
                }
                connection.disconnect()
            } catch (e: Exception) {
                println("Error loading receipt settings: ${e.message}")
            }
        }
    }

    /**
     * Downloads logo.png from the subdomain root and converts it to a raster for receipt headers.
     * A 404 or an undecodable image leaves whatever raster is already cached, which is null after
     * a subdomain change.
     */
    private fun loadLogoFromServer() {
        executor.submit {
            try {
                val baseUrl = getServerBaseUrl()
                val url = URL("$baseUrl/logo.png")
                println("📷 Loading logo from: $url")
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                if (connection.responseCode == 200) {
                    val bitmap = BitmapFactory.decodeStream(connection.inputStream)
                    if (bitmap != null) {
                        val (raster, width, height) = convertBitmapToRaster(bitmap)
                        cachedLogoRaster = raster
                        cachedLogoWidth = width
                        cachedLogoHeight = height
                        println("✅ Logo loaded from $url: ${cachedLogoWidth}${cachedLogoHeight}")
                    }
                } else {
                    println("Logo not found on server: $url")
                }
                connection.disconnect()
            } catch (e: Exception) {
                println("Error loading logo: ${e.message}")
            }
        }
    }

    /**
     * Same flow as loadLogoFromServer, for footer.png and the footer cache used by
     * addFooterLogoCommand.
     */
    private fun loadFooterLogoFromServer() {
        executor.submit {
            try {
                val baseUrl = getServerBaseUrl()
                val url = URL("$baseUrl/footer.png")
                println("📷 Loading footer logo from: $url")
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                if (connection.responseCode == 200) {
                    val bitmap = BitmapFactory.decodeStream(connection.inputStream)
                    if (bitmap != null) {
                        val (raster, width, height) = convertBitmapToRaster(bitmap)
                        cachedFooterLogoRaster = raster
                        cachedFooterLogoWidth = width
                        cachedFooterLogoHeight = height
                        println("✅ Footer logo loaded from $url: ${cachedFooterLogoWidth}${cachedFooterLogoHeight}")
                    }
                } else {
                    println("Footer logo not found on server: $url")
                }
                connection.disconnect()
            } catch (e: Exception) {
                println("Error loading footer logo: ${e.message}")
            }
        }
    }

    /**
     * Doubles the image size, capping the width at 384 dots while keeping the aspect ratio. A
     * 100×50 image becomes 200×100. A 300×150 image doubles to 600 wide, so scale = 384/600 =
     * 0.64, giving 384×192. Each row is packed 8 pixels per byte with the leftmost pixel in the
     * high bit and padded to whole bytes, so a width of 201 takes 26 bytes with 7 zero bits at the
     * end.
     */
    private fun convertBitmapToRaster(bitmap: Bitmap): Triple<ByteArray, Int, Int> {
        val maxWidth = 384
        val originalWidth = bitmap.width
        val originalHeight = bitmap.height
        // scale only applies when the doubled width exceeds 384; otherwise it stays 1 and the
        // height is simply doubled.
        val scale = if (originalWidth * 2 > maxWidth) maxWidth.toFloat() / (originalWidth * 2) else 1.0f
        val targetWidth = if (originalWidth * 2 > maxWidth) maxWidth else originalWidth * 2
        val targetHeight = (originalHeight * 2 * scale).toInt()
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
        val widthBytes = (targetWidth + 7) / 8
        val rasterData = ByteArray(widthBytes * targetHeight)
        for (y in 0 until targetHeight) {
            for (xByte in 0 until widthBytes) {
                var byteValue = 0
                for (bit in 0 until 8) {
                    val x = xByte * 8 + bit
                    // Stops at the real width, so the padding bits of the last byte in each row
                    // stay 0.
                    if (x >= targetWidth) break
                    val pixel = scaledBitmap.getPixel(x, y)
                    val r = (pixel shr 16) and 0xFF
                    val g = (pixel shr 8) and 0xFF
                    val b = pixel and 0xFF
                    val a = (pixel shr 24) and 0xFF
                    // Standard luma weights. A pixel becomes a set bit only if it is darker than
                    // mid-grey and more than half opaque, so transparent areas print blank
                    // whatever their colour.
                    val gray = 0.299 * r + 0.587 * g + 0.114 * b
                    if (gray < 128 && a > 128) {
                        byteValue = byteValue or (1 shl (7 - bit))
                    }
                }
                rasterData[y * widthBytes + xByte] = byteValue.toByte()
            }
        }
        // Only the scaled copy is recycled; the decoded source bitmap is left to the garbage
        // collector.
        scaledBitmap.recycle()
        return Triple(rasterData, targetWidth, targetHeight)
    }

    /**
     * Emits a fixed four-byte prefix, then the width in bytes and the height in rows, each as a
     * low-byte/high-byte pair, then the raster. For a 384×192 logo that is 48 → 0x30,0x00 and 192
     * → 0xC0,0x00. It writes nothing when no logo is cached.
     */
    private fun addLogoCommand(baos: ByteArrayOutputStream) {
        if (cachedLogoRaster == null || cachedLogoRaster!!.isEmpty()) return
        val widthBytes = (cachedLogoWidth + 7) / 8
        baos.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00))
        baos.write(byteArrayOf((widthBytes and 0xFF).toByte(), (widthBytes shr 8).toByte()))
        baos.write(byteArrayOf((cachedLogoHeight and 0xFF).toByte(), (cachedLogoHeight shr 8).toByte()))
        baos.write(cachedLogoRaster!!)
    }

    /**
     * Same layout as addLogoCommand, using the footer raster and its dimensions.
     */
    private fun addFooterLogoCommand(baos: ByteArrayOutputStream) {
        if (cachedFooterLogoRaster == null || cachedFooterLogoRaster!!.isEmpty()) return
        val widthBytes = (cachedFooterLogoWidth + 7) / 8
        baos.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00))
        baos.write(byteArrayOf((widthBytes and 0xFF).toByte(), (widthBytes shr 8).toByte()))
        baos.write(byteArrayOf((cachedFooterLogoHeight and 0xFF).toByte(), (cachedFooterLogoHeight shr 8).toByte()))
        baos.write(cachedFooterLogoRaster!!)
    }

    /**
     * Ids missing from the map, including 0 for items without category_id and every id before the
     * categories load, go to "kitchen".
     */
    private fun getPrinterTypeForCategory(categoryId: Int): String {
        return categoryPrinterCache[categoryId] ?: "kitchen"
    }

    /**
     * Must run on the UI thread because it calls evaluateJavascript; its only caller is
     * onPageFinished.
     */
    private fun injectPrintBridge() {
        // Each object is created only if missing, but its functions are reassigned on every load.
        // isCopy === true means only a real boolean makes a copy. Missing ip and port become ''
        // and 0, which the Kotlin side replaces with stored values. onPrintResponse keeps just one
        // callback, and a later call replaces it. The invoice helpers reshape order fields into
        // the receipt format: unknown payment names become 'cash'. They return the parsed
        // immediate "started" reply, not the final print outcome.
        val js = """
            (function() {
                if (!window.electron) window.electron = {};
                
                window.electron.printReceipt = function(orderData, isCopy) {
                    return AndroidPrinter.printReceipt(JSON.stringify(orderData), isCopy === true);
                };
                
                window.electron.printKitchenReceipt = function(orderData) {
                    return AndroidPrinter.printKitchenReceipt(JSON.stringify(orderData));
                };
                
                window.electron.printPrecheck = function(orderData) {
                    return AndroidPrinter.printPrecheck(JSON.stringify(orderData));
                };
                
                window.electron.printRawData = function(rawData) {
                    return AndroidPrinter.printRawData(JSON.stringify(rawData));
                };
                
                window.electron.printShiftReport = function(reportData) {
                    return AndroidPrinter.printShiftReport(JSON.stringify(reportData));
                };
                
                window.electron.checkPrinter = function(ip, port) {
                    return AndroidPrinter.checkPrinter(ip || '', port || 0);
                };
                
                window.electron.checkKitchenPrinter = function(ip, port) {
                    return AndroidPrinter.checkKitchenPrinter(ip || '', port || 0);
                };
                
                window.electron.updateSettings = function(settings) {
                    return AndroidPrinter.updateSettings(JSON.stringify(settings));
                };
                
                window.electron.getSettings = function() {
                    return AndroidPrinter.getSettings();
                };
                
                window.electron.onPrintResponse = function(callback) {
                    window._lastPrintCallback = callback;
                };
                
                window.electron.removeListeners = function() {
                    window._lastPrintCallback = null;
                };
                
                if (!window.invoicePrinter) window.invoicePrinter = {};
                
                window.invoicePrinter.printInvoiceDirect = function(orderData, options) {
                    try {
                        const printData = {
                            order_number: orderData.order_number,
                            total_amount: orderData.total,
                            discount_percent: orderData.discount_percent || orderData.discount || 0,
                            discount_amount: orderData.discount_amount || 0,
                            cashier_name: orderData.cashier || 'Кассир',
                            payment_method: orderData.payment_method === 'Наличные' ? 'cash' : 
                                          (orderData.payment_method === 'Карта' ? 'card' : 'cash'),
                            items: (orderData.items || []).map(function(item) {
                                return {
                                    product_name: item.name || item.product_name,
                                    quantity: item.quantity,
                                    unit_price: item.price || item.unit_price,
                                    discount_percent: item.discount_percent || 0,
                                    note: item.note || '',
                                    category_id: item.category_id || 0
                                };
                            })
                        };
                        
                        const result = AndroidPrinter.printReceipt(JSON.stringify(printData), false);
                        return JSON.parse(result);
                    } catch(e) {
                        return { success: false, message: e.message };
                    }
                };
                
                window.invoicePrinter.printInvoiceCopy = function(orderData) {
                    try {
                        const printData = {
                            order_number: orderData.order_number,
                            total_amount: orderData.total,
                            discount_percent: orderData.discount_percent || 0,
                            discount_amount: orderData.discount_amount || 0,
                            cashier_name: orderData.cashier || 'Кассир',
                            payment_method: orderData.payment_method === 'Наличные' ? 'cash' : 
                                          (orderData.payment_method === 'Карта' ? 'card' : 'cash'),
                            items: (orderData.items || []).map(function(item) {
                                return {
                                    product_name: item.name || item.product_name,
                                    quantity: item.quantity,
                                    unit_price: item.price || item.unit_price,
                                    discount_percent: item.discount_percent || 0,
                                    note: item.note || '',
                                    category_id: item.category_id || 0
                                };
                            })
                        };
                        const result = AndroidPrinter.printReceipt(JSON.stringify(printData), true);
                        return JSON.parse(result);
                    } catch(e) {
                        return { success: false, message: e.message };
                    }
                };
                
                window.invoicePrinter.autoPrint = function(invoiceData) {
                    return window.invoicePrinter.printInvoiceDirect(invoiceData, {});
                };
                
                window.invoicePrinter.getInvoiceData = async function(orderId) {
                    try {
                        const response = await fetch('/api/get_invoice_data.php?order_id=' + orderId);
                        const result = await response.json();
                        if (result.success && result.invoice) {
                            return result.invoice;
                        }
                        throw new Error(result.error || 'Ошибка загрузки');
                    } catch (error) {
                        throw error;
                    }
                };
                
                window.printInvoiceAfterPayment = async function(saveResult) {
                    if (!saveResult || !saveResult.order_id) return false;
                    try {
                        const invoiceData = await window.invoicePrinter.getInvoiceData(saveResult.order_id);
                        if (!invoiceData) return false;
                        if (!invoiceData.order_number && saveResult.order_number) {
                            invoiceData.order_number = saveResult.order_number;
                        }
                        const printResult = await window.invoicePrinter.printInvoiceDirect(invoiceData);
                        return printResult && printResult.success;
                    } catch (error) {
                        return false;
                    }
                };
                
                if (!window.precheckPrinter) window.precheckPrinter = {};
                
                window.precheckPrinter.printPrecheck = function(precheckData) {
                    return AndroidPrinter.printPrecheck(JSON.stringify(precheckData));
                };
                
                window.precheckPrinter.preparePrecheckData = function() {
                    if (window.currentOrder && window.currentTable) {
                        return {
                            order_number: window.currentTable.current_order_number || 'PRE-' + Date.now(),
                            cashier_name: window.currentUser?.name || 'Кассир',
                            table_number: window.currentTable.table_number,
                            table_info: 'Стол ' + window.currentTable.table_number,
                            items: window.currentOrder.map(function(item) {
                                return {
                                    product_name: item.name,
                                    quantity: item.quantity,
                                    unit_price: item.price,
                                    discount_percent: item.discount || 0,
                                    note: item.note || '',
                                    category_id: item.category_id || 0
                                };
                            }),
                            total_amount: window.calculateTotal ? window.calculateTotal() : 0
                        };
                    }
                    return null;
                };
                
                window.printSimpleReceipt = function(orderData, paymentMethod) {
                    return window.invoicePrinter.printInvoiceDirect(orderData, { method: paymentMethod });
                };
                
                window.printKitchenReceipt = function(orderData) {
                    return AndroidPrinter.printKitchenReceipt(JSON.stringify(orderData));
                };
            })();
        """.trimIndent()
        // No result callback is passed, so return values and script errors in the injected code
        // are not seen on this side.
        webView.evaluateJavascript(js, null)
    }

    /**
     * Inner class so the bridge methods can read the activity's printer map, receipt settings,
     * logo caches, executor and WebView.
     */
    inner class PrintInterface {

        /**
         * Builds and sends a customer receipt to the "main" printer on an executor thread. The
         * returned JSON only means the job was queued. A disabled printer, malformed JSON or a
         * socket error arrives later as a failed PrintResult.
         */
        @JavascriptInterface
        fun printReceipt(orderDataJson: String, isCopy: Boolean): String {
            executor.submit {
                try {
                    val printerConfig = printersConfig["main"]
                    if (printerConfig != null && printerConfig.enabled) {
                        val data = createCustomerReceipt(JSONObject(orderDataJson), isCopy)
                        sendToPrinter(printerConfig.ip, printerConfig.port, data)
                        sendResult(PrintResult(true, "Чек отправлен"))
                    } else {
                        sendResult(PrintResult(false, "Основной принтер отключен"))
                    }
                } catch (e: Exception) {
                    sendResult(PrintResult(false, "Ошибка: ${e.message}"))
                }
            }
            return """{"success":true,"message":"Печать запущена"}"""
        }

        /**
         * Splits one order across printers by routing each item through its category. For example,
         * with category 3 → bar, 7 → kitchen and 9 unknown, one ticket goes to bar with one item
         * and one goes to kitchen with two. Items routed to "none", to a disabled printer or to a
         * type outside the four keys are dropped.
         */
        @JavascriptInterface
        fun printKitchenReceipt(orderDataJson: String): String {
            executor.submit {
                try {
                    val json = JSONObject(orderDataJson)
                    val items = json.optJSONArray("items") ?: JSONArray()

                    val printerGroups = mutableMapOf<String, MutableList<JSONObject>>()

                    for (i in 0 until items.length()) {
                        val item = items.getJSONObject(i)
                        val categoryId = item.optInt("category_id", 0)
                        val printerType = getPrinterTypeForCategory(categoryId)

                        val config = printersConfig[printerType]
                        if (config != null && config.enabled && printerType != "none") {
                            if (!printerGroups.containsKey(printerType)) {
                                printerGroups[printerType] = mutableListOf()
                            }
                            printerGroups[printerType]?.add(item)
                        }
                    }

                    // An order with nothing routable still counts as success, so the page gets no
                    // error for, say, drinks-only orders routed to "none".
                    if (printerGroups.isEmpty()) {
                        sendResult(PrintResult(true, "Нет товаров для печати"))
                        return@submit
                    }

                    var anyPrinted = false
                    val errors = mutableListOf<String>()

                    // Each printer gets its own order object carrying the same order number,
                    // cashier and table, plus only its own items and its type.
                    for ((printerType, printerItems) in printerGroups) {
                        val config = printersConfig[printerType]
                        if (config != null && config.enabled) {
                            val printerData = JSONObject().apply {
                                put("order_number", json.optString("order_number", "890"))
                                put("cashier_name", json.optString("cashier_name", ""))
                                put("table_number", json.optString("table_number", ""))
                                put("printer_type", printerType)

                                val itemsArray = JSONArray()
                                for (item in printerItems) {
                                    itemsArray.put(item)
                                }
                                put("items", itemsArray)
                            }

                            // Built outside the inner try, so an exception while formatting one
                            // ticket skips the remaining printers and reports a single failure
                            // through the outer catch.
                            val data = createKitchenReceipt(printerData, printerType)

                            // Send failures are collected per printer instead of stopping the
                            // loop. The job reports success if any printer accepted data, with the
                            // failed types listed in the message.
                            try {
                                sendToPrinter(config.ip, config.port, data)
                                anyPrinted = true
                            } catch (e: Exception) {
                                errors.add("$printerType: ${e.message}")
                            }
                        }
                    }

                    if (anyPrinted) {
                        val message = if (errors.isEmpty()) "Кухонные бегунки отправлены"
                        else "Частично: ${errors.joinToString(", ")}"
                        sendResult(PrintResult(true, message))
                    } else {
                        sendResult(PrintResult(false, "Ошибка: ${errors.joinToString(", ")}"))
                    }

                } catch (e: Exception) {
                    sendResult(PrintResult(false, "Ошибка: ${e.message}"))
                }
            }
            return """{"success":true,"message":"Печать запущена"}"""
        }

        /**
         * Same flow as printReceipt, but builds a precheck and reports its own texts.
         */
        @JavascriptInterface
        fun printPrecheck(orderDataJson: String): String {
            executor.submit {
                try {
                    val printerConfig = printersConfig["main"]
                    if (printerConfig != null && printerConfig.enabled) {
                        val data = createPrecheckReceipt(JSONObject(orderDataJson))
                        sendToPrinter(printerConfig.ip, printerConfig.port, data)
                        sendResult(PrintResult(true, "Предчек отправлен"))
                    } else {
                        sendResult(PrintResult(false, "Принтер отключен"))
                    }
                } catch (e: Exception) {
                    sendResult(PrintResult(false, "Ошибка: ${e.message}"))
                }
            }
            return """{"success":true,"message":"Печать запущена"}"""
        }

        /**
         * Accepts three shapes, checked in this order. "data" as base64 when isBase64 is true;
         * "data" as an array of ints, each cut to its low byte (27 → 0x1B, 300 → 0x2C); or "text"
         * sent as UTF-8 rather than through stringToCp866. A string "data" without isBase64 makes
         * getJSONArray throw and reports failure. Empty or absent data fails before any printer is
         * touched.
         */
        @JavascriptInterface
        fun printRawData(rawDataJson: String): String {
            executor.submit {
                try {
                    val json = JSONObject(rawDataJson)
                    val data = when {
                        json.has("isBase64") && json.getBoolean("isBase64") && json.has("data") -> {
                            val base64 = json.getString("data")
                            Base64.decode(base64, Base64.DEFAULT)
                        }
                        json.has("data") -> {
                            val array = json.getJSONArray("data")
                            ByteArray(array.length()) { i -> array.getInt(i).toByte() }
                        }
                        json.has("text") -> {
                            json.getString("text").toByteArray(Charsets.UTF_8)
                        }
                        else -> null
                    }
                    if (data == null || data.isEmpty()) {
                        throw Exception("Нет данных для печати")
                    }
                    val printerConfig = printersConfig["main"]
                    if (printerConfig == null || !printerConfig.enabled) {
                        throw Exception("Принтер отключен")
                    }
                    sendToPrinter(printerConfig.ip, printerConfig.port, data)
                    sendResult(PrintResult(true, "Отчет отправлен"))
                } catch (e: Exception) {
                    sendResult(PrintResult(false, "Ошибка: ${e.message}"))
                }
            }
            return """{"success":true,"message":"Печать запущена"}"""
        }

        @JavascriptInterface
        fun printShiftReport(reportDataJson: String): String = printRawData(reportDataJson)

        /**
         * An empty ip or a port of 0 or less falls back to the stored "main" printer, which is
         * what the bridge's defaults of '' and 0 trigger.
         */
        @JavascriptInterface
        fun checkPrinter(ip: String, port: Int): String {
            val finalIp = if (ip.isNotEmpty()) ip else printersConfig["main"]?.ip ?: ""
            val finalPort = if (port > 0) port else printersConfig["main"]?.port ?: 9100
            return checkPrinterConnection(finalIp, finalPort, "")
        }

        /**
         * Same fallback as checkPrinter, but using the stored "kitchen" printer.
         */
        @JavascriptInterface
        fun checkKitchenPrinter(ip: String, port: Int): String {
            val finalIp = if (ip.isNotEmpty()) ip else printersConfig["kitchen"]?.ip ?: ""
            val finalPort = if (port > 0) port else printersConfig["kitchen"]?.port ?: 9100
            return checkPrinterConnection(finalIp, finalPort, "Кухонный принтер")
        }

        /**
         * Only opens and closes a TCP connection with a 2000 ms timeout and sends no data. A
         * timeout gets its own message; any other failure includes the exception text.
         */
        private fun checkPrinterConnection(ip: String, port: Int, name: String): String {
            executor.submit {
                try {
                    val socket = Socket()
                    socket.connect(InetSocketAddress(ip, port), 2000)
                    socket.close()
                    sendResult(PrintResult(true, "$name доступен"))
                } catch (e: SocketTimeoutException) {
                    sendResult(PrintResult(false, "Таймаут подключения"))
                } catch (e: Exception) {
                    sendResult(PrintResult(false, "$name не отвечает: ${e.message}"))
                }
            }
            return """{"success":true,"message":"Проверка запущена"}"""
        }

        /**
         * Runs synchronously on the bridge thread and returns its result directly, without
         * sendResult. Invalid JSON returns success false with the exception message quoted as a
         * JSON string.
         */
        @JavascriptInterface
        fun updateSettings(settingsJson: String): String {
            return try {
                val json = JSONObject(settingsJson)
                updatePrinterSettings(json)
                """{"success":true,"message":"Настройки сохранены"}"""
            } catch (e: Exception) {
                """{"success":false,"message":${JSONObject.quote(e.message)}}"""
            }
        }

        @JavascriptInterface
        fun getSettings(): String = getPrinterSettingsJson()

        /**
         * Accepts the same key names that getSettings produces, so the page can read, edit and
         * send back one object. Only keys present change. An unreadable port throws after earlier
         * fields were changed in memory, and apply is then skipped.
         */
        private fun updatePrinterSettings(settings: JSONObject) {
            val editor = prefs.edit()
            printersConfig.forEach { (type, config) ->
                if (settings.has("${type}_printer_ip")) {
                    config.ip = settings.getString("${type}_printer_ip")
                    editor.putString("${type}_printer_ip", config.ip)
                }
                if (settings.has("${type}_printer_port")) {
                    config.port = settings.getInt("${type}_printer_port")
                    editor.putInt("${type}_printer_port", config.port)
                }
                if (settings.has("${type}_printer_enabled")) {
                    // As in the server loader, only the text "true", or a boolean coerced to it,
                    // enables a printer.
                    config.enabled = settings.getString("${type}_printer_enabled") == "true"
                    editor.putBoolean("${type}_printer_enabled", config.enabled)
                }
            }
            if (settings.has("receipt_restaurant_name")) {
                receiptSettings.restaurantName = settings.getString("receipt_restaurant_name")
                editor.putString("receipt_restaurant_name", receiptSettings.restaurantName)
            }
            if (settings.has("receipt_address")) {
                receiptSettings.address = settings.getString("receipt_address")
                editor.putString("receipt_address", receiptSettings.address)
            }
            if (settings.has("receipt_unp")) {
                receiptSettings.unp = settings.getString("receipt_unp")
                editor.putString("receipt_unp", receiptSettings.unp)
            }
            if (settings.has("receipt_footer")) {
                receiptSettings.footer = settings.getString("receipt_footer")
                editor.putString("receipt_footer", receiptSettings.footer)
            }
            if (settings.has("receipt_thankyou")) {
                receiptSettings.thankyou = settings.getString("receipt_thankyou")
                editor.putString("receipt_thankyou", receiptSettings.thankyou)
            }
            editor.apply()
        }

        /**
         * Writes enabled as the strings "true" or "false" so that the same object passes back
         * through updatePrinterSettings unchanged.
         */
        private fun getPrinterSettingsJson(): String {
            val json = JSONObject().apply {
                put("success", true)
                val settings = JSONObject()
                printersConfig.forEach { (type, config) ->
                    settings.put("${type}_printer_ip", config.ip)
                    settings.put("${type}_printer_port", config.port)
                    settings.put("${type}_printer_enabled", if (config.enabled) "true" else "false")
                }
                settings.put("receipt_restaurant_name", receiptSettings.restaurantName)
                settings.put("receipt_address", receiptSettings.address)
                settings.put("receipt_unp", receiptSettings.unp)
                settings.put("receipt_footer", receiptSettings.footer)
                settings.put("receipt_thankyou", receiptSettings.thankyou)
                put("settings", settings)
            }
            return json.toString()
        }

        /**
         * Posts to the main thread because both evaluateJavascript and Toast need it. The
         * registered callback runs before the 'print-response' event fires, and an error inside
         * the callback is logged without stopping the toast. Failures stay on screen longer than
         * successes.
         */
        private fun sendResult(result: PrintResult) {
            mainHandler.post {
                val js = """
                    (function() {
                        try {
                            var eventData = ${result.toJson()};
                            if (window._lastPrintCallback && typeof window._lastPrintCallback === 'function') {
                                window._lastPrintCallback(eventData);
                            }
                            window.dispatchEvent(new CustomEvent('print-response', { 
                                detail: eventData 
                            }));
                        } catch(e) {
                            console.error('Error in print callback:', e);
                        }
                    })();
                """.trimIndent()
                webView.evaluateJavascript(js, null)
                if (result.success) {
                    Toast.makeText(this@MainActivity, result.message, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@MainActivity, result.message, Toast.LENGTH_LONG).show()
                }
            }
        }

        /**
         * Connects with a 5000 ms timeout, writes the whole buffer, flushes and then keeps the
         * connection open for 500 ms before closing. Connect and write exceptions propagate to the
         * caller, while the finally block always attempts to close the socket and ignores errors
         * from close.
         */
        private fun sendToPrinter(ip: String, port: Int, data: ByteArray) {
            var socket: Socket? = null
            try {
                socket = Socket()
                socket.connect(InetSocketAddress(ip, port), 5000)
                socket.soTimeout = 5000
                val outputStream: OutputStream = socket.getOutputStream()
                outputStream.write(data)
                outputStream.flush()
                Thread.sleep(500)
            } finally {
                try { socket?.close() } catch (e: Exception) {}
            }
        }

        /**
         * Greedy word wrap to maxLength characters. A word longer than the limit is cut into
         * full-width chunks, and its last piece starts the next line. With a limit of 10,
         * "Abcdefghijklmn x" becomes "Abcdefghij" and "klmn x". An empty name returns one empty
         * line; a name within the limit is returned whole.
         */
        private fun splitProductName(name: String, maxLength: Int): List<String> {
            if (name.isEmpty()) return listOf("")
            if (name.length <= maxLength) return listOf(name)

            val words = name.split(" ")
            val lines = mutableListOf<String>()
            var currentLine = ""

            for (word in words) {
                if (word.length > maxLength) {
                    if (currentLine.isNotEmpty()) {
                        lines.add(currentLine)
                        currentLine = ""
                    }
                    var remaining = word
                    while (remaining.length > maxLength) {
                        lines.add(remaining.substring(0, maxLength))
                        remaining = remaining.substring(maxLength)
                    }
                    if (remaining.isNotEmpty()) {
                        currentLine = remaining
                    }
                } else if ((currentLine + " " + word).length <= maxLength) {
                    currentLine = if (currentLine.isEmpty()) word else "$currentLine $word"
                } else {
                    if (currentLine.isNotEmpty()) {
                        lines.add(currentLine)
                    }
                    currentLine = word
                }
            }

            if (currentLine.isNotEmpty()) {
                lines.add(currentLine)
            }

            return lines
        }

        /**
         * Formats the absolute value to two decimals, prefixed with "-" when showMinus is true,
         * then pads with spaces so label plus value fills the width. Example: width 48 with -12.50
         * leaves 42 columns; a 7-character label gets 35 spaces. A label longer than 41 is cut to
         * 40 characters. At least one space always separates label and value.
         */
        private fun formatRightAlign(label: String, value: Double, width: Int, showMinus: Boolean = true): String {
            val sign = if (showMinus) "-" else ""
            val valueStr = String.format("%.2f", Math.abs(value))
            val fullValue = "$sign$valueStr"
            val spaceCount = width - fullValue.length

            val cleanLabel = if (label.length > spaceCount - 1) {
                label.substring(0, Math.max(0, spaceCount - 2))
            } else {
                label
            }

            val spaces = " ".repeat(Math.max(1, spaceCount - cleanLabel.length))
            return cleanLabel + spaces + fullValue
        }

        /**
         * Any exception from the external charset path, including a missing class or an
         * unsupported encoding, switches to the built-in table.
         */
        private fun stringToCp866(str: String): ByteArray {
            return try {
                str.toByteArray(com.example.gposby.Charsets.CP_866)
            } catch (e: Exception) {
                fallbackToCp866(str)
            }
        }

        /**
         * Printable ASCII from 32 to 126 passes through unchanged, and characters listed in the
         * table get its byte. Everything else becomes 0x20, including control characters such as
         * '\n', since they also fall into the first branch and are not in the table.
         */
        private fun fallbackToCp866(str: String): ByteArray {
            val cp866Map = mapOf(
                'А' to 0x80, 'Б' to 0x81, 'В' to 0x82, 'Г' to 0x83, 'Д' to 0x84,
                'Е' to 0x85, 'Ж' to 0x86, 'З' to 0x87, 'И' to 0x88, 'Й' to 0x89,
                'К' to 0x8A, 'Л' to 0x8B, 'М' to 0x8C, 'Н' to 0x8D, 'О' to 0x8E,
                'П' to 0x8F, 'Р' to 0x90, 'С' to 0x91, 'Т' to 0x92, 'У' to 0x93,
                'Ф' to 0x94, 'Х' to 0x95, 'Ц' to 0x96, 'Ч' to 0x97, 'Ш' to 0x98,
                'Щ' to 0x99, 'Ъ' to 0x9A, 'Ы' to 0x9B, 'Ь' to 0x9C, 'Э' to 0x9D,
                'Ю' to 0x9E, 'Я' to 0x9F,
                'а' to 0xA0, 'б' to 0xA1, 'в' to 0xA2, 'г' to 0xA3, 'д' to 0xA4,
                'е' to 0xA5, 'ж' to 0xA6, 'з' to 0xA7, 'и' to 0xA8, 'й' to 0xA9,
                'к' to 0xAA, 'л' to 0xAB, 'м' to 0xAC, 'н' to 0xAD, 'о' to 0xAE,
                'п' to 0xAF, 'р' to 0xB0, 'с' to 0xB1, 'т' to 0xB2, 'у' to 0xB3,
                'ф' to 0xB4, 'х' to 0xB5, 'ц' to 0xB6, 'ч' to 0xB7, 'ш' to 0xB8,
                'щ' to 0xB9, 'ъ' to 0xBA, 'ы' to 0xBB, 'ь' to 0xBC, 'э' to 0xBD,
                'ю' to 0xBE, 'я' to 0xBF,
                'Ё' to 0xF0, 'ё' to 0xF1
            )
            val baos = ByteArrayOutputStream()
            for (ch in str) {
                val code = ch.code
                val byte = when {
                    code < 32 || code >= 127 -> {
                        cp866Map[ch] ?: 0x20
                    }
                    else -> code
                }
                baos.write(byte)
            }
            return baos.toByteArray()
        }

        /**
         * Builds a 48-column customer receipt in a fixed order: opening commands, header logo,
         * venue texts, optional copy marker, order number and time, cashier, the item table,
         * discount breakdown, total, payment method, closing texts, footer logo and the closing
         * commands.
         */
        private fun createCustomerReceipt(orderData: JSONObject, isCopy: Boolean): ByteArray {
            val baos = ByteArrayOutputStream()

            // These two commands open every receipt here, kitchen tickets and prechecks included,
            // before any text is encoded.
            baos.write(byteArrayOf(0x1B, 0x40))
            baos.write(byteArrayOf(0x1B, 0x74, 0x11))

            addLogoCommand(baos)
            baos.write(stringToCp866("\n"))

            baos.write(stringToCp866(receiptSettings.restaurantName + "\n"))

            baos.write(stringToCp866(receiptSettings.address + "\n"))
            baos.write(stringToCp866(receiptSettings.unp + "\n"))
            baos.write(stringToCp866("\n"))
            baos.write(stringToCp866("-".repeat(48)))
            baos.write(stringToCp866("\n"))

            // The copy marker and its separator are the only difference between an original and a
            // copy.
            if (isCopy) {
                baos.write(stringToCp866("КОПИЯ СЧЕТА\n"))
                baos.write(stringToCp866("-".repeat(48)))
                baos.write(stringToCp866("\n"))
            }

            val orderNumber = orderData.optString("order_number", "890")
            val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
            val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
            val currentDate = Date()
            val dateStr = dateFormat.format(currentDate)
            val timeStr = timeFormat.format(currentDate)

            // Pads between the left and right parts to reach 48 columns. The date and time part is
            // always 16 characters, so a 17-character left part gets 15 spaces. A longer left part
            // gets no spaces and the line runs past 48.
            val leftPart = "Номер заказа: $orderNumber"
            val rightPart = "$dateStr $timeStr"
            val spaceBetween = 48 - leftPart.length - rightPart.length
            val line = leftPart + " ".repeat(Math.max(0, spaceBetween)) + rightPart
            baos.write(stringToCp866(line + "\n"))

            val cashierName = orderData.optString("cashier_name", "")
            baos.write(stringToCp866(cashierName + "\n"))
            baos.write(stringToCp866("-".repeat(48)))
            baos.write(stringToCp866("\n"))

            baos.write(stringToCp866("Наименование              Кол-во    Цена   Сумма\n"))
            baos.write(stringToCp866("-".repeat(48)))
            baos.write(stringToCp866("\n"))

            var subtotal = 0.0
            var totalDiscountFromItems = 0.0
            val items = orderData.optJSONArray("items")

            // Reads unit_price, falling back to price, and product_name, falling back to name.
            // Example: price 4.50, quantity 2, 10% gives a line total of 9.00, a discount of 0.90
            // and a final 8.10. The columns are 22 + 10 + 8 + 8 = 48, and any value wider than its
            // field pushes the line past 48.
            if (items != null) {
                for (i in 0 until items.length()) {
                    val item = items.getJSONObject(i)
                    val quantity = item.optDouble("quantity", 1.0)
                    val price = item.optDouble("unit_price", item.optDouble("price", 0.0))
                    val discount = item.optDouble("discount_percent", 0.0)

                    val itemTotal = price * quantity
                    val itemDiscount = itemTotal * (discount / 100.0)
                    val itemFinal = itemTotal - itemDiscount

                    subtotal += itemTotal
                    totalDiscountFromItems += itemDiscount

                    val name = item.optString("product_name", item.optString("name", ""))
                    val nameLines = splitProductName(name, 22)

                    val qtyStr = String.format("%10.2f", quantity)
                    val priceStr = String.format("%8.2f", price)
                    val totalStr = String.format("%8.2f", itemFinal)

                    val firstLine = nameLines.getOrElse(0) { "" }
                    val nameDisplay = if (firstLine.length > 22) firstLine.substring(0, 22) else firstLine
                    val nameColumn = nameDisplay.padEnd(22, ' ')

                    val mainLine = nameColumn + qtyStr + priceStr + totalStr
                    baos.write(stringToCp866(mainLine + "\n"))

                    // Extra name lines are padded to the full 48 columns with blank number
                    // columns.
                    for (idx in 1 until nameLines.size) {
                        val contLine = nameLines[idx]
                        val contDisplay = if (contLine.length > 22) contLine.substring(0, 22) else contLine
                        val contNameColumn = contDisplay.padEnd(22, ' ')
                        baos.write(stringToCp866(contNameColumn + " ".padEnd(26, ' ') + "\n"))
                    }

                    if (discount > 0) {
                        // The closing parenthesis goes into the formatted amount, and the percent
                        // is printed as a Double, so 10% shows as "10.0%" and the line reads
                        // "скидка -10.0% (0.90)", right-aligned.
                        val discountAmount = String.format("%.2f)", itemDiscount)
                        val discountText = "  скидка -${discount}% ($discountAmount"
                        baos.write(stringToCp866(discountText.padStart(48, ' ') + "\n"))
                    }
                }
            }

            baos.write(stringToCp866("-".repeat(48)))
            baos.write(stringToCp866("\n"))

            // An order discount applies after item discounts, and a percent takes priority over a
            // fixed amount. Example: subtotal 100 with 10 of item discounts leaves 90; 5% then
            // removes 4.50, for a final 85.50 and a total discount of 14.50.
            val afterItemDiscounts = subtotal - totalDiscountFromItems
            val discountPercent = orderData.optDouble("discount_percent", 0.0)
            val discountAmount = orderData.optDouble("discount_amount", 0.0)
            var totalDiscount = totalDiscountFromItems
            var finalTotal = afterItemDiscounts

            if (discountPercent > 0) {
                val additionalDiscount = afterItemDiscounts * (discountPercent / 100.0)
                totalDiscount = totalDiscountFromItems + additionalDiscount
                finalTotal = afterItemDiscounts - additionalDiscount
            } else if (discountAmount > 0) {
                totalDiscount = totalDiscountFromItems + discountAmount
                finalTotal = afterItemDiscounts - discountAmount
            }

            // A positive total_amount that differs by more than 0.01 replaces the computed total,
            // and the total discount becomes subtotal minus it. With subtotal 100 and total_amount
            // 80 the discount shows as 20. If total_amount exceeds the subtotal, the discount
            // turns negative and the discount block below is skipped.
            val finalTotalFromOrder = orderData.optDouble("total_amount", 0.0)
            if (finalTotalFromOrder > 0 && Math.abs(finalTotal - finalTotalFromOrder) > 0.01) {
                totalDiscount = subtotal - finalTotalFromOrder
                finalTotal = finalTotalFromOrder
            }

            // The whole breakdown prints only when there is a positive total discount, so an
            // undiscounted receipt goes straight from the item table to the total.
            if (totalDiscount > 0) {
                val subtotalLine = formatRightAlign("Сумма без скидок:", subtotal, 48, false)
                baos.write(stringToCp866(subtotalLine + "\n"))

                if (totalDiscountFromItems > 0) {
                    val discountLine = formatRightAlign("Скидка на позиции:", totalDiscountFromItems, 48, true)
                    baos.write(stringToCp866(discountLine + "\n"))
                }
                if (discountPercent > 0) {
                    val clientDiscountLine = formatRightAlign(
                        "Скидка клиента ${discountPercent.toInt()}%:",
                        afterItemDiscounts * discountPercent / 100.0,
                        48,
                        true
                    )
                    baos.write(stringToCp866(clientDiscountLine + "\n"))
                } else if (discountAmount > 0) {
                    val clientDiscountLine = formatRightAlign("Скидка клиента:", discountAmount, 48, true)
                    baos.write(stringToCp866(clientDiscountLine + "\n"))
                }

                val totalDiscountLine = formatRightAlign("ИТОГО СКИДКА:", totalDiscount, 48, true)
                baos.write(stringToCp866(totalDiscountLine + "\n"))
                baos.write(stringToCp866("-".repeat(48)))
                baos.write(stringToCp866("\n"))
            }

            // Right-aligns the total to column 19: "85.50" has 5 characters and gets 14 leading
            // spaces. Values of 19 characters or more get none.
            val totalValue = String.format("%.2f", finalTotal)
            val totalIndent = 19 - totalValue.length
            val totalSpaces = " ".repeat(Math.max(0, totalIndent))
            val totalLine = totalSpaces + totalValue
            baos.write(stringToCp866(totalLine + "\n"))

            baos.write(stringToCp866("=".repeat(48)))
            baos.write(stringToCp866("\n"))

            val paymentMethod = orderData.optString("payment_method", "cash")
            // cash, card and combined give an empty label, bank_transfer gets fixed text and any
            // other value is printed as sent.
            val paymentLabel = when (paymentMethod) {
                "cash" -> ""
                "card" -> ""
                "bank_transfer" -> "Банковский перевод"
                "combined" -> ""
                else -> paymentMethod
            }

            val paymentRow = "Способ оплаты"
            // Pads so the label ends at column 46: 13 characters of row text plus 33 minus the
            // label length. An empty label leaves 33 trailing spaces.
            val paymentIndent = 33 - paymentLabel.length
            val paymentSpaces = " ".repeat(Math.max(0, paymentIndent))
            val paymentLine = paymentRow + paymentSpaces + paymentLabel
            baos.write(stringToCp866(paymentLine + "\n"))

            baos.write(stringToCp866("-".repeat(48)))
            baos.write(stringToCp866("\n"))

            baos.write(stringToCp866("\n"))

            baos.write(stringToCp866(receiptSettings.thankyou + "\n"))
            baos.write(stringToCp866(receiptSettings.footer + "\n"))

            // The footer logo follows the closing texts and is then followed by two blank lines
            // and the two closing commands.
            addFooterLogoCommand(baos)
            baos.write(stringToCp866("\n\n"))
            baos.write(byteArrayOf(0x1B, 0x64, 0x04))
            baos.write(byteArrayOf(0x1D, 0x56, 0x00))

            return baos.toByteArray()
        }

        /**
         * Builds a kitchen or bar ticket with no prices or logo. kitchen and bar share one
         * heading, and any other type prints its name in upper case, so "additional" gives
         * "ADDITIONAL". optInt cuts fractional quantities, so 1.5 counts as 1 on the ticket and in
         * the final total.
         */
        private fun createKitchenReceipt(orderData: JSONObject, printerType: String): ByteArray {
            val baos = ByteArrayOutputStream()

            val printerName = when (printerType) {
                "kitchen" -> "НОВЫЙ ЗАКАЗ"
                "bar" -> "НОВЫЙ ЗАКАЗ"
                else -> printerType.uppercase()
            }

            baos.write(byteArrayOf(0x1B, 0x40))
            baos.write(byteArrayOf(0x1B, 0x74, 0x11))

            val orderNumber = orderData.optString("order_number", "890")
            val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
            val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
            val currentDate = Date()
            val dateStr = dateFormat.format(currentDate)
            val timeStr = timeFormat.format(currentDate)

            baos.write(stringToCp866("${orderNumber}\n"))

            baos.write(stringToCp866("${dateStr} ${timeStr}\n"))

            // getString coerces a numeric table_number to text, so 5 prints as "5". A missing or
            // JSON-null value prints no table line.
            val tableNumber = if (orderData.has("table_number") && !orderData.isNull("table_number")) {
                orderData.getString("table_number")
            } else ""

            if (tableNumber.isNotEmpty()) {
                baos.write(stringToCp866("${tableNumber}\n"))
            }

            baos.write(stringToCp866("=== $printerName ===\n"))

            var totalQuantity = 0
            val items = orderData.optJSONArray("items")

            if (items != null) {
                for (i in 0 until items.length()) {
                    val item = items.getJSONObject(i)
                    val quantity = item.optInt("quantity", 1)

                    val productName = item.optString("product_name", "")

                    // Names up to 20 characters print with the quantity appended on one line.
                    // Longer names are wrapped at 18; the quantity is appended to the second line,
                    // and any third or later line is not printed.
                    if (productName.length <= 20) {
                        val nameWithQty = "$productName$quantity"
                        baos.write(stringToCp866("${nameWithQty}\n"))
                    } else {
                        val lines = splitProductName(productName, 18)
                        baos.write(stringToCp866("${lines[0]}\n"))
                        if (lines.size > 1) {
                            val secondLine = lines[1] + quantity
                            baos.write(stringToCp866("${secondLine}\n"))
                        } else {
                            baos.write(stringToCp866("$quantity\n"))
                        }
                    }

                    totalQuantity += quantity
                    // Notes print indented by two spaces below their item; null or empty notes are
                    // skipped.
                    if (item.has("note") && !item.isNull("note")) {
                        val note = item.getString("note")
                        if (note.isNotEmpty()) {
                            baos.write(stringToCp866("  ${note}\n"))
                        }
                    }
                }
            }

            // Ends with the sum of all item quantities, then a single closing command; unlike the
            // customer receipt, no feed command precedes it.
            baos.write(stringToCp866("${totalQuantity}"))
            baos.write(stringToCp866("\n"))
            baos.write(byteArrayOf(0x1D, 0x56, 0x42, 0x04))

            return baos.toByteArray()
        }

        /**
         * Follows the customer receipt layout with fewer parts. It reads only unit_price and
         * product_name, with no fallback keys, prints no separators or order-level discount lines,
         * and shows the precheck title both above the table and below the total. A missing
         * order_number becomes the last 8 digits of the current time in milliseconds.
         */
        private fun createPrecheckReceipt(orderData: JSONObject): ByteArray {
            val baos = ByteArrayOutputStream()

            baos.write(byteArrayOf(0x1B, 0x40))
            baos.write(byteArrayOf(0x1B, 0x74, 0x11))

            addLogoCommand(baos)
            baos.write(stringToCp866("\n"))

            baos.write(stringToCp866(receiptSettings.restaurantName + "\n"))

            baos.write(stringToCp866(receiptSettings.address + "\n"))
            baos.write(stringToCp866(receiptSettings.unp + "\n\n"))
            baos.write(stringToCp866("ПРЕДЧЕК\n"))

            val orderNumber = orderData.optString("order_number",
                System.currentTimeMillis().toString().takeLast(8))
            val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
            val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
            val currentDate = Date()
            val dateStr = dateFormat.format(currentDate)
            val timeStr = timeFormat.format(currentDate)

            val leftPart = "Номер заказа: $orderNumber"
            val rightPart = "$dateStr $timeStr"
            val spaceBetween = 48 - leftPart.length - rightPart.length
            val line = leftPart + " ".repeat(Math.max(0, spaceBetween)) + rightPart
            baos.write(stringToCp866(line + "\n"))

            val cashierName = orderData.optString("cashier_name", "")
            baos.write(stringToCp866("Кассир: $cashierName\n"))

            if (orderData.has("table_number") && !orderData.isNull("table_number")) {
                val tableNumber = orderData.getString("table_number")
                baos.write(stringToCp866("${tableNumber}\n"))
            }

            baos.write(stringToCp866("Наименование              Кол-во    Цена   Сумма\n"))

            var subtotal = 0.0
            var totalDiscount = 0.0
            val items = orderData.optJSONArray("items")

            if (items != null) {
                for (i in 0 until items.length()) {
                    val item = items.getJSONObject(i)
                    val quantity = item.optDouble("quantity", 1.0)
                    val price = item.optDouble("unit_price", 0.0)
                    val discount = item.optDouble("discount_percent", 0.0)

                    val itemTotal = price * quantity
                    val itemDiscount = itemTotal * (discount / 100.0)
                    val itemFinal = itemTotal - itemDiscount

                    subtotal += itemTotal
                    totalDiscount += itemDiscount

                    val name = item.optString("product_name", "")
                    val nameLines = splitProductName(name, 22)

                    val qtyStr = String.format("%10.2f", quantity)
                    val priceStr = String.format("%8.2f", price)
                    val totalStr = String.format("%8.2f", itemFinal)

                    // Indexes directly, relying on splitProductName returning at least one line
                    // for the name.
                    val firstLine = nameLines[0]
                    val nameDisplay = if (firstLine.length > 22) firstLine.substring(0, 22) else firstLine
                    val nameColumn = nameDisplay.padEnd(22, ' ')

                    val fullLine = nameColumn + qtyStr + priceStr + totalStr
                    baos.write(stringToCp866(fullLine + "\n"))

                    for (idx in 1 until nameLines.size) {
                        val contLine = nameLines[idx]
                        val contDisplay = if (contLine.length > 22) contLine.substring(0, 22) else contLine
                        val contNameColumn = contDisplay.padEnd(22, ' ')
                        baos.write(stringToCp866(contNameColumn + " ".padEnd(26, ' ') + "\n"))
                    }

                    if (discount > 0) {
                        val discountAmount = String.format("%.2f)", itemDiscount)
                        val discountText = "  скидка -${discount}% ($discountAmount"
                        baos.write(stringToCp866(discountText.padStart(48, ' ') + "\n"))
                    }

                    if (item.has("note") && !item.isNull("note")) {
                        val note = item.getString("note")
                        if (note.isNotEmpty()) {
                            // Notes are padded to the full 48 columns rather than indented as on
                            // kitchen tickets.
                            baos.write(stringToCp866(note.padEnd(48, ' ')))
                            baos.write(stringToCp866("\n"))
                        }
                    }
                }
            }

            // Uses total_amount when present and numeric; otherwise optDouble falls back to the
            // subtotal minus item discounts, computed here without any order-level discount.
            val finalTotal = orderData.optDouble("total_amount", subtotal - totalDiscount)

            val totalValue = String.format("%.2f", finalTotal)
            val totalIndent = 19 - totalValue.length
            val totalSpaces = " ".repeat(Math.max(0, totalIndent))
            val totalLine = totalSpaces + totalValue
            baos.write(stringToCp866(totalLine + "\n"))

            baos.write(stringToCp866("ПРЕДЧЕК\n"))

            baos.write(stringToCp866("\n"))
            baos.write(stringToCp866(receiptSettings.thankyou + "\n"))
            baos.write(stringToCp866(receiptSettings.footer + "\n"))
            addFooterLogoCommand(baos)
            baos.write(stringToCp866("\n\n"))
            baos.write(byteArrayOf(0x1B, 0x64, 0x04))
            baos.write(byteArrayOf(0x1D, 0x56, 0x00))

            return baos.toByteArray()
        }
    }

    /**
     * Returning to the activity can bring the bars back, so they are hidden again.
     */
    override fun onResume() {
        super.onResume()
        hideSystemBars()
    }

    /**
     * Focus returns after dialogs and system panels close, at which point the bars may be showing
     * again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemBars()
        }
    }

    /**
     * shutdown stops new submissions but lets running downloads and print jobs finish; they may
     * still post results to the main handler afterwards.
     */
    override fun onDestroy() {
        super.onDestroy()
        executor.shutdown()
    }
}
