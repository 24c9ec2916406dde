// Stand-in for the shop's server at https://tillhost.example and its subdomains: serves the four paths the app calls from files in a data folder.
package gpos.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class TillServer(private val dataDir: File = File("stubs/data")) {
    private val files = mapOf(
        "/api/printer_config.php" to "printer_config.json",
        "/api/categories.php" to "categories.json",
        "/logo.png" to "logo.png",
        "/footer.png" to "footer.png"
    )
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    fun start(): TillServer {
        val keyStore = KeyStore.getInstance("PKCS12")
        File("stubs/data/tillhost.p12").inputStream().use { keyStore.load(it, "changeit".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, "changeit".toCharArray())
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { exchange ->
            val file = files[exchange.requestURI.path]?.let { File(dataDir, it) }
            if (file == null || !file.isFile) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                val body = file.readBytes()
                exchange.responseHeaders.add("Content-Type", if (file.name.endsWith(".png")) "image/png" else "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)
}
