// Stand-in for a network ESC/POS printer: listens on 127.0.0.1 and keeps the bytes of each connection as one job.
package gpos.stubs

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class NetPrinter(port: Int = 0) {
    private val socket = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = socket.localPort
    val jobs = CopyOnWriteArrayList<ByteArray>()

    init {
        thread(isDaemon = true) {
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { client.use { it.getInputStream().readBytes().takeIf { b -> b.isNotEmpty() }?.let(jobs::add) } }
            }
        }
    }

    // Waits up to five seconds for at least n jobs; true when they came.
    fun awaitJobs(n: Int): Boolean {
        val end = System.currentTimeMillis() + 5000
        while (jobs.size < n && System.currentTimeMillis() < end) Thread.sleep(20)
        return jobs.size >= n
    }

    fun close() = socket.close()
}
