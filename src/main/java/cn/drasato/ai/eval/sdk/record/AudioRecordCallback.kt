/*
 * Receives PCMRecorder's chunks and errors, mostly on its reader thread.
 */
package cn.drasato.ai.eval.sdk.record

import okio.ByteString

interface AudioRecordCallback {
    fun onData(byteString: ByteString)
    fun onRecordError(throwable: Throwable)
}
