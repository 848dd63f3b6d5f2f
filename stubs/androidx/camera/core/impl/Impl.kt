// Stand-in for outside code: the internal types of CameraX's core (androidx.camera.core.impl).
package androidx.camera.core.impl

import android.util.Log
import android.util.Size
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/** A camera's info: e() its id, a() whether it is open. */
open class F_2(private val id: String?) {
    private val state = androidx.lifecycle.LiveData<Boolean>()

    fun a(): androidx.lifecycle.LiveData<Boolean> = state

    fun e(): String? = id
}

/** A camera: o() its info. */
class CameraInternal(private val info: F_2) {
    fun o() = info
}

/** An observer of a camera's open state. */
interface I_2 : androidx.lifecycle.Observer<Boolean>

/** Takes the data, or the error, of an observable. */
interface Observer<T> {
    fun G(value: T)

    fun onError(t: Throwable)
}

/** Hands the results of a live value to [b] while [a] is set (DispatchRunnable kind 17). */
class l0_2<T>(@JvmField val b: Observer<T>) : androidx.lifecycle.Observer<T> {
    @JvmField val a = AtomicBoolean(true)

    override fun onChanged(value: T) = app.dispatch.DispatchRunnable(17, this, value).run()
}

/** A result of a live value: [a] its data. */
class m0_2<T>(@JvmField val a: T)

/** Hands a camera list, or an error, to [b] (TaskRunnable kind 6). */
class a_2(@JvmField val b: Observer<List<*>?>)

/** A capture callback. */
abstract class q_2

/** Read-only options by id. */
open class OptionsBundle(@JvmField val options: Map<String, Any?>) {
    companion object {
        @JvmStatic fun from(bundle: OptionsBundle) = OptionsBundle(LinkedHashMap(bundle.options))
    }
}

/** Options by id that can be set. */
class MutableOptionsBundle private constructor(private val values: MutableMap<String, Any?>) : OptionsBundle(values) {
    fun insertOption(option: String, value: Any?) {
        values[option] = value
    }

    /**
     * Always overwrites the value; CameraX's MutableOptionsBundle throws when one option gets two
     * conflicting required values.
     */
    fun insertOption(option: String, priority: OptionPriority, value: Any?) {
        insertOption(option, value)
        priorities[option] = priority
    }

    @JvmField val priorities = HashMap<String, OptionPriority>()

    companion object {
        @JvmStatic fun create() = MutableOptionsBundle(LinkedHashMap())
    }
}

/**
 * Has one value here; CameraX's Config.OptionPriority also has ALWAYS_OVERRIDE, REQUIRED and
 * OPTIONAL.
 */
enum class OptionPriority { HIGH_PRIORITY_REQUIRED }

/** A built capture request. */
class CaptureConfig(val template: Int, val useRepeatingSurface: Boolean, val options: Map<String, Any?>, val callbacks: List<q_2>)

/** Builds a capture request: [c] its template; [d] whether it goes to the repeating surface. */
class S_2 {
    @JvmField var c = 0
    @JvmField var d = false
    val options = ArrayList<OptionsBundle>()
    val callbacks = ArrayList<q_2>()

    fun c(config: OptionsBundle) {
        options.add(config)
    }

    fun b(callback: q_2) {
        callbacks.add(callback)
    }

    fun d() = CaptureConfig(c, d, options.flatMap { it.options.entries }.associate { it.key to it.value }, callbacks.toList())

    fun f() {
        options.clear()
        callbacks.clear()
    }
}

/** A session config. */
class SessionConfig {
    /**
     * CameraX's SessionError also has SESSION_ERROR_UNKNOWN.
     */
    enum class SessionError { SESSION_ERROR_SURFACE_NEEDS_RESET }

    /** Told of a session's errors. */
    interface ErrorListener {
        fun onError(config: SessionConfig?, error: SessionError)
    }
}

/** An image analysis config. */
class ImageAnalysisConfig(@JvmField val config: OptionsBundle) {
    companion object {
        const val OPTION_BACKPRESSURE_STRATEGY = "camerax.core.imageAnalysis.backpressureStrategy"
    }
}

/**
 * validateConfig here demands a target resolution; CameraX's rejects a config that sets both
 * target resolution and aspect ratio.
 */
object ImageOutputConfig {
    const val OPTION_TARGET_RESOLUTION = "camerax.core.imageOutput.targetResolution"

    /** An image output config must name its target resolution. */
    @JvmStatic fun validateConfig(config: ImageAnalysisConfig) = require(config.config.options[OPTION_TARGET_RESOLUTION] is Size) { "Target resolution is not set" }
}

/** Takes a value. */
interface g0_2 {
    fun a(value: Any?)
}

/** Picks cameras by the way their lens faces. */
class LensFacingCameraFilter(val lensFacing: Int)

/** A use case's attach state: whether it is attached, and whether it is active. */
class UseCaseAttachInfo(@JvmField var attached: Boolean, @JvmField var active: Boolean)

/** A surface; [terminationFuture] completes once it is terminated. */
open class DeferrableSurface {
    @JvmField val terminationFuture = CompletableFuture<Void?>()
    @JvmField val lock = Any()
    @JvmField var closed = false
    @JvmField var useCount = 0

    /**
     * Counts every new surface as used; CameraX raises the used count only when a use count first
     * reaches one, and only with debug logging.
     */
    init {
        USED_COUNT.incrementAndGet()
        TOTAL_COUNT.incrementAndGet()
    }

    fun printGlobalDebugCounts(used: Int, total: Int, message: String) {
        Log.d("DeferrableSurface", "$message[total_surfaces=$total, used_surfaces=$used]($this)")
    }

    companion object {
        @JvmField val USED_COUNT = AtomicInteger()
        @JvmField val TOTAL_COUNT = AtomicInteger()
    }
}
