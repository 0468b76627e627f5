// Stand-in for the app's server (not to be had here): a small HTTP server on this machine that
// serves the app's endpoints from the real files of a folder (stubs/server-data) and answers 404
// for what it lacks:
//   GET  /api/v1/mobile/static/get/?token=&name=   the file static/<name> (the lessons' sounds)
//   GET  /api/v1/mobile/file/get/?token=           the file files/<token> (banners, zip packs)
//   GET  /api/v1/mobile/app/info/?language=        info/<language>.json, else info/default.json
//   POST /api/v1/mobile/app/feedback/              records the form it receives
// Run it alone with: java -cp target/classes:<kotlin-stdlib> poroserver.PoroServerKt [port] [folder]
package poroserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections

class PoroServer(private val root: File, port: Int) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Each feedback form received, as its fields. */
    val feedbacks: MutableList<Map<String, String>> = Collections.synchronizedList(ArrayList())

    init {
        server.createContext("/api/v1/mobile/static/get/") { send(it, File(root, "static/" + query(it)["name"])) }
        server.createContext("/api/v1/mobile/file/get/") { send(it, File(root, "files/" + query(it)["token"])) }
        server.createContext("/api/v1/mobile/app/info/") {
            val language = File(root, "info/" + query(it)["language"] + ".json")
            send(it, if (language.isFile) language else File(root, "info/default.json"))
        }
        server.createContext("/api/v1/mobile/app/feedback/") {
            val form = parse(it.requestBody.readBytes().toString(Charsets.UTF_8))
            feedbacks.add(form)
            println("feedback received: $form")
            reply(it, 200, "{\"ok\":true}".toByteArray())
        }
    }

    fun start(): PoroServer {
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
    }

    private fun query(exchange: HttpExchange): Map<String, String> = parse(exchange.requestURI.rawQuery ?: "")

    private fun parse(text: String): Map<String, String> = text.split("&").filter { it.contains("=") }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
    }

    private fun send(exchange: HttpExchange, file: File) {
        if (file.isFile && file.canonicalPath.startsWith(root.canonicalPath)) reply(exchange, 200, file.readBytes())
        else reply(exchange, 404, "not found".toByteArray())
    }

    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 38080
    val root = File(args.getOrNull(1) ?: "stubs/server-data")
    PoroServer(root, port).start()
    println("PoroServer serves $root on http://127.0.0.1:$port")
}
