/*
 * Saves raw PCM as a WAV file by writing a 44-byte RIFF header before the samples. The header is
 * fixed to 16 kHz, mono, 16-bit.
 */
package cn.drasato.ai.eval.sdk

import java.io.File
import okio.Buffer
import okio.BufferedSink
import okio.buffer
import okio.sink

class PCMUtils {
    companion object {
     /**
      * Okio's writeAll drains pcmData, so the buffer is empty afterwards. The byte rate is 32000,
      * which is 16000 × 1 channel × 16 bits / 8.
      */
     fun savePcmDataToWave(path: String, pcmData: Buffer) {
         val file = File(path)
         file.sink().buffer().use { fileSink ->
             //写入wav头部
             writeWaveHeader(fileSink, pcmData.size.toInt(), 32000)
             //写入wav数据
             fileSink.writeAll(pcmData)
         }
     }

     fun writeWaveHeader(sink: BufferedSink, pcmFileLen: Int, byteRate: Int): Long {
         val headBuffer = Buffer()
         //文件头
         headBuffer.writeString("RIFF", Charsets.ISO_8859_1)
         // The RIFF size is the data length plus the 36 header bytes after this field, so 64000
         // PCM bytes give 64036.
         headBuffer.writeIntLe(pcmFileLen + 36)
         headBuffer.writeString("WAVE", Charsets.ISO_8859_1)
         headBuffer.writeString("fmt ", Charsets.ISO_8859_1)
         // The fmt chunk size for plain PCM.
         headBuffer.writeIntLe(16)
         //编码方式 1为PCM编码格式
         headBuffer.writeShortLe(1)
         //通道数
         headBuffer.writeShortLe(1)
         //采样率，每个通道的播放速度
         headBuffer.writeIntLe(16000)
         //音频数据传送速率,采样率*通道数*采样深度/8
         headBuffer.writeIntLe(byteRate)
         //确定存储一个采样点所需的字节数
         headBuffer.writeShortLe(2)
         //每个样本的数据位数
         headBuffer.writeShortLe(16)
         //data
         headBuffer.writeString("data", Charsets.ISO_8859_1)
         // Length of the sample data in bytes.
         headBuffer.writeIntLe(pcmFileLen)
         // Returns the number of header bytes written, which is 44.
         return sink.writeAll(headBuffer)
    }
    }
}
