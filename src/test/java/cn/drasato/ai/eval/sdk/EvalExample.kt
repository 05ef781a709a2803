/*
 * Plays a WAV's data chunk into the microphone through MicSource. It runs one SENTENCE session
 * with example.appId, example.secretKey and example.recDuration, which is 60000 ms if unset. The
 * recording is kept in target/example-rec.wav.
 */
package cn.drasato.ai.eval.sdk

import cn.drasato.ai.eval.sdk.bean.CoreType
import cn.drasato.ai.eval.sdk.bean.EvalRequest
import cn.drasato.ai.eval.sdk.bean.EvalResult
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import stubs.MicSource

/**
 * The app's part: reads the WAV of -Dexample.wav aloud to the microphone and prints the answer.
 * Run by name only (see README).
 */
@RunWith(RobolectricTestRunner::class)
class EvalExample {
    @Test
    fun evaluate() {
        val mic = MicSource.wav(File(System.getProperty("example.wav")))
        ShadowAudioRecord.setSource(mic)
        Engine.recPath = File("target/example-rec.wav").absolutePath
        Engine.init(System.getProperty("example.appId"), System.getProperty("example.secretKey"))
        val done = CountDownLatch(1)
        val recDuration = System.getProperty("example.recDuration", "60000").toLong()
        Engine.start(EvalRequest(CoreType.SENTENCE, recDuration), object : EvalResultListener {
            override fun onEvalResult(evalResult: EvalResult) {
                println("onEvalResult ${evalResult.type}: ${evalResult.text}")
                done.countDown()
            }

            override fun onError(throwable: Throwable) {
                println("onError: $throwable")
                done.countDown()
            }
        })
        // Polls every 50 ms until the whole file has played or an answer has come, so stop is
        // called after the last sample, or at once after an answer.
        while (!mic.played && done.count > 0) Thread.sleep(50)
        Engine.stop()
        // Waits with no timeout for the single answer that either callback counts down.
        done.await()
        println("recording: ${Engine.recPath}")
    }
}
