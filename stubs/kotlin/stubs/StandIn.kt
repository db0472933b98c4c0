/*
 * Stand-in, not part of the app: starts the stand-in server and its SOCKS5 proxy and sets the
 * JVM-wide settings that lead every client of the app to them (socksProxyHost/socksProxyPort and a
 * trust store with the stand-in's own certificate, made at start). The tiny HLS stream the videos
 * play is made at start by Debian's ffmpeg. The README says how to run it by hand.
 */
package stubs

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object StandIn {
    private var running: Pair<StandInServer, Socks5Proxy>? = null

    val server: StandInServer get() = checkNotNull(running).first
    val proxy: Socks5Proxy get() = checkNotNull(running).second

    /** The stand-in's session cookie, as a signed-in browser holds it. */
    val sessionCookie: String get() = Json.parseToJsonElement(File(dataFile()).readText()).jsonObject.getValue("session").jsonObject
        .let { "${it.getValue("cookie").jsonPrimitive.content}=${it.getValue("value").jsonPrimitive.content}" }

    @Synchronized
    fun start(): StandInServer {
        running?.let { return it.first }
        val server = StandInServer(File(dataFile()), media())
        val proxy = Socks5Proxy { java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), server.port) }
        val trustStore = File.createTempFile("stand-in", ".p12").apply { deleteOnExit() }
        server.writeTrustStore(trustStore, "stand-in")
        System.setProperty("socksProxyHost", "localhost")
        System.setProperty("socksProxyPort", proxy.port.toString())
        System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContextTrustingStandIn().socketFactory)
        running = server to proxy
        return server
    }

    private fun dataFile() = System.getProperty("standin.data", "stubs/data.json")

    /** Makes (once) the HLS variants every video plays: 10 s of a test picture and a tone. */
    private fun media(): File {
        val dir = File(System.getProperty("standin.media", "target/stand-in-media"))
        if (StandInServer.VARIANTS.all { File(dir, "${it.first}.m3u8").isFile }) return dir
        dir.mkdirs()
        for ((height, width) in StandInServer.VARIANTS) {
            val process = ProcessBuilder(
                "ffmpeg", "-y", "-loglevel", "error",
                "-f", "lavfi", "-i", "testsrc=duration=10:size=${width}x$height:rate=10",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=10",
                "-c:v", "libx264", "-preset", "ultrafast", "-g", "20", "-c:a", "aac", "-b:a", "32k",
                "-f", "hls", "-hls_time", "2", "-hls_playlist_type", "vod",
                "-hls_segment_filename", File(dir, "${height}_%d.ts").path, File(dir, "$height.m3u8").path
            ).inheritIO().start()
            check(process.waitFor() == 0) { "ffmpeg could not make the stand-in's HLS stream" }
        }
        return dir
    }

    /** Runs the stand-in by hand: prints its SOCKS port and serves until stopped. */
    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("stand-in: HTTPS on ${server.port}, SOCKS5 on ${proxy.port}; trust store ${System.getProperty("javax.net.ssl.trustStore")}")
        Thread.currentThread().join()
    }
}
