/*
 * Stand-in for the servers the app reaches and that can't be had here: the QCF4 page and font
 * server (Qcf4Repository), the recitation server (AyahAudio) and the version feed with its APK
 * (UpdateManager). One JDK HTTP server on 127.0.0.1 serves the files under a root folder (stubs/):
 *   qcf4/pages/NNN.json, qcf4/fonts/NAME.ttf, data/<reciter>/SSSAAA.mp3, app/version.json, app/update.apk
 * Fonts are copies of a machine font, made at start under every name the sample pages use. The
 * feed is app/version.json with the APK's sizeBytes and sha256 computed here and its apkUrl set
 * to this server, unless the file gives them. Anything else is a 404.
 * Tests and the start command (AppStart) run it in-process on a free port.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest

class StubServer(private val root: File, port: Int = 0) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val base: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        copyFonts()
        server.createContext("/") { exchange -> exchange.use { respond(it) } }
        server.start()
    }

    /** Points the app's server settings at this server. */
    fun pointAppHere() {
        System.setProperty("qcf4.base", base + "qcf4/")
        System.setProperty("everyayah.base", base + "data/")
        System.setProperty("update.feed", base + "app/version.json")
    }

    override fun close() = server.stop(0)

    private fun respond(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        val body = if (path == "app/version.json") feed() else file(path)?.readBytes()
        if (body == null) {
            exchange.sendResponseHeaders(404, -1)
        } else {
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        }
    }

    private fun file(path: String): File? =
        File(root, path).takeIf { it.isFile && it.canonicalPath.startsWith(root.canonicalPath + File.separator) }

    private fun feed(): ByteArray? {
        val text = file("app/version.json")?.readText() ?: return null
        val apk = file("app/update.apk")?.readBytes() ?: return null
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        val extra = listOf("sizeBytes" to "${apk.size}", "sha256" to "\"$sha\"", "apkUrl" to "\"${base}app/update.apk\"")
            .filter { (key, _) -> "\"$key\"" !in text }
            .joinToString("") { (key, value) -> ",\"$key\":$value" }
        return (text.trimEnd().removeSuffix("}") + extra + "}").toByteArray()
    }

    /** The header font and each font a sample page names, as copies of a machine font. */
    private fun copyFonts() {
        val fonts = File(root, "qcf4/fonts").apply { mkdirs() }
        val names = File(root, "qcf4/pages").listFiles().orEmpty().flatMap { page ->
            Regex("\"font\"\\s*:\\s*\"([^\"]+)\"").findAll(page.readText()).map { it.groupValues[1] + "_W.ttf" }
        } + "QCF4_QBSML.ttf"
        names.distinct().map { File(fonts, it) }.filterNot { it.exists() }.forEach { File(MACHINE_FONT).copyTo(it) }
    }

    companion object {
        const val MACHINE_FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"
    }
}
