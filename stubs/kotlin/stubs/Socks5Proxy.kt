/*
 * Stand-in, not part of the app: a small SOCKS5 proxy (RFC 1928, with the RFC 1929 user/password
 * method) that sends every CONNECT, whatever host it names, to the stand-in server's HTTPS port.
 * The JVM's socksProxyHost/socksProxyPort point every client of the app at it, and the app's own
 * "custom" SOCKS5 setting can point at it too. Given a login, it takes the user/password method
 * only and refuses any other pair.
 */
package stubs

import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class Socks5Proxy(private val login: Pair<String, String>? = null, private val target: () -> InetSocketAddress) : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort

    /** Host names asked for through CONNECT, in order. */
    val connects = CopyOnWriteArrayList<String>()

    init {
        thread(isDaemon = true, name = "stand-in socks") {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { serve(client) }; client.close() }
            }
        }
    }

    private fun serve(client: Socket) {
        val input = DataInputStream(client.getInputStream())
        val output = client.getOutputStream()
        require(input.readUnsignedByte() == 5)
        val methods = ByteArray(input.readUnsignedByte()).also { input.readFully(it) }
        if (methods.contains(2)) {
            output.write(byteArrayOf(5, 2))
            // The version byte of the login sub-negotiation is read but not checked, though RFC
            // 1929 fixes it at 1.
            input.readUnsignedByte()
            val pair = List(2) { String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) }) }
            if (login != null && pair != login.toList()) {
                output.write(byteArrayOf(1, 1))
                return
            }
            output.write(byteArrayOf(1, 0))
        } else if (login != null) {
            output.write(byteArrayOf(5, 0xff.toByte()))
            return
        } else {
            output.write(byteArrayOf(5, 0))
        }
        // The version and reserved bytes are skipped here without the checks for 5 and 0.
        input.readUnsignedByte()
        val command = input.readUnsignedByte()
        input.readUnsignedByte()
        val host = when (input.readUnsignedByte()) {
            1 -> ByteArray(4).also { input.readFully(it) }.joinToString(".") { (it.toInt() and 0xff).toString() }
            3 -> String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
            else -> ByteArray(16).also { input.readFully(it) }.toString()
        }
        input.readUnsignedShort()
        if (command != 1) {
            output.write(byteArrayOf(5, 7, 0, 1, 0, 0, 0, 0, 0, 0))
            return
        }
        connects += host
        val upstream = Socket(Proxy.NO_PROXY)
        upstream.connect(target())
        output.write(byteArrayOf(5, 0, 0, 1, 127, 0, 0, 1, 0, 0))
        output.flush()
        val back = thread(isDaemon = true) { pipe(upstream.getInputStream(), output); runCatching { client.shutdownOutput() } }
        pipe(input, upstream.getOutputStream())
        runCatching { upstream.shutdownOutput() }
        back.join()
        upstream.close()
    }

    private fun pipe(from: InputStream, to: OutputStream) {
        runCatching { from.copyTo(to, 8192) }
        runCatching { to.flush() }
    }

    override fun close() = server.close()
}
