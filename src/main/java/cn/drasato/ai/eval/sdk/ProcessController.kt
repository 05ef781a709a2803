/*
 * Handles one evaluation over a WebSocket and the recorder's callbacks. onOpen sends the request
 * JSON and starts recording. Each recorded chunk is then sent as a binary frame until recDuration
 * ms pass or stop is called, and after that an end message is sent. Any text reply stops
 * recording, and a reply that has "result", or a code other than 201, is passed to the listener
 * and ends the session. completed and canceled are set by cancel and releaseSource and read by the
 * callbacks.
 */
package cn.drasato.ai.eval.sdk

import android.media.AudioRecord
import cn.drasato.ai.eval.sdk.bean.CoreType
import cn.drasato.ai.eval.sdk.bean.CoreTypeAdapter
import cn.drasato.ai.eval.sdk.bean.EvalRequest
import cn.drasato.ai.eval.sdk.bean.EvalResult
import cn.drasato.ai.eval.sdk.bean.EvalResultType
import cn.drasato.ai.eval.sdk.record.AudioRecordCallback
import cn.drasato.ai.eval.sdk.record.PCMRecorder
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * 用于处理websocket事件和录音回调
 */
class ProcessController(
    val engine: Engine,
    val evalRequest: EvalRequest,
    val evalResultListener: EvalResultListener
) : WebSocketListener(), AudioRecordCallback {
    /**
     * Gson uses CoreTypeAdapter for CoreType fields, both when sending the request and when
     * parsing replies.
     */
    val gson: Gson = GsonBuilder().registerTypeAdapter(
        CoreType::class.java,
        CoreTypeAdapter()
    ).create()
    /**
     * Null until onOpen, so earlier sends are skipped by the safe calls.
     */
    var webSocket: WebSocket? = null
    val pcmRecorder = PCMRecorder(this)
    var startTime = 0L

    @Volatile
    var completed = false
    @Volatile
    var canceled = false

    override fun onOpen(webSocket: WebSocket, response: Response) {
        super.onOpen(webSocket, response)
        Logger.logd("websocket open! websocket:${webSocket}")
        this.webSocket = webSocket
        //发送评测参数
        val str = gson.toJson(evalRequest)
        Logger.logd("send: $str")
        // The parameters go out as a text frame before any audio.
        webSocket.send(str)
        //开始录音
        pcmRecorder.startRecord()
        // onData measures elapsed recording time from this point.
        startTime = System.currentTimeMillis()
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        super.onMessage(webSocket, text)
        Logger.logd("websocket receive message: $text")
        if (pcmRecorder.audioRecorder?.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
            pcmRecorder.stopRecord()
        }
        // Once cancelled, server replies are dropped without a callback.
        if (canceled) return
        val respJson: JsonObject = gson.fromJson(text, JsonObject::class.java)
        if (respJson.has("result")) {
            evalResultListener.onEvalResult(EvalResult(text, EvalResultType.RESULT))
            processResult()
        } else {
            // A code of 201 gives no callback and keeps the session open; any other code is
            // reported as an ERROR result.
            val code = respJson.getAsJsonPrimitive("code").asInt
            if (code != 201) {
                evalResultListener.onEvalResult(EvalResult(text, EvalResultType.ERROR))
                // Called without a throwable, so it only releases and does not call onError.
                processError()
            }
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosing(webSocket, code, reason)
        Logger.logd("websocket closing, code:$code, reason:$reason")
        // Answers the server's close with normal code 1000.
        webSocket.close(1000, "Bye")
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosed(webSocket, code, reason)
        Logger.logd("websocket closed. code:$code, reason:$reason")
        releaseSource()
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        super.onFailure(webSocket, t, response)
        Logger.logd("websocket failed!!")
        t.printStackTrace()
        pcmRecorder.stopRecord()
        // Transport failures reach the listener through onError.
        processError(t)
    }

    override fun onData(byteString: ByteString) {
        if (completed || canceled) return
        // With a recDuration of 10000, a chunk that arrives 10001 ms after startTime is not sent;
        // instead recording stops and the end message goes out.
        if (System.currentTimeMillis() - startTime > evalRequest.recDuration) {
            pcmRecorder.stopRecord()
            doAfterStop()
        } else {
            webSocket?.send(byteString)
        }
    }

    override fun onRecordError(throwable: Throwable) {
        processError(throwable)
    }

    fun cancel() {
        // Both flags are set so that onData and onMessage ignore later events.
        canceled = true
        completed = true
        webSocket?.close(1000, "Bye")
        pcmRecorder.stopRecord()
    }

    /**
     * Unlike cancel, the socket stays open so the server can still send its result after the end
     * message.
     */
    fun stop() {
        pcmRecorder.stopRecord()
        doAfterStop()
    }

    private fun doAfterStop() {
        webSocket?.send("{\"end\":true}")
        Logger.logd("send end...")
    }

    fun processError(error: Throwable? = null) {
        if (error != null) {
            evalResultListener.onError(error)
        }
        releaseSource()
    }

    fun processResult() {
        webSocket?.close(1000, "Bye")
        releaseSource()
    }

    fun releaseSource() {
        completed = true
        // 仅在当前控制器仍为Engine持有的控制器时才清除引用
        if (Engine.processController === this) {
            Engine.processController = null
        }
    }
}
