// Stand-in for outside code: CameraX's camera2 compatibility layer (androidx.camera.camera2.internal.compat).
package androidx.camera.camera2.internal.compat

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraManager

class CameraAccessExceptionCompat(cause: Throwable) : Exception(cause.message, cause)

/** A capture session's callback: [c] the listeners of its capture results. */
class d_2 {
    @JvmField val c = HashSet<Any?>()
    val resultListeners get() = c
}

/** Holds a capture session's state callback [a]. */
class f_2(@JvmField val a: CameraCaptureSession.StateCallback)

/** The device's camera manager. */
open class q_2(private val manager: CameraManager) {
    open fun c(): Array<String> =
        try {
            manager.cameraIdList
        } catch (e: CameraAccessException) {
            throw CameraAccessExceptionCompat(e)
        }
}
