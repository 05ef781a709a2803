package cn.drasato.ai.eval.sdk.bean

import androidx.annotation.Keep

/**
 * 网关返回的消息原文及其类型
 */
@Keep
data class EvalResult(val text: String, val type: EvalResultType)
