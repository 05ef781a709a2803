/*
 * Lists the evaluation kinds; CoreTypeAdapter reads and writes each by its innerType.
 */
package cn.drasato.ai.eval.sdk.bean

import androidx.annotation.Keep

/**
 * 评测类型，innerType为网关使用的名称
 */
@Keep
enum class CoreType(val innerType: String) {
    WORD("word"),
    SENTENCE("sentence"),
    PARAGRAPH("paragraph")
}
