package cn.drasato.ai.eval.sdk.bean

import androidx.annotation.Keep

/**
 * 评测参数，recDuration为最长录音时间（毫秒）
 */
@Keep
data class EvalRequest(val coreType: CoreType, val recDuration: Long)
