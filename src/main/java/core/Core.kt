/*
 * Defines the core camera types: use cases with their options and consumers, the camera stack's
 * executor and runtime state, camera selection by lens facing, and focus actions. CameraRuntime
 * groups a registry, guarded by its own lock, with the executors that release stops.
 * CameraExecutor and Resources both own threads that run until they are shut down explicitly.
 */
package core

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.HandlerThread
import android.util.Rational
import androidx.camera.core.impl.ImageAnalysisConfig
import androidx.camera.core.impl.LensFacingCameraFilter
import androidx.camera.core.impl.OptionsBundle
import camera.MeteringResult
import camera.SurfaceRequest
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

abstract class UseCase

class PreviewUseCase(val config: OptionsBundle) : UseCase() {
    var provider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider) {
        this.provider = provider
    }
}

fun interface SurfaceProvider {
    fun onSurfaceRequested(request: SurfaceRequest)
}

class AnalysisUseCase(val config: ImageAnalysisConfig) : UseCase() {
    var analyzerExecutor: Executor? = null
        private set
    var analyzer: Analyzer? = null
        private set

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        // Executor and analyzer are only ever set together, so a set analyzer always has its
        // executor.
        analyzerExecutor = executor
        this.analyzer = analyzer
    }

    interface Analyzer
}

/** The camera's executor, until deinit() shuts it down. */
class CameraExecutor : Executor {
    /**
     * One thread, so commands run one at a time in submission order.
     */
    private val pool = Executors.newSingleThreadExecutor()

    override fun execute(command: Runnable) = pool.execute(command)

    /**
     * After deinit, execute throws RejectedExecutionException, as a shut-down executor service
     * does.
     */
    fun deinit() {
        pool.shutdown()
    }
}

/**
 * Data class: two identifiers are equal when both the id lists and extra are equal.
 */
data class CameraIdentifier(val ids: List<String>, val extra: Any?)

/** The camera stack's state, executor and scheduler thread. */
class CameraRuntime(val executor: Executor, val schedulerThread: HandlerThread?) {
    val environment = Environment()

    class Environment {
        val stateRegistry = StateRegistry()
        val resources = Resources()
    }

    class StateRegistry {
        /**
         * The provider updates the fields below while holding this lock.
         */
        val lock = Any()
        val cameraStates = HashMap<String, String>()
        val cameraIds = ArrayList<String>()
        val pendingOpens = ArrayList<String>()
        val listeners = ArrayList<Runnable>()
        var openCount = 0
    }

    /** Executors that the cameras use, stopped on release. */
    class Resources {
        val executors = ArrayList<ExecutorService>()

        fun release() {
            // shutdownNow interrupts running tasks, and clearing the list makes a second release a
            // no-op.
            executors.forEach { it.shutdownNow() }
            executors.clear()
        }
    }
}

/** Picks the cameras whose lens faces as every filter asks. */
class CameraSelection(val filters: LinkedHashSet<LensFacingCameraFilter>) {
    fun select(manager: CameraManager) =
        manager.cameraIdList.filter { id ->
            val facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)
            // With no filters every camera passes, since all on an empty set is true. The result
            // keeps the manager's id order.
            filters.all { it.lensFacing == facing }
        }
}

/** A normalized point of the preview (0..1) and the size of the region around it. */
class FocusPoint {
    /**
     * Defaults put the point at (0, 0) with size 0, which yields an empty metering rectangle at
     * the crop region's top-left.
     */
    var x = 0f
    var y = 0f
    var size = 0f
    var aspectRatio: Rational? = null
}

/**
 * FocusAction(point) is a builder; FocusAction(builder) the action that focuses and meters (AF, AE
 * and AWB) on its point and cancels after 5000 units of its auto-cancel unit.
 */
class FocusAction private constructor(private val point: FocusPoint, private var unit: TimeUnit) :
    MeteringResult(listOf(point), listOf(point), listOf(point), unit.toMillis(5000)) {
    /**
     * A new builder uses milliseconds, so its cancel time is 5000 ms.
     */
    constructor(point: FocusPoint) : this(point, TimeUnit.MILLISECONDS)

    /**
     * The cancel time is computed in the superclass constructor from the builder's unit; e.g.
     * SECONDS gives 5,000,000 ms.
     */
    constructor(builder: FocusAction) : this(builder.point, builder.unit)

    fun setAutoCancelUnit(unit: TimeUnit) {
        // Affects only actions built from this object later; this object's own cancel time was
        // fixed when it was constructed.
        this.unit = unit
    }
}

class FrameData

fun interface FrameSink {
    fun accept(frame: FrameData?)
}

class SourceNode
