/*
 * Checks the 44-byte WAV header field by field. The RIFF size is the data length plus 36, so 64000
 * gives 64036. Then come the sample rate, the byte rate, 16 bits per sample and the data size.
 */
package cn.drasato.ai.eval.sdk

import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Test

class PCMUtilsTest {
    @Test
    fun waveHeaderDescribes16kMono16Bit() {
        val header = Buffer()
        PCMUtils.writeWaveHeader(header, 64000, 32000)
        assertEquals(44L, header.size)
        header.skip(4)
        assertEquals(64036, header.readIntLe())
        header.skip(16)
        assertEquals(16000, header.readIntLe())
        assertEquals(32000, header.readIntLe())
        header.skip(2)
        assertEquals(16, header.readShortLe().toInt())
        header.skip(4)
        assertEquals(64000, header.readIntLe())
    }
}
