// Stand-in for outside code: a logging helper of the support library (android.support.v4.media.session).
package android.support.v4.media.session

import android.util.Log

object a_2 {
    @JvmStatic fun f(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic fun j(tag: String, message: String) {
        Log.e(tag, message)
    }
}
