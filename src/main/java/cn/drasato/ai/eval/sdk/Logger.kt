/*
 * Debug logging hook whose output is switched off.
 */
package cn.drasato.ai.eval.sdk

class Logger {
    companion object {
        // 日志输出已关闭
        fun logd(message: String) {
        }
    }
}
