/*
 * Publishes the camera list or an error to every observer. It runs one task per observer,
 * synchronously on the caller's thread, in registration order.
 */
package presence

import androidx.camera.camera2.internal.compat.q_2
import androidx.camera.core.CameraUnavailableException
import androidx.camera.core.impl.a_2
import app.tasks.TaskRunnable
import core.CameraIdentifier

/** The cameras that [cameraManager] finds, told to each observer. */
class CameraPresenceSource(val cameraManager: q_2) {
    val observers = ArrayList<a_2>()

    fun publish(cameras: List<CameraIdentifier>?, error: CameraUnavailableException?) {
        for (observer in observers) TaskRunnable(error, 6, observer, cameras).run()
    }
}
