/*
 * Tags an EvalResult as a normal answer or an error message.
 */
package cn.drasato.ai.eval.sdk.bean

import androidx.annotation.Keep

@Keep
enum class EvalResultType {
    RESULT,
    ERROR
}
