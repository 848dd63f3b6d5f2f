/*
 * Runs one deferred unit of work chosen by an integer kind, casting the untyped target and payload
 * to the types that kind expects. The kinds cover several jobs: camera callback bookkeeping,
 * surface and image-writer teardown, a camera-list refresh and a runtime shutdown that each settle
 * a Completer, binding preview and frame analysis for two scanner activities, and forwarding log
 * strings to audio event sinks. Each instance holds only its three constructor values and keeps no
 * state between runs. A kind paired with the wrong argument types fails at its first cast with
 * ClassCastException. Any kind outside 0 to 14 hands the payload to a FrameSink.
 */
package app.tasks2

import android.graphics.PointF
import android.graphics.SurfaceTexture
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageWriter
import android.util.ArrayMap
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.View
import androidx.camera.camera2.internal.compat.CameraAccessExceptionCompat
import androidx.camera.core.CameraInfoUnavailableException
import androidx.camera.core.CameraUnavailableException
import androidx.camera.core.impl.ImageAnalysisConfig
import androidx.camera.core.impl.ImageOutputConfig
import androidx.camera.core.impl.LensFacingCameraFilter
import androidx.camera.core.impl.OptionsBundle
import androidx.camera.core.impl.S_2
import androidx.camera.core.impl.SessionConfig
import androidx.camera.core.impl.g0_2
import androidx.camera.view.PreviewView
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import app.dispatch.CameraErrors
import builders.UseCaseBuilder
import core.AnalysisUseCase
import core.CameraExecutor
import core.CameraIdentifier
import core.CameraRuntime
import core.CameraSelection
import core.FocusAction
import core.FocusPoint
import core.FrameData
import core.FrameSink
import core.SourceNode
import futures.ProviderFuture
import imaging.ImageWriterHolder
import players.PlayerHandle
import presence.CameraPresenceSource
import processing.ProcessingNode
import provider.CameraProvider
import provider.LifecycleBoundCamera
import sizes.CameraSizes
import vin.decoder.app.CenterFocusLayoutListener
import vin.decoder.app.FrameAnalyzer
import vin.decoder.app.ScannerAnalyzer
import vin.decoder.app.TouchFocusLayoutListener
import vin.decoder.app.TouchFocusListener
import vin.decoder.app.VinRecognizeActivity
import vin.decoder.app.VinScannerActivity
import xyz.luan.audioplayers.AudioplayersPlugin
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs one of several deferred tasks; [kind] selects the task, [target] and [payload] are its inputs. */
class TaskRunnable(
    @JvmField val kind :Int,
    @JvmField val target :Any?,
    @JvmField val payload :Any?
) :Runnable
{
    override fun run()
    {
        when (kind)
        {
            // Kind 0 removes the callback from both the callback set and the executor map, so
            // neither keeps an entry the other lacks. A callback that is not present leaves both
            // collections unchanged.
            0 -> {
                // After this bare cast statement, Kotlin smart-casts target for the rest of the
                // branch, so later lines use it as CaptureControl without a new variable.
                target as CaptureControl
                val callbacks = target.callbackSet
                val callback = payload as androidx.camera.core.impl.q_2?
                (callbacks.callbacks as HashSet<Any?>).remove(callback)
                (callbacks.executors as ArrayMap<Any?, Any?>).remove(callback)
            }

            1 ->
            {
                target as androidx.camera.camera2.internal.compat.d_2
                // Drop every handler that reports it is done with this capture result.
                val completedHandlers = HashSet<CaptureResultHandler>()
                // Finished handlers are collected first and removed after the loop. Removing from
                // a HashSet while a for loop iterates it would throw
                // ConcurrentModificationException.
                val handlers = target.c as HashSet<CaptureResultHandler>
                for (handler in handlers)
                {
                    // Every handler is offered the same TotalCaptureResult. A true return marks
                    // the handler for removal, and a false return keeps it for later results.
                    if (handler.onCaptureResult(payload as TotalCaptureResult)) {
                        completedHandlers.add(handler)
                    }
                }
                if (!completedHandlers.isEmpty()) {
                    handlers.removeAll(completedHandlers)
                }
            }

            2 ->
            {
                // Kind 2 always reports the surface-needs-reset error, passing the payload session
                // config, which may be null, to the listener.
                val state = SessionConfig.SessionError.SESSION_ERROR_SURFACE_NEEDS_RESET
                (target as SessionConfig.ErrorListener).onError(payload as SessionConfig?, state)
            }

            // Kind 3 releases the Surface first and then the SurfaceTexture. A null payload fails
            // the non-null cast, so the texture must be present.
            3 ->
            {
                (target as Surface).release()
                (payload as SurfaceTexture).release()
            }

            4 ->
            {
                target as CameraRunner
                val cameraId = payload as String?
                target.debugLog("Use case $cameraId INACTIVE", null)
                val useCaseAttachInfo = target.useCaseTracker.attachInfo
                // Clearing active drops it only if attached is also false. An unknown id changes
                // nothing, but the session is still updated below.
                if (useCaseAttachInfo.containsKey(cameraId)) {
                    // The !! is backed by the containsKey check just above. Example: an entry with
                    // attached true stays with active now false, while one with attached false is
                    // removed.
                    val attachState = useCaseAttachInfo[cameraId]!!
                    attachState.active = false
                    if (!attachState.attached) {
                        useCaseAttachInfo.remove(cameraId)
                    }
                }
                target.updateSession()
            }

            5 ->
            {
                // Kind 5 maps each id from the manager to a CameraIdentifier holding a one-element
                // id list. It publishes the result to observers before the completer is set.
                target as CameraPresenceSource
                val completer = payload as Completer<Any?>
                try {
                    val cameraList = (target.cameraManager as androidx.camera.camera2.internal.compat.q_2).c()
                    val cameraListCompat = cameraList.map { cameraId -> CameraIdentifier(arrayListOf(cameraId), null) }
                    Log.d("Camera2PresenceSrc", "[FetchData] Refreshed camera list: ${cameraListCompat.joinToString()}")
                    target.publish(cameraListCompat, null)
                    completer.set(cameraListCompat)
                } catch (e: CameraAccessExceptionCompat) {
                    Log.e("Camera2PresenceSrc", "[FetchData] Failed to get camera list for refresh.", e)
                    // On CameraAccessExceptionCompat, the converted CameraUnavailableException is
                    // published with a null list and also fails the completer, so observers and
                    // the future see the same error.
                    val cue: CameraUnavailableException = CameraErrors.toUnavailable(e)
                    target.publish(null, cue)
                    completer.setException(cue)
                }
            }

            6 ->
            {
                (target as S_2).f()
                // Kind 6 calls f on the target first, then marks the holder inactive before
                // closing its writer. A null writer is skipped.
                val eventCallback = payload as ImageWriterHolder
                (eventCallback.active as AtomicBoolean).set(false)
                val eventListener = eventCallback.imageWriter as ImageWriter?
                eventListener?.close()
            }

            7 ->
            {
                // Kind 7 builds a preview tied to the activity's PreviewView and an analysis use
                // case sized from the camera's output sizes. It then binds both to the activity's
                // lifecycle.
                target as VinRecognizeActivity
                val plannerFuture = payload as ProviderFuture
                val preview = UseCaseBuilder(7).buildPreview()
                preview.setSurfaceProvider((target.view.previewView as PreviewView).surfaceProvider)

                // When outputSizes returns null, no sort or search happens and the analysis target
                // falls back to 2000 by 2000 below.
                val sizeArray :Array<Size>? = CameraSizes.outputSizes(target)
                if (sizeArray != null && sizeArray.size > 1) {
                    sizeArray.sortWith(androidx.coordinatorlayout.widget.i_2(3))
                }
                // Take the last size whose width lies between 700 and 2000, else the last size.
                var vinSize :Size? = sizeArray?.last()
                if (sizeArray != null) {
                    for (size in sizeArray) {
                        // The loop never stops early, so the latest in-range size in array order
                        // wins. Example, with the array ordered 1280x720, 1920x1080, 1920x1440,
                        // 3840x2160: 1920x1440 is picked.
                        if (size.width in 700..2000) {
                            vinSize = size
                        }
                    }
                }
                val widest = vinSize
                // For a non-empty array this list always contains the chosen size itself, so the
                // grouping below has at least one group.
                val sameWidth = sizeArray?.filter { size ->
                    widest != null && size.width == widest.width
                }
                // Among the sizes of that width, pick from the most frequent height.
                if (sameWidth != null) {
                    val map = sameWidth.groupBy { size ->
                        size.height
                    }
                    // groupBy keeps heights in order of first appearance, and maxBy returns the
                    // first group on a tie. Continuing the example, 1080 and 1440 occur once each,
                    // so 1920x1080 replaces 1920x1440.
                    val entry = map.maxBy { entry ->
                        entry.value.size
                    }
                    entry.value.firstOrNull()?.let { vinSize = it }
                }

                val analysisBuilder = UseCaseBuilder(5)
                val options = analysisBuilder.options
                options.insertOption(ImageAnalysisConfig.OPTION_BACKPRESSURE_STRATEGY, 0)
                // Width and height are swapped into the target, so 1920x1080 becomes Size(1080,
                // 1920). With no size chosen, the target is 2000 by 2000.
                options.insertOption(ImageOutputConfig.OPTION_TARGET_RESOLUTION, Size(vinSize?.height ?: 2000, vinSize?.width ?: 2000))
                val analysisConfig = ImageAnalysisConfig(OptionsBundle.from(options))
                ImageOutputConfig.validateConfig(analysisConfig)
                val imageAnalyzer = AnalysisUseCase(analysisConfig)
                // Frames for analysis are delivered on the activity's camera executor to a
                // FrameAnalyzer.
                imageAnalyzer.setAnalyzer(target.cameraExecutor, FrameAnalyzer(target, 0))

                // 1 selects the back-facing lens.
                val selectorCam = CameraSelection(LinkedHashSet<LensFacingCameraFilter>().apply {
                    add(LensFacingCameraFilter(1))
                })

                try {
                    // Any exception from fetching the provider, unbinding, binding or the casts is
                    // caught by the outer handler and only logged.
                    val plannerB = plannerFuture.get() as CameraProvider
                    // Existing bindings are dropped before the preview and analysis pair is bound
                    // to the activity's lifecycle.
                    plannerB.cameras.unbindAll()
                    val cameraPlanner = plannerB.bindToLifecycle(target, selectorCam, preview, imageAnalyzer)
                    target.onCameraBound(cameraPlanner as LifecycleBoundCamera)

                    // Touch to focus, once the preview has been laid out.
                    val touchView :View = target.view.previewView as PreviewView
                    // A zero measured size means no layout pass has happened yet. The layout
                    // listener receives the same view, activity and camera so it can attach the
                    // touch handler later.
                    if (touchView.measuredWidth > 0 && touchView.measuredHeight > 0) {
                        val listenedView :View = target.view.previewView as PreviewView
                        listenedView.setOnTouchListener(TouchFocusListener(target, cameraPlanner, 0))
                    } else {
                        touchView.viewTreeObserver.addOnGlobalLayoutListener(
                            TouchFocusLayoutListener(touchView, target, cameraPlanner, 0)
                        )
                    }

                    // Focus at the center of the preview.
                    val centerView :View = target.view.previewView as PreviewView
                    if (centerView.measuredWidth > 0 && centerView.measuredHeight > 0) {
                        // The coordinates are normalized, so 0.5, 0.5 is the center at any view
                        // size, with a region size of 0.15 and no aspect ratio.
                        val point = PointF(0.5f, 0.5f)
                        val factory = FocusPoint()
                        factory.x = point.x
                        factory.y = point.y
                        factory.size = 0.15f
                        factory.aspectRatio = null

                        // A CameraInfoUnavailableException from starting focus is logged here and
                        // does not reach the outer catch, so the binding stays in place.
                        try {
                            val actionBuilder = FocusAction(factory)
                            actionBuilder.setAutoCancelUnit(TimeUnit.MILLISECONDS)
                            val action = FocusAction(actionBuilder)
                            cameraPlanner.control().startFocusAndMetering(action)
                        } catch (e: CameraInfoUnavailableException) {
                            Log.d("ERROR", "cannot access camera", e)
                        }

                    } else {
                        // Without a measured size, centering is deferred to
                        // CenterFocusLayoutListener with the same view and camera.
                        centerView.viewTreeObserver.addOnGlobalLayoutListener(
                            CenterFocusLayoutListener(centerView, cameraPlanner, 0)
                        )
                    }
                } catch (ex :Exception) {
                    Log.e("myLogs", "Use case binding failed", ex)
                }
            }
            8 ->
            {
                // Kind 8 repeats kind 7 for VinScannerActivity. It differs only in the comparator
                // argument, the ScannerAnalyzer that receives frames, and the 1 passed to both
                // focus listeners in place of 0.
                target as VinScannerActivity
                val plannerPromise = payload as ProviderFuture
                val preview = UseCaseBuilder(7).buildPreview()
                preview.setSurfaceProvider((target.view.previewView as PreviewView).surfaceProvider)

                val sizeArray :Array<Size>? = CameraSizes.outputSizes(target)
                if (sizeArray != null && sizeArray.size > 1) {
                    sizeArray.sortWith(androidx.coordinatorlayout.widget.i_2(4))
                }
                // Take the last size whose width lies between 700 and 2000, else the last size.
                var resolution :Size? = sizeArray?.last()
                if (sizeArray != null) {
                    for (size in sizeArray) {
                        if (size.width in 700..2000) {
                            resolution = size
                        }
                    }
                }
                val widest = resolution
                val sameWidth = sizeArray?.filter { size ->
                    widest != null && size.width == widest.width
                }
                // Among the sizes of that width, pick from the most frequent height.
                if (sameWidth != null) {
                    val map = sameWidth.groupBy { size ->
                        size.height
                    }
                    val entry = map.maxBy { entry ->
                        entry.value.size
                    }
                    entry.value.firstOrNull()?.let { resolution = it }
                }

                val analysisBuilder = UseCaseBuilder(5)
                val options = analysisBuilder.options
                options.insertOption(ImageAnalysisConfig.OPTION_BACKPRESSURE_STRATEGY, 0)
                // As in kind 7, the chosen width and height are swapped into the target size, and
                // 2000 by 2000 is used when no size was found.
                options.insertOption(ImageOutputConfig.OPTION_TARGET_RESOLUTION, Size(resolution?.height ?: 2000, resolution?.width ?: 2000))
                val analysisConfig = ImageAnalysisConfig(OptionsBundle.from(options))
                ImageOutputConfig.validateConfig(analysisConfig)
                val imageAnalyzer = AnalysisUseCase(analysisConfig)
                imageAnalyzer.setAnalyzer(target.cameraExecutor, ScannerAnalyzer(target))

                // 1 selects the back-facing lens.
                val cameraSelector = CameraSelection(LinkedHashSet<LensFacingCameraFilter>().apply {
                    add(LensFacingCameraFilter(1))
                })

                try {
                    // Failures from here on are only logged, as in kind 7.
                    val plannerB = plannerPromise.get() as CameraProvider
                    plannerB.cameras.unbindAll()
                    val cameraPlanner = plannerB.bindToLifecycle(target, cameraSelector, preview, imageAnalyzer)
                    target.onCameraBound(cameraPlanner as LifecycleBoundCamera)

                    // Touch to focus, once the preview has been laid out.
                    val touchView :View = target.view.previewView as PreviewView
                    if (touchView.measuredWidth > 0 && touchView.measuredHeight > 0) {
                        val listenedView :View = target.view.previewView as PreviewView
                        listenedView.setOnTouchListener(TouchFocusListener(target, cameraPlanner, 1))
                    } else {
                        touchView.viewTreeObserver.addOnGlobalLayoutListener(
                            TouchFocusLayoutListener(touchView, target, cameraPlanner, 1)
                        )
                    }

                    // Focus at the center of the preview.
                    val centerView :View = target.view.previewView as PreviewView
                    if (centerView.measuredWidth > 0 && centerView.measuredHeight > 0) {
                        val point = PointF(0.5f, 0.5f)
                        val factory = FocusPoint()
                        factory.x = point.x
                        factory.y = point.y
                        factory.size = 0.15f
                        factory.aspectRatio = null

                        try {
                            val actionBuilder = FocusAction(factory)
                            actionBuilder.setAutoCancelUnit(TimeUnit.MILLISECONDS)
                            val action = FocusAction(actionBuilder)
                            cameraPlanner.control().startFocusAndMetering(action)
                        } catch (e: CameraInfoUnavailableException) {
                            Log.d("ERROR", "cannot access camera", e)
                        }

                    } else {
                        centerView.viewTreeObserver.addOnGlobalLayoutListener(
                            CenterFocusLayoutListener(centerView, cameraPlanner, 1)
                        )
                    }
                } catch (ex :Exception) {
                    Log.e("myLogs", "Use case binding failed", ex)
                }
            }
            9 ->
            {
                // Kind 9 sends the payload string as an audio.onLog event. A missing globalEvents
                // raises the same exception type and message as reading an unset lateinit
                // property.
                target as AudioplayersPlugin
                val value = payload as String
                val events = target.globalEvents
                    ?: throw UninitializedPropertyAccessException("lateinit property globalEvents has not been initialized")
                events.success("audio.onLog", hashMapOf("value" to value))
            }
            10 ->
            {
                // Kind 10 sends the same log event through one player's event sink, without a null
                // check.
                target as PlayerHandle
                val message = payload as String
                target.events.success("audio.onLog", hashMapOf("value" to message))
            }
            11 ->
            {
                // Kinds 11 and 14 call a on the payload with the target. Only the target's type
                // differs between them.
                val obj = target as ProcessingNode
                (payload as g0_2).a(obj)
            }
            12 ->
            {
                // Kind 12 shuts the runtime down in a fixed order: clear the registry, release
                // resources, stop the scheduler thread, then complete with null. Anyone waiting on
                // the completer sees completion only after teardown.
                target as CameraRuntime
                val completer = payload as Completer<Any?>
                val environment = target.environment
                val registry = environment.stateRegistry
                // All four collections and openCount are reset under one lock, so other code
                // synchronizing on registry.lock never sees a partly cleared registry.
                synchronized(registry.lock) {
                    registry.cameraStates.clear()
                    registry.cameraIds.clear()
                    registry.pendingOpens.clear()
                    registry.listeners.clear()
                    registry.openCount = 0
                }
                environment.resources.release()
                // With no scheduler thread, the executor is left alone. Otherwise a CameraExecutor
                // is deinitialized before the thread quits, and executors of other types are not
                // touched.
                if (target.schedulerThread != null) {
                    val executor = target.executor
                    if (executor is CameraExecutor) {
                        executor.deinit()
                    }
                    target.schedulerThread.quit()
                }
                completer.set(null)
            }
            13 ->
            {
                (target as S_2).f()
                // Kind 13 calls f on the target and then on the payload, which is skipped when
                // null.
                val memorizedMeta = payload as S_2?
                memorizedMeta?.f()
            }
            14 ->
            {
                val obj = target as SourceNode
                (payload as g0_2).a(obj)
            }
            else ->
                (target as FrameSink).accept(payload as FrameData?)
        }
    }

}
