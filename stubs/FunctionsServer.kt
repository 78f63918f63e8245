// Stand-in for the project's deployed callable functions, which are not in this repository: an
// HTTP server on 127.0.0.1 that prints each call's path and body and answers {"result": <its
// data>}. start() points the system property functions.origin at it.
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

object FunctionsServer {
  private val origin =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).run {
      createContext("/") { exchange ->
        val body = exchange.requestBody.readBytes().decodeToString()
        println("${exchange.requestURI.path} $body")
        val answer = JSONObject().put("result", JSONObject(body).opt("data")).toString().toByteArray()
        exchange.sendResponseHeaders(200, answer.size.toLong())
        exchange.responseBody.use { it.write(answer) }
      }
      start()
      "http://127.0.0.1:${address.port}"
    }

  fun start() {
    System.setProperty("functions.origin", origin)
  }
}
