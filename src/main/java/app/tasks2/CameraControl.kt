/*
 * Models one camera's control of focus and metering. Camera2CameraControl owns the session
 * options, the capture-result listeners, the submitted requests and a FocusMeteringSession.
 * startFocusAndMetering runs a task on that session and returns a future, which is settled through
 * the session's pending completer. Regions stored on the session reach the options only when
 * updateSessionConfig copies them and bumps the update id. FocusTimeoutListener settles the wait
 * from fresh capture results. ScheduledFocusTask either times the wait out or clears all regions
 * and fails the future. A scheduled task does nothing once its request id is stale.
 */
package app.tasks2

import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.util.ArrayMap
import android.util.Log
import android.util.Rational
import androidx.camera.camera2.internal.compat.d_2
import androidx.camera.core.CameraControl
import androidx.camera.core.impl.CaptureConfig
import androidx.camera.core.impl.UseCaseAttachInfo
import androidx.camera.core.impl.MutableOptionsBundle
import androidx.camera.core.impl.q_2
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import camera.MeteringResult
import core.FocusPoint
import options.CaptureOptionHelper
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture

/** Capture callbacks, with the executor each one runs on. */
open class CaptureControl {
    val callbackSet = CallbackSet()

    class CallbackSet {
        // A callback may be null; both HashSet and ArrayMap accept a null key.
        val callbacks = HashSet<q_2?>()
        val executors = ArrayMap<q_2?, Executor>()
    }
}

fun interface CaptureResultHandler {
    /** Returns true once the handler is done and is to be dropped. */
    fun onCaptureResult(result: TotalCaptureResult): Boolean
}

/** Runs a camera: tracks its use cases and the ones its session serves. */
class CameraRunner {
    val useCaseTracker = UseCaseTracker()
    /**
     * Recomputed only by updateSession, so later changes to the tracker are not seen until it runs
     * again.
     */
    var sessionUseCases: List<String?> = emptyList()
        private set

    fun debugLog(message: String, error: Throwable?) {
        Log.d("CameraRunner", message, error)
    }

    /** The session serves the use cases that are both attached and active. */
    fun updateSession() {
        // Keeps the keys whose info is non-null and both attached and active, in the tracker's
        // insertion order. Example: A attached and active, B only attached, gives [A].
        sessionUseCases = useCaseTracker.attachInfo.filterValues { it != null && it.attached && it.active }.keys.toList()
    }

    class UseCaseTracker {
        /**
         * Keyed by use case id. A null key or null info is allowed, and a null info never reaches
         * the session list.
         */
        val attachInfo = LinkedHashMap<String?, UseCaseAttachInfo?>()
    }
}

fun interface CropRegionProvider {
    fun getCropRegion(): Rect
}

/** The control of one bound camera: its capture callbacks, session options, focus and metering. */
class Camera2CameraControl(val cameraCharacteristics: CameraCharacteristics, scheduler: ScheduledExecutorService) : CaptureControl() {
    val captureCallbacks get() = callbackSet
    /**
     * The lambda reads the active array size each time the crop region is asked for. The !! throws
     * if the camera does not report that size.
     */
    val zoomControl = ZoomControl { cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)!! }
    val sessionCallback = d_2()
    /**
     * Built with this control; a cancelling ScheduledFocusTask calls back into updateSessionConfig
     * through it.
     */
    val focusMeteringSession = FocusMeteringSession(this, scheduler)
    val sessionOptions = MutableOptionsBundle.create()

    /** The one-off requests handed to the camera device. */
    val submittedRequests = ArrayList<CaptureConfig>()
    /**
     * Counts updateSessionConfig calls, so the first call returns 1.
     */
    private var updateId = 0L

    /** Puts the session's current regions into its options; returns the new update id. */
    fun updateSessionConfig(): Long {
        // Each call rewrites all three region options from the session's current arrays. Empty
        // arrays therefore replace any earlier regions.
        sessionOptions.insertOption(CaptureOptionHelper.optionFor(CaptureRequest.CONTROL_AF_REGIONS), focusMeteringSession.afRectangles)
        sessionOptions.insertOption(CaptureOptionHelper.optionFor(CaptureRequest.CONTROL_AE_REGIONS), focusMeteringSession.aeRectangles)
        sessionOptions.insertOption(CaptureOptionHelper.optionFor(CaptureRequest.CONTROL_AWB_REGIONS), focusMeteringSession.awbRectangles)
        return ++updateId
    }

    fun submitCaptureRequests(requests: List<CaptureConfig>) {
        // Requests are only recorded here, in order; this class never removes them.
        submittedRequests.addAll(requests)
    }

    /**
     * Example: the camera lists AF modes {0, 1} and mode 4 is asked. Mode 4 is absent, so AUTO (1)
     * is returned. A camera with no list gives 0.
     */
    fun getSupportedAfMode(mode: Int) =
        supported(cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES), mode, CaptureRequest.CONTROL_AF_MODE_AUTO)

    fun addCaptureResultListener(listener: CaptureResultHandler) {
        sessionCallback.resultListeners.add(listener)
    }

    /** Starts focus and metering; the future tells whether focus succeeded. */
    fun startFocusAndMetering(action: MeteringResult): Future<Any?> {
        val completer = Completer<Any?>()
        // The task runs synchronously on the caller's thread, and the future is returned only
        // afterwards, so it may already be done.
        app.tasks.TaskRunnable(focusMeteringSession, 21, completer, action).run()
        return completer.future
    }

    /**
     * Holds only the provider; the crop region is fetched on demand.
     */
    class ZoomControl(var cropRegionProvider: CropRegionProvider)

    companion object {
        fun getSupportedAeMode(characteristics: CameraCharacteristics, mode: Int) =
            supported(characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES), mode, CaptureRequest.CONTROL_AE_MODE_ON)

        /** [mode] if the camera lists it, else [fallback] if listed, else off. */
        private fun supported(modes: IntArray?, mode: Int, fallback: Int) =
            when {
                // A camera that reports no mode list gets 0, whatever mode was asked for.
                modes == null -> 0
                mode in modes -> mode
                // Example: AE mode 3 is asked on a camera listing {0, 1}. Mode 3 is absent and ON
                // (1) is listed, so the result is 1.
                fallback in modes -> fallback
                else -> 0
            }
    }
}

/** Focus and metering of one camera (started by app.tasks.TaskRunnable kind 21). */
class FocusMeteringSession(val cameraControl: Camera2CameraControl, val scheduler: ScheduledExecutorService) {
    /**
     * Set true when a camera is bound and false by unbindAll; nothing in this class reads it.
     */
    var isActive = false
    var previewAspectRatio: Rational? = null
    var template = CameraDevice.TEMPLATE_PREVIEW
    var focusResultListener: CaptureResultHandler? = null
    /**
     * The focus future still waiting. complete() and a cancelling ScheduledFocusTask both settle
     * it and then clear it.
     */
    var pendingCompleter: Completer<Any?>? = null
    var autoCancelFuture: ScheduledFuture<*>? = null
    var focusTimeoutFuture: ScheduledFuture<*>? = null
    /**
     * Empty means no regions. updateSessionConfig copies these three arrays into the session
     * options.
     */
    var afRectangles = emptyArray<MeteringRectangle>()
    var aeRectangles = emptyArray<MeteringRectangle>()
    var awbRectangles = emptyArray<MeteringRectangle>()
    /**
     * When false, FocusTimeoutListener completes on the first fresh result without waiting for an
     * AF lock.
     */
    var isAutoFocusRequested = false
    /**
     * Set by complete(); this class never resets it.
     */
    var isFocusCompleted = false
    /**
     * Counts every result the focus listener sees, including the stale ones it ignores.
     */
    var resultCount = 0
    /**
     * ScheduledFocusTask compares this with the id it was made with, so changing it turns every
     * earlier scheduled task into a no-op.
     */
    var focusRequestId = 0L

    /**
     * Up to [maxRegions] rectangles inside [cropRegion], one for each normalized point. A point is
     * placed on the preview, which shows the centre of the crop region at [aspectRatio] unless the
     * point has its own ratio.
     */
    fun getMeteringRectangles(points: List<FocusPoint>, maxRegions: Int, aspectRatio: Rational, cropRegion: Rect, mode: Int): List<MeteringRectangle> {
        // Width over height of the crop region; e.g. 4000x3000 gives 1.333.
        val cropRatio = cropRegion.width().toFloat() / cropRegion.height()
        // Points beyond maxRegions are dropped, maxRegions 0 gives an empty list, and a negative
        // value makes take throw.
        return points.take(maxRegions).map { point ->
            val ratio = (point.aspectRatio ?: aspectRatio).toFloat()
            var x = point.x
            var y = point.y
            // A preview wider than the crop region shows only a middle band of its height, so y is
            // pulled toward 0.5; otherwise x is. Example: ratio 1.778 (16:9) with crop ratio 1.333
            // maps y 0.0 to 0.5 - 0.5 * 0.75 = 0.125.
            if (ratio > cropRatio) y = 0.5f + (y - 0.5f) * cropRatio / ratio else x = 0.5f + (x - 0.5f) * ratio / cropRatio
            // Continuing the example: crop (0,0,4000,3000), x 0.5 and y 0.125 give centre (2000,
            // 375).
            val centerX = cropRegion.left + x * cropRegion.width()
            val centerY = cropRegion.top + y * cropRegion.height()
            // With size 0.1 the half sizes are 200 and 150, proportional to the crop region, not
            // to the preview.
            val halfWidth = point.size * cropRegion.width() / 2
            val halfHeight = point.size * cropRegion.height() / 2
            // toInt truncates toward zero; the example gives (1800, 225, 2200, 525).
            val rect = Rect((centerX - halfWidth).toInt(), (centerY - halfHeight).toInt(), (centerX + halfWidth).toInt(), (centerY + halfHeight).toInt())
            // Clips the rectangle to the crop region; the example rectangle already lies inside,
            // so it is unchanged.
            rect.intersect(cropRegion)
            // Every rectangle gets the maximum weight, so all points count equally.
            MeteringRectangle(rect, MeteringRectangle.METERING_WEIGHT_MAX)
        }
    }

    /** Ends the wait for focus: the pending completer learns whether focus succeeded. */
    internal fun complete(focused: Boolean) {
        isFocusCompleted = true
        // The completer is cleared right after, so a second call sets nothing.
        pendingCompleter?.set(focused)
        pendingCompleter = null
    }
}

/** Watches the capture results of a focus run until the session update and, if asked, AF have settled. */
class FocusTimeoutListener(private val session: FocusMeteringSession, private val waitForAf: Boolean, private val sessionUpdateId: Long) : CaptureResultHandler {
    override fun onCaptureResult(result: TotalCaptureResult): Boolean {
        session.resultCount++
        // Results of requests from before the session update carry older sequence ids.
        if (result.sequenceId < sessionUpdateId) return false
        var focused = false
        // Without waitForAf, or when AF was not requested, the first fresh result ends the wait as
        // not focused.
        if (waitForAf && session.isAutoFocusRequested) {
            val state = result.get(CaptureResult.CONTROL_AF_STATE)
            // Any other AF state, such as scanning, returns false, which keeps the listener for
            // the next result.
            if (state != CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED && state != CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) return false
            // NOT_FOCUSED_LOCKED also ends the wait, but reports false.
            focused = state == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
        }
        session.complete(focused)
        // true tells the caller to drop this listener.
        return true
    }
}

/** Kind 0 ends the wait for focus as not focused; kind 1 cancels focus and metering. Stale runs do nothing. */
class ScheduledFocusTask(private val session: FocusMeteringSession, private val requestId: Long, private val kind: Int) : Runnable {
    override fun run() {
        // A newer request has changed focusRequestId, so this run belongs to an earlier request
        // and does nothing.
        if (requestId != session.focusRequestId) return
        if (kind == 0) {
            session.complete(false)
            return
        }
        // Clearing the regions before updateSessionConfig writes empty region arrays into the
        // session options.
        session.afRectangles = emptyArray()
        session.aeRectangles = emptyArray()
        session.awbRectangles = emptyArray()
        session.isAutoFocusRequested = false
        // The pending future fails with OperationCanceledException instead of completing with
        // false.
        session.pendingCompleter?.setException(CameraControl.OperationCanceledException("Cancelled by cancelFocusAndMetering()"))
        session.pendingCompleter = null
        // The new update id is discarded here.
        session.cameraControl.updateSessionConfig()
    }
}

class NoOpCaptureCallback : q_2()
