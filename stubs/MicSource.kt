// Stand-in for the microphone: an AudioRecordSource for Robolectric's ShadowAudioRecord that plays
// the given 16 kHz mono 16-bit PCM at a real microphone's pace, 32000 bytes a second, then silence.
package stubs

import java.io.File
import org.robolectric.shadows.ShadowAudioRecord

class MicSource(private val pcm: ByteArray) : ShadowAudioRecord.AudioRecordSource {
    @Volatile
    private var position = 0
    val played get() = position >= pcm.size

    /**
     * isBlocking is ignored and every read sleeps, whereas AudioRecord in non-blocking mode
     * returns at once with what is available.
     */
    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        Thread.sleep(sizeInBytes / 32L)
        val size = minOf(sizeInBytes, pcm.size - position)
        pcm.copyInto(audioData, offsetInBytes, position, position + size)
        audioData.fill(0, offsetInBytes + size, offsetInBytes + sizeInBytes)
        position += size
        return sizeInBytes
    }

    companion object {
        /** Plays the data chunk of a WAV file. */
        fun wav(file: File): MicSource {
            val bytes = file.readBytes()
            return MicSource(bytes.copyOfRange(String(bytes, Charsets.ISO_8859_1).indexOf("data") + 8, bytes.size))
        }
    }
}
