/*
 * Callback for evaluation results, server error results and thrown failures.
 */
package cn.drasato.ai.eval.sdk

import androidx.annotation.Keep
import cn.drasato.ai.eval.sdk.bean.EvalResult

@Keep
interface EvalResultListener {
    fun onEvalResult(evalResult: EvalResult)
    fun onError(throwable: Throwable)
}
