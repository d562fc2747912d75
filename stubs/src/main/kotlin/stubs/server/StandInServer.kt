// Stand-in HTTP server for the outside servers the program talks to (AIP web site, vendor OpenData and app
// files, update feed, NfL page, map tiles); not a copy of any of them. It serves the files of a folder
// (stubs/server-data) with Last-Modified / If-Modified-Since (304) and single byte ranges (206), answers 403
// for paths in [StandInServer.forbiddenPrefixes] or with a marker file "<file>.403" next to them, and makes
// plain map tiles for /tiles/{z}/{x}/{y}.png (satellite: /tiles/satellite/{z}/{x}/{y}[@2x].png).
// Start: mvn -B -q compile exec:java -Dmain.class=stubs.server.StandInServerKt -Dexec.args="8080 stubs/server-data"
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class StandInServer(rootDir: File, port: Int = 0) {

    private val root = rootDir.canonicalFile
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val startTime = System.currentTimeMillis() / 1000 * 1000

    /** Paths starting with one of these answer 403, as a server that blocks the caller would. */
    val forbiddenPrefixes: MutableSet<String> = CopyOnWriteArraySet()

    val port: Int get() = server.address.port

    /** e.g. http://127.0.0.1:8080, without a trailing slash. */
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start(): StandInServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val file = File(root, path).canonicalFile
        val inRoot = file.path.startsWith(root.path)
        val tile = Regex("/tiles/(satellite/)?(\\d+)/(\\d+)/(\\d+)(@2x)?\\.png").matchEntire(path)
        when {
            exchange.requestMethod != "GET" && exchange.requestMethod != "HEAD" -> send(exchange, 405, null)
            forbiddenPrefixes.any { path.startsWith(it) } || (inRoot && File(file.path + ".403").exists()) -> send(exchange, 403, null)
            inRoot && file.isFile -> sendContent(exchange, file.readBytes(), file.lastModified() / 1000 * 1000, contentType(file.name))
            tile != null -> sendContent(exchange, tilePng(tile.groupValues.subList(2, 5).map { it.toInt() }, tile.groupValues[1].isNotEmpty()), startTime, "image/png")
            else -> send(exchange, 404, null)
        }
    }

    private fun sendContent(exchange: HttpExchange, bytes: ByteArray, lastModified: Long, contentType: String) {
        val headers = exchange.responseHeaders
        headers["Last-Modified"] = httpDateOut.format(ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(lastModified), ZoneOffset.UTC))
        headers["Content-Type"] = contentType
        headers["Accept-Ranges"] = "bytes"
        val since = exchange.requestHeaders.getFirst("If-Modified-Since")?.let {
            runCatching { ZonedDateTime.parse(it, httpDate).toInstant().toEpochMilli() }.getOrNull()
        }
        if (since != null && lastModified <= since) return send(exchange, 304, null)
        val range = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
        if (range == null) return send(exchange, 200, bytes)
        val (first, last) = range.destructured
        val from = if (first.isEmpty()) maxOf(0, bytes.size - (last.toIntOrNull() ?: 0)) else first.toLong().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        val to = if (first.isEmpty() || last.isEmpty()) bytes.size - 1 else minOf(last.toLong(), bytes.size - 1L).toInt()
        if (from > to || from >= bytes.size) {
            headers["Content-Range"] = "bytes */${bytes.size}"
            return send(exchange, 416, null)
        }
        headers["Content-Range"] = "bytes $from-$to/${bytes.size}"
        send(exchange, 206, bytes.copyOfRange(from, to + 1))
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray?) {
        val noBody = body == null || exchange.requestMethod == "HEAD"
        exchange.sendResponseHeaders(status, if (noBody) -1 else body.size.toLong())
        if (!noBody) exchange.responseBody.write(body)
    }

    private fun contentType(name: String): String = when (name.substringAfterLast('.').lowercase()) {
        "html", "htm", "php" -> "text/html; charset=utf-8"
        "json" -> "application/json"
        "yml", "yaml" -> "application/x-yaml"
        "png" -> "image/png"
        "pdf" -> "application/pdf"
        "txt", "csv" -> "text/plain; charset=utf-8"
        else -> "application/octet-stream"
    }

    /** A plain 256x256 tile, its colour set by z/x/y (darker for satellite), with a darker border so tile edges show. */
    private fun tilePng(zxy: List<Int>, satellite: Boolean): ByteArray {
        val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(150 + zxy[0] * 5 % 100, 180 + zxy[1] * 13 % 70, 160 + zxy[2] * 17 % 90)
            if (satellite) color = color.darker().darker()
            fillRect(0, 0, 256, 256)
            color = color.darker()
            drawRect(0, 0, 255, 255)
            drawString("${zxy[0]}/${zxy[1]}/${zxy[2]}", 8, 20)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    companion object {
        private val httpDate = DateTimeFormatter.RFC_1123_DATE_TIME
        private val httpDateOut = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US)

        /** Starts a server on [port] (0: a free one) serving [rootDir]. */
        fun start(rootDir: File = File("stubs/server-data"), port: Int = 0): StandInServer = StandInServer(rootDir, port).start()
    }
}

/** Arguments: port (default 8080) and data folder (default stubs/server-data). Runs until the process ends. */
fun main(args: Array<String>) {
    val server = StandInServer.start(File(args.getOrElse(1) { "stubs/server-data" }), args.getOrElse(0) { "8080" }.toInt())
    println("Stand-in server at ${server.baseUrl} serving ${File(args.getOrElse(1) { "stubs/server-data" }).absolutePath}")
    Thread.currentThread().join()
}
