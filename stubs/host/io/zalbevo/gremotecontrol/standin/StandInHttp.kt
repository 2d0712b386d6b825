/*
 * Small HTTP servers on this machine's loopback that stand in for the camera, the update server
 * and the vehicle's update endpoint (host parts, not the app's code).
 */
package io.zalbevo.gremotecontrol.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Random
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import io.zalbevo.gremotecontrol.standin.https.Handler as UpdateHost

/** Base of the stand-in servers: one HttpServer on a free loopback port. */
abstract class LoopbackServer : Closeable {
    protected val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val port get() = server.address.port

    protected fun reply(exchange: HttpExchange, code: Int, body: ByteArray, type: String = "text/plain") {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
        exchange.close()
    }

    override fun close() = server.stop(0)
}

/** Firmware images: a "GRFW <version>" header line, then bytes that follow from the version. */
object StandInFirmware {
    fun image(version: Int): ByteArray =
        "GRFW $version\n".toByteArray() + ByteArray(4096).also { Random(version.toLong()).nextBytes(it) }

    /** The version an image names in its header, or null when it is no firmware image. */
    fun version(image: ByteArray): Int? {
        val head = String(image, 0, minOf(image.size, 16), Charsets.ISO_8859_1)
        if (!head.startsWith("GRFW ")) return null
        return head.substring(5).substringBefore('\n').toIntOrNull()
    }
}

/** The camera module: every GET of /frame.jpg is a new JPEG, a bar that moves across a gradient. */
class StandInCamera : LoopbackServer() {
    @Volatile var framesServed = 0
        private set

    init {
        server.createContext("/frame.jpg") { exchange -> reply(exchange, 200, frame(framesServed++), "image/jpeg") }
        server.start()
    }

    private fun frame(n: Int): ByteArray {
        val image = BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        for (y in 0 until 120) {
            g.color = Color(40, 80 + y, 160 - y / 2)
            g.drawLine(0, y, 159, y)
        }
        g.color = Color.ORANGE
        g.fillRect((n * 8) % 160, 40, 16, 40)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }
}

/**
 * The update server: check_update.php answers "UPDATE <version> <image url>" when the vehicle's
 * version is older than [latestVersion] and "NO UPDATE <version>" otherwise, and the image URL
 * serves StandInFirmware.image(latestVersion). While it runs, the https Handler routes the
 * update host here.
 */
class StandInUpdateServer(val latestVersion: Int) : LoopbackServer() {
    /** The query of every check heard, newest last. */
    val checks = CopyOnWriteArrayList<Map<String, String>>()
    val image = StandInFirmware.image(latestVersion)
    private val imagePath = "/update/firmware-$latestVersion.bin"

    init {
        server.createContext("/update/check_update.php") { exchange ->
            val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            checks += query
            val version = query["version"]?.toIntOrNull()
            val answer = when {
                version == null || query["module"].isNullOrEmpty() -> "ERROR missing module or version"
                version < latestVersion -> "UPDATE $latestVersion https://${UpdateHost.HOST}$imagePath"
                else -> "NO UPDATE $version"
            }
            reply(exchange, 200, "$answer\n".toByteArray())
        }
        server.createContext(imagePath) { exchange -> reply(exchange, 200, image, "application/octet-stream") }
        server.start()
        System.setProperty(UpdateHost.ADDRESS_PROPERTY, "127.0.0.1:$port")
    }

    override fun close() {
        System.clearProperty(UpdateHost.ADDRESS_PROPERTY)
        super.close()
    }
}

/**
 * The vehicle's update endpoint: POST /update takes a multipart upload whose "update" part is a
 * firmware image, and hands it to [install]; an image above [capacity] bytes, or one that is no
 * firmware, is refused.
 */
class StandInUpdateEndpoint(private val capacity: Int, private val install: (ByteArray) -> Unit) : LoopbackServer() {
    init {
        server.createContext("/update") { exchange ->
            val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
            val body = exchange.requestBody.use { it.readBytes() }
            val image = if (exchange.requestMethod == "POST" && !boundary.isNullOrEmpty()) part(body, boundary) else null
            when {
                image == null || StandInFirmware.version(image) == null -> reply(exchange, 400, "no firmware".toByteArray())
                image.size > capacity -> reply(exchange, 413, "too large".toByteArray())
                else -> { reply(exchange, 200, "OK".toByteArray()); install(image) }
            }
        }
        server.start()
    }

    // The content of the part named "update", or null when the body has none.
    private fun part(body: ByteArray, boundary: String): ByteArray? {
        val text = String(body, Charsets.ISO_8859_1)
        val start = text.indexOf("--$boundary\r\n")
        if (start < 0) return null
        val headersEnd = text.indexOf("\r\n\r\n", start)
        if (headersEnd < 0 || !text.substring(start, headersEnd).contains("name=\"update\"")) return null
        val end = text.indexOf("\r\n--$boundary", headersEnd)
        if (end < 0) return null
        return body.copyOfRange(headersEnd + 4, end)
    }
}
