/*
 * Captures microphone audio. startRecord opens an AudioRecord and starts a thread that hands each
 * chunk it reads to the callback and keeps it in a buffer. This goes on until stopRecord clears
 * the volatile flag or a read fails. Only that thread stops and releases the recorder, after its
 * last read. It then writes the buffer as WAV when Engine.recPath is not empty.
 */
package cn.drasato.ai.eval.sdk.record

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import cn.drasato.ai.eval.sdk.Engine
import cn.drasato.ai.eval.sdk.PCMUtils
import java.io.IOException
import kotlin.concurrent.thread
import okio.Buffer
import okio.ByteString.Companion.toByteString

private const val SAMPLE_RATE = 16000
private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT

/**
 * 录制16k单声道16bit PCM，在独立线程中读取并把每块交给callback
 */
class PCMRecorder(val callback: AudioRecordCallback) {
    var audioRecorder: AudioRecord? = null

    @Volatile
    private var recording = false

    fun startRecord() {
        val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        val recorder = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize)
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            callback.onRecordError(IllegalStateException("AudioRecord not initialized"))
            return
        }
        audioRecorder = recorder
        recording = true
        recorder.startRecording()
        thread(name = "PCMRecorder") {
            val pcmData = Buffer()
            val bytes = ByteArray(bufferSize)
            while (recording) {
                val size = recorder.read(bytes, 0, bytes.size)
                // A negative size ends the loop with an IOException to the callback, and what was
                // read before is still saved.
                if (size < 0) {
                    recording = false
                    callback.onRecordError(IOException("AudioRecord read error: $size"))
                } else if (recording) {
                    val chunk = bytes.toByteString(0, size)
                    callback.onData(chunk)
                    // 只保存已发送的数据，超时后丢弃的那块不保存
                    if (recording) pcmData.write(chunk)
                }
            }
            recorder.stop()
            recorder.release()
            if (Engine.recPath.isNotEmpty()) {
                PCMUtils.savePcmDataToWave(Engine.recPath, pcmData)
            }
        }
    }

    /**
     * 只清除标志，读线程读完当前块后停止并释放录音器，重复调用无作用
     */
    fun stopRecord() {
        recording = false
    }
}
