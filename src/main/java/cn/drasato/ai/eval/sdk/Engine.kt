/*
 * Entry point that keeps the credentials and opens one evaluation WebSocket at a time, owned by
 * the current ProcessController. Call init before start so that appId, secretKey and salt are set.
 * start cancels any unfinished controller, builds a signed URL and hands a new controller to
 * OkHttp as its listener. stop and cancel pass through to that controller.
 */
package cn.drasato.ai.eval.sdk

import androidx.annotation.Keep
import cn.drasato.ai.eval.sdk.bean.EvalRequest
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.ByteString.Companion.encode
import okio.ByteString.Companion.encodeUtf8

object Engine {
    private const val URL = "https://eval-gateway.example/wss/child_oral_testing/child_oral_testing/v1"
    private var appId = ""
    private var secretKey = ""
    private var salt = ""
    private var okHttpClient: OkHttpClient = OkHttpClient.Builder().build()
    var processController: ProcessController? = null
    var recPath = ""

    @Keep
    fun init(appId: String, secretKey: String) {
        this.appId = appId
        this.secretKey = secretKey
        // The salt is the first 10 hex characters of the MD5 of the current millis as text, and it
        // stays the same until init runs again.
        this.salt = System.currentTimeMillis().toString().encodeUtf8().md5().hex().substring(0, 10)
    }

    /**
     * 根据EvalRequest内容进行评测
     */
    @Keep
    fun start(evalRequest: EvalRequest, resultCallback: EvalResultListener) {
        // Only an unfinished controller is cancelled; a completed one is simply replaced.
        if (processController != null && processController?.completed == false) {
            processController?.cancel()
        }
        val request = newRequest(appId, secretKey, salt, evalRequest)
        // The controller is assigned before the socket opens, so its releaseSource identity check
        // matches while it is current.
        processController = ProcessController(this, evalRequest, resultCallback)
        okHttpClient.newWebSocket(request, processController!!)
    }

    @Keep
    fun stop() {
        processController?.stop()
        // stop clears the reference right away, while cancel leaves that to the controller's
        // releaseSource.
        processController = null
    }

    @Keep
    fun cancel() {
        processController?.cancel()
    }

    private fun newRequest(
        appid: String,
        secretKey: String,
        salt: String,
        evalRequest: EvalRequest
    ): Request {
        val timestamp = System.currentTimeMillis()
        // The sign is the MD5 hex of appid, secretKey, salt and timestamp joined in that order,
        // using the same timestamp that is sent in the query.
        val sign = (appid + secretKey + salt + timestamp).encode().md5().hex()
        // When the eval.url system property is set, it replaces the built-in URL.
        val wssUrl = (System.getProperty("eval.url") ?: URL).toHttpUrl().newBuilder()
            .addQueryParameter("app_id", appid)
            .addQueryParameter("salt", salt)
            .addQueryParameter("timestamp", timestamp.toString())
            .addQueryParameter("sign", sign)
            .addQueryParameter("coreType", evalRequest.coreType.innerType)
            .build()
        return Request.Builder().url(wssUrl).build()
    }

}
