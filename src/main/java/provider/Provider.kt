/*
 * Binds use cases to a device camera. CameraProvider owns one scheduler shared by every camera
 * control it creates, and adds it to the runtime's resources so that release stops it.
 * bindToLifecycle picks the first matching camera and builds its control. It then marks the focus
 * session active and records the camera in both the registry and the bound list. unbindAll marks
 * each bound camera's session inactive and forgets the camera.
 */
package provider

import android.app.Activity
import android.content.Context
import android.hardware.camera2.CameraManager
import android.os.HandlerThread
import app.tasks2.Camera2CameraControl
import core.CameraExecutor
import core.CameraRuntime
import core.CameraSelection
import core.UseCase
import java.util.concurrent.Executors

/** Binds use cases to the device's cameras. */
class CameraProvider(private val context: Context) {
    val cameras = BoundCameras()
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    val runtime = CameraRuntime(CameraExecutor(), HandlerThread("CameraScheduler").apply { start() })

    init {
        runtime.environment.resources.executors.add(scheduler)
    }

    /** Binds [useCases] to the first camera that [selection] picks. */
    fun bindToLifecycle(owner: Activity, selection: CameraSelection, vararg useCases: UseCase): LifecycleBoundCamera {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Only the first picked id is used; when none is picked, IllegalArgumentException is
        // thrown.
        val id = selection.select(manager).firstOrNull() ?: throw IllegalArgumentException("No available camera can be found")
        val control = Camera2CameraControl(manager.getCameraCharacteristics(id), scheduler)
        control.focusMeteringSession.isActive = true
        val registry = runtime.environment.stateRegistry
        // Binding the same id twice adds it twice and counts two opens.
        synchronized(registry.lock) {
            registry.cameraIds.add(id)
            registry.cameraStates[id] = "OPEN"
            registry.openCount++
        }
        return LifecycleBoundCamera(id, owner, control, useCases.toList()).also { cameras.bound.add(it) }
    }

    class BoundCameras {
        val bound = ArrayList<LifecycleBoundCamera>()

        fun unbindAll() {
            bound.forEach { it.control().focusMeteringSession.isActive = false }
            // Unbinding leaves the registry unchanged.
            bound.clear()
        }
    }
}

class LifecycleBoundCamera(val cameraId: String, val owner: Activity, private val control: Camera2CameraControl, val useCases: List<UseCase>) {
    fun control() = control
}
