// Stand-in for outside code: CameraX's public exceptions and logger (androidx.camera.core).
package androidx.camera.core

import android.util.Log

interface CameraControl {
    class OperationCanceledException(message: String) : Exception(message)
}

class CameraUnavailableException(message: String?, cause: Throwable?) : Exception(message, cause)

class CameraInfoUnavailableException(message: String) : Exception(message)

/**
 * Logs always; CameraX's Logger first checks the tag's level.
 */
object Logger {
    @JvmStatic fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
