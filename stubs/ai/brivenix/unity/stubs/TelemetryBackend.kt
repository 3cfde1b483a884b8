// Stand-in for the studio's telemetry back end: an HTTP server on 127.0.0.1 that takes the
// uploads' POSTs, keeps and prints each body, and answers 200.
package ai.brivenix.unity.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class TelemetryBackend {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val bodies = CopyOnWriteArrayList<String>()
    val url get() = "http://127.0.0.1:${server.address.port}/telemetry/"

    init {
        server.createContext("/telemetry/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            bodies.add(body)
            println("Telemetry back end received: $body")
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
