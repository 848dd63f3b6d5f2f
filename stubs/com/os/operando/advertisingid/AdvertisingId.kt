// Stand-in for outside code: the advertising-id Flutter plugin (com.os.operando.advertisingid).
package com.os.operando.advertisingid

import io.flutter.plugin.common.MethodChannel

object b_2 {
    /** Answers the call with [response]. */
    @JvmStatic fun b(result: MethodChannel.Result, response: String?) = result.success(response)
}
