/*
 * Runs Engine end to end under Robolectric. MicSource feeds a little-endian 16-bit tone at 32000
 * bytes a second. GatewayStub, started once for all tests, answers with the coreType, byte count,
 * duration and peak it received. Answers queues every listener call so tests can poll them in
 * order. setUp restores eval.url, the credentials and the mic source, because
 * errorsReachTheListener changes all three.
 */
package cn.drasato.ai.eval.sdk

import cn.drasato.ai.eval.sdk.bean.CoreType
import cn.drasato.ai.eval.sdk.bean.EvalRequest
import cn.drasato.ai.eval.sdk.bean.EvalResult
import cn.drasato.ai.eval.sdk.bean.EvalResultType
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import stubs.GatewayStub
import stubs.MicSource

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    /** The app's listener: every answer, in order. */
    class Answers : EvalResultListener {
        val queue = LinkedBlockingQueue<Any>()
        override fun onEvalResult(evalResult: EvalResult) { queue.add(evalResult) }
        override fun onError(throwable: Throwable) { queue.add(throwable) }
        fun next(seconds: Long = 5): Any? = queue.poll(seconds, TimeUnit.SECONDS)
        /**
         * A null or Throwable answer fails the cast, and a RESULT must carry a top-level result
         * object.
         */
        fun result() = (next() as EvalResult).also { assertEquals(EvalResultType.RESULT, it.type) }
            .let { JsonParser.parseString(it.text).asJsonObject["result"].asJsonObject }
    }

    // A 500 Hz tone of peak 12000, two seconds long
    private val tone = ByteArray(64000) { i -> (Math.round(12000 * Math.sin(i / 2 * Math.PI / 16)).toInt() shr (8 * (i % 2))).toByte() }
    private val answers = Answers()

    @Before
    fun setUp() {
        System.setProperty("eval.url", gatewayUrl)
        Engine.init("app", "secret")
        ShadowAudioRecord.setSource(MicSource(tone))
    }

    @Test
    fun startEvaluatesUntilRecDurationAndKeepsTheRecording() {
        val wav = File.createTempFile("rec", ".wav").apply { delete() }
        Engine.recPath = wav.path
        Engine.start(EvalRequest(CoreType.SENTENCE, 1100), answers)
        val result = answers.result()
        assertEquals("sentence", result["coreType"].asString)
        // GatewayStub reports duration as bytes / 32, so 32000 bytes gives 1000 ms, and 250 is the
        // allowed slack.
        assertEquals(1000.0, result["duration"].asDouble, 250.0)
        assertEquals(12000, result["peak"].asInt)
        // GatewayStub sends a code 201 message before the result, yet no second answer may arrive.
        assertNull(answers.next(1))
        // The WAV holds a 44-byte header plus exactly the bytes the gateway counted, none of the
        // chunk read after stopping.
        assertEquals(44 + result["bytes"].asLong, wav.length())
        Engine.recPath = ""
    }

    @Test
    fun stopStillAnswers() {
        Engine.start(EvalRequest(CoreType.WORD, 60000), answers)
        Thread.sleep(600)
        Engine.stop()
        // Stopped 600 ms into a 60 s limit, the session must still answer, with a duration within
        // 250 of 500 ms.
        assertEquals(500.0, answers.result()["duration"].asDouble, 250.0)
    }

    @Test
    fun cancelGivesNoResult() {
        Engine.start(EvalRequest(CoreType.WORD, 1000), answers)
        Thread.sleep(600)
        Engine.cancel()
        assertNull(answers.next(2))
    }

    @Test
    fun errorsReachTheListener() {
        Engine.init("app", "wrong")
        Engine.start(EvalRequest(CoreType.WORD, 1000), answers)
        // The wrong secret fails GatewayStub's sign check, so its code 401 message arrives once as
        // an EvalResult of type ERROR.
        assertEquals(EvalResultType.ERROR, (answers.next() as EvalResult).type)
        assertNull(answers.next(1))

        Engine.init("app", "secret")
        System.setProperty("eval.url", "http://127.0.0.1:1/v1")
        Engine.start(EvalRequest(CoreType.WORD, 1000), answers)
        assertTrue(answers.next() is Throwable)

        // The connection drops while recording: the mic is let go and the WAV saved
        val drop = MockWebServer().apply { enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {})) }
        val wav = File.createTempFile("drop", ".wav").apply { delete() }
        Engine.recPath = wav.path
        System.setProperty("eval.url", drop.url("/v1").toString())
        Engine.start(EvalRequest(CoreType.WORD, 60000), answers)
        Thread.sleep(600)
        drop.shutdown()
        assertTrue(answers.next() is Throwable)
        Thread.sleep(1000)
        assertTrue(wav.exists())
        Engine.recPath = ""

        System.setProperty("eval.url", gatewayUrl)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // A negative read count makes PCMRecorder report an error, which must reach the
            // listener as a Throwable.
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean) = -3
        })
        Engine.start(EvalRequest(CoreType.WORD, 1000), answers)
        assertTrue(answers.next() is Throwable)
    }

    @Test
    fun startAgainCancelsTheRunningSession() {
        Engine.start(EvalRequest(CoreType.WORD, 900), answers)
        Thread.sleep(300)
        val second = Answers()
        Engine.start(EvalRequest(CoreType.PARAGRAPH, 600), second)
        assertEquals("paragraph", second.result()["coreType"].asString)
        // The first session, replaced 300 ms in, must give no answer, even past its 900 ms limit.
        assertNull(answers.next(2))
    }

    companion object {
        /**
         * lazy starts one GatewayStub for the whole JVM on first use, and setUp reads its URL each
         * time.
         */
        private val gatewayUrl by lazy { GatewayStub("app", "secret").start() }
    }
}
