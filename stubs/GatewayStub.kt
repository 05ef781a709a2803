// Stand-in for the oral-evaluation gateway, a server that can't be had here: a MockWebServer on
// 127.0.0.1 that checks the signature, takes the request JSON and the PCM, and answers from what
// it received. Run by itself: main(port, appId, secretKey) prints the value for -Deval.url.
package stubs

import com.google.gson.JsonParser
import java.net.InetAddress
import kotlin.math.abs
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8

class GatewayStub(private val appId: String, private val secretKey: String) : Dispatcher() {
    private val server = MockWebServer().also { it.dispatcher = this }

    /** Starts on 127.0.0.1 and returns the URL for eval.url. */
    fun start(port: Int = 0): String {
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return server.url("/v1").toString()
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val query = { name: String -> request.requestUrl?.queryParameter(name) ?: "" }
        val sign = (query("app_id") + secretKey + query("salt") + query("timestamp")).encodeUtf8().md5().hex()
        val signed = query("app_id") == appId && query("sign") == sign
        return MockResponse().withWebSocketUpgrade(Session(signed, query("coreType")))
    }
}

private class Session(val signed: Boolean, val coreType: String) : WebSocketListener() {
    var requested = false
    var ended = false
    var bytes = 0L
    var peak = 0

    override fun onOpen(webSocket: WebSocket, response: Response) {
        if (!signed) fail(webSocket, 401, "bad app_id or sign")
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val json = JsonParser.parseString(text).asJsonObject
        when {
            ended -> return
            !requested -> {
                requested = true
                if (json["coreType"]?.asString != coreType) fail(webSocket, 400, "coreType differs from the query")
            }
            json["end"]?.asBoolean == true -> {
                ended = true
                if (bytes == 0L) return fail(webSocket, 402, "no audio")
                webSocket.send("""{"code":201,"msg":"evaluating"}""")
                webSocket.send("""{"result":{"coreType":"$coreType","bytes":$bytes,"duration":${bytes / 32},"peak":$peak}}""")
            }
        }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        if (ended) return
        this.bytes += bytes.size
        for (i in 0 until bytes.size - 1 step 2) {
            peak = maxOf(peak, abs((bytes[i].toInt() and 0xff) or (bytes[i + 1].toInt() shl 8)))
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
    }

    fun fail(webSocket: WebSocket, code: Int, msg: String) {
        webSocket.send("""{"code":$code,"msg":"$msg"}""")
        webSocket.close(1000, null)
    }
}

fun main(args: Array<String>) {
    println("-Deval.url=" + GatewayStub(args[1], args[2]).start(args[0].toInt()))
}
