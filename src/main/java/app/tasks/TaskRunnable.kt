/*
 * Runs one of many unrelated small tasks, chosen by the integer `kind` given at construction. The
 * receiver and two arguments are stored as untyped values and cast inside the matching branch, so
 * a wrong combination of kind and arguments fails with a ClassCastException only when `run()`
 * executes. The branches cover emoji font loading, choosing between two runnables, camera surface
 * and focus-metering work, LiveData observer changes, fragment transitions, Firebase and WebView
 * plugin helpers, and audio player teardown. There is no shared state between branches, and every
 * `kind` outside 0 to 23 falls through to the audio error-event branch.
 */
package app.tasks

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.MeteringRectangle
import android.util.ArrayMap
import android.util.Log
import android.util.Rational
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.camera.camera2.internal.compat.d_2
import androidx.camera.camera2.internal.compat.f_2
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraUnavailableException
import androidx.camera.core.Logger
import androidx.camera.core.impl.F_2
import androidx.camera.core.impl.MutableOptionsBundle
import androidx.camera.core.impl.OptionPriority
import androidx.camera.core.impl.OptionsBundle
import androidx.camera.core.impl.S_2
import androidx.camera.core.impl.a_2
import androidx.camera.core.impl.l0_2
import androidx.camera.core.impl.q_2
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.concurrent.futures.o_2
import androidx.fragment.app.F0_2
import androidx.fragment.app.e_2
import androidx.fragment.app.n_2
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.google.android.gms.common.util.BiConsumer
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.internal.common.Utils
import com.google.firebase.remoteconfig.internal.ConfigContainer
import com.google.firebase.remoteconfig.internal.ConfigGetParameterHandler

import io.flutter.embedding.android.KeyEmbedderResponder
import io.flutter.embedding.android.KeyboardMap
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.crashlytics.FlutterFirebaseCrashlyticsPlugin
import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigPlugin
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi

import java.util.ArrayList
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import monitoring.RequestMonitor

import app.tasks2.FocusTimeoutListener
import app.tasks2.ScheduledFocusTask
import app.tasks2.NoOpCaptureCallback
import app.tasks2.FocusMeteringSession
import app.tasks2.Camera2CameraControl
import app.tasks2.CropRegionProvider

import options.CaptureOptionHelper

import camera.MeteringResult
import camera.SurfaceRequest

import observers.LiveDataHolder
import dispatch.MapEntryDispatcher
import emoji.EmojiLoadCallback
import emojiconfig.EmojiConfigFactory
import events.ChangeNotifier
import events.MapKey
import events.SurfaceCallback
import player.PlayerHolder
import preview.SurfaceViewImplHolder
import state.ToggleState

import xyz.luan.audioplayers.AudioplayersPlugin

/**
 * The meaning of `receiver`, `argFirst` and `argSecond` changes with `kind`; in kind 6 the
 * receiver is a nullable exception rather than a target object. All four fields are read-only, so
 * running the same instance again repeats the same branch.
 */
class TaskRunnable(val receiver: Any?, val kind: Int, val argFirst: Any?, val argSecond: Any?) : Runnable {

    /**
     * Only the branch matching `kind` is evaluated, and each branch casts just the fields it uses.
     */
    override fun run() {
        when (kind) {
            // Kind 0 loads an emoji font on the given pool. A missing config, or any other
            // Throwable (including a failed cast below), is sent to the catch block so the
            // callback is told about it.
            0 -> {
                val initializer = receiver as EmojiInitializer
                val loaderCallback = argFirst as EmojiLoadCallback
                val compatPool = argSecond as ThreadPoolExecutor
                try {
                    val fontResponse = EmojiConfigFactory.create(initializer.context)
                    if (fontResponse == null) {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    }
                    val fontLoaderState = fontResponse.metadataLoader as FontLoaderState
                    // The executor is stored on the loader state before `load()` is called, so it
                    // is already in place when loading begins.
                    synchronized(fontLoaderState.lock) {
                        fontLoaderState.loadingExecutor = compatPool
                    }
                    // On success the pool is not shut down here, because the result callback also
                    // holds it.
                    fontResponse.metadataLoader.load(FontResultCallback(loaderCallback, compatPool))
                } catch (throwable: Throwable) {
                    // On failure the callback is notified first and the pool is then shut down, so
                    // no further work is accepted on it.
                    loaderCallback.onFailed(throwable)
                    compatPool.shutdown()
                }
            }
            // Kind 1 runs exactly one of the two runnables, chosen by the notifier's `active` flag
            // at run time rather than at construction.
            1 -> {
                val propertyChangeObserver = receiver as ChangeNotifier
                val onChanged = argFirst as Runnable
                val onChangedAsync = argSecond as Runnable
                if (propertyChangeObserver.active) {
                    onChanged.run()
                } else {
                    onChangedAsync.run()
                }
            }
            // Kind 2 forwards the key in `argFirst` and the entry in `argSecond` to the
            // dispatcher.
            2 -> {
                val dispatcher = receiver as MapEntryDispatcher<*, *>
                val entry = argSecond as Map.Entry<*, *>
                dispatcher.dispatch(argFirst as MapKey, entry)
            }
            // Kind 3 follows the same pattern as kind 1, keyed on `enabled`. For example, with
            // `enabled` false only `argSecond` runs.
            3 -> {
                val toggle = receiver as ToggleState
                val whenEnabled = argFirst as Runnable
                val whenDisabled = argSecond as Runnable
                if (toggle.enabled) {
                    whenEnabled.run()
                } else {
                    whenDisabled.run()
                }
            }
            // Kind 4 handles a new surface request. Any pending request is cleared first in both
            // paths.
            4 -> {
                val surfaceViewImplHolder = receiver as SurfaceViewImplHolder
                val surfaceViewImpl = surfaceViewImplHolder.surfaceCallback
                surfaceViewImpl.clearPendingRequest()
                // The decline flag is one-shot: it is reset before declining, so only this request
                // is refused. The cancellation completer is then completed with null.
                if (surfaceViewImpl.declineNextRequest) {
                    surfaceViewImpl.declineNextRequest = false
                    val surfaceRequest = argFirst as SurfaceRequest
                    surfaceRequest.declineSurface()
                    surfaceRequest.cancellationCompleter.set(null)
                } else {
                    // The request, its listener and its resolution are stored, and
                    // `surfaceProvided` is reset before the attempt so that a stale true value
                    // cannot skip it.
                    surfaceViewImpl.surfaceRequest = argFirst as SurfaceRequest
                    surfaceViewImpl.surfaceListener = argSecond as SurfaceCallback
                    val size = surfaceViewImpl.surfaceRequest.resolution
                    surfaceViewImpl.targetSize = size
                    surfaceViewImpl.surfaceProvided = false
                    // If no surface can be provided yet, the holder is fixed to the requested size
                    // (for example 1920x1080), and the next surface is created at that size.
                    if (!surfaceViewImpl.tryProvideSurface()) {
                        Logger.d("SurfaceViewImpl", "Wait for new Surface creation.")
                        surfaceViewImpl.owner.surfaceView.getHolder().setFixedSize(size.width, size.height)
                    }
                }
            }
            // Kind 5 passes the session in `argFirst` and the surface in `argSecond` to the
            // listener held by the receiver.
            5 -> {
                val onSurfacePreparedListener = receiver as f_2
                val onSurfacePrepared = onSurfacePreparedListener.a
                onSurfacePrepared.onSurfacePrepared(argFirst as CameraCaptureSession, argSecond as Surface)
            }
            // Kind 6 uses a null receiver to mean success. `argSecond` is cast only on that path,
            // so it can hold anything when an exception is given.
            6 -> {
                val exception = receiver as CameraUnavailableException?
                val captureCallbackAccess = argFirst as a_2
                if (exception != null) {
                    captureCallbackAccess.b.onError(exception)
                } else {
                    captureCallbackAccess.b.G(argSecond as List<F_2>)
                }
            }
            // Kind 7 removes `observer` from the LiveData of the first element whose `e()` equals
            // `key`. Nothing happens if no element matches, or if that element's `a()` is null.
            7 -> {
                val backStack = receiver as ArrayList<*>
                val observer = argFirst as Observer<Any?>
                val key = argSecond as String
                try {
                    // Each element is cast while searching, and only IllegalArgumentException is
                    // swallowed below, so an element of another type still throws.
                    val view = backStack.firstOrNull {
                        (it as F_2).e() == key
                    } as F_2?
                    if (view != null) {
                        val liveData = view.a()
                        if (liveData != null) {
                            liveData.removeObserver(observer)
                        }
                    }
                } catch (ignore: IllegalArgumentException) {
                }
            }
            // Kind 8 swaps observers on one LiveData.
            8 -> {
                val liveDataObserverAccess = receiver as LiveDataHolder
                val liveData = liveDataObserverAccess.liveData as LiveData<Any?>
                val lastObserver = argFirst as l0_2<Any?>?
                if (lastObserver != null) {
                    liveData.removeObserver(lastObserver)
                }
                liveData.observeForever(argSecond as l0_2<Any?>)
            }
            // Kind 9 ends the view transition on the container before passing `transitionInfo` on,
            // so that step runs after the container has released the view.
            9 -> {
                val container = receiver as ViewGroup
                val view = argFirst as View
                val transitionInfo = argSecond as e_2
                container.endViewTransition(view)
                transitionInfo.c.a.c(transitionInfo)
            }
            // Kind 10 reads from the out fragment (`argFirst`) when `o` is true and from the in
            // fragment (`receiver`) otherwise; the returned value is not used.
            10 -> {
                val transitionInfo = this.argSecond as n_2
                val inFragment = (this.receiver as F0_2).c
                val outFragment = (this.argFirst as F0_2).c
                if (transitionInfo.o) {
                    outFragment.getEnterTransitionCallback()
                } else {
                    inFragment.getEnterTransitionCallback()
                }
            }
            // Kind 11 hands the callable, the executor and the completion source unchanged to a
            // static helper.
            11 -> {
                Utils.e(receiver as Callable<*>, this.argFirst as Executor, this.argSecond as TaskCompletionSource<*>)
            }
            // Kind 12 passes the consumer in `receiver`, the key in `argFirst` and the container
            // in `argSecond`.
            12 -> {
                val backgroundExecutor = receiver as BiConsumer<String, ConfigContainer>
                val key = argFirst as String
                ConfigGetParameterHandler.a(backgroundExecutor, key, argSecond as ConfigContainer)
            }
            // Kind 13 forwards the responder, key pair and key event in that order.
            13 -> {
                KeyEmbedderResponder.a(receiver as KeyEmbedderResponder, argFirst as KeyboardMap.KeyPair, argSecond as KeyEvent)
            }
            // Kinds 14, 16 and 17 pass the plugin, then the app or map, then the completion
            // source.
            14 -> {
                val taskCompletionSource = this.argSecond as TaskCompletionSource<*>
                FlutterFirebaseCorePlugin.d(receiver as FlutterFirebaseCorePlugin, this.argFirst as FirebaseApp, taskCompletionSource)
            }
            15 -> {
                // Kind 15 differs from kind 14 in argument order: the completion source comes
                // before the app.
                val onCompleteListener = argFirst as TaskCompletionSource<*>
                val currentContext = argSecond as FirebaseApp
                FlutterFirebaseCrashlyticsPlugin.a(receiver as FlutterFirebaseCrashlyticsPlugin, onCompleteListener, currentContext)
            }
            16 -> {
                val taskCompletionSource = this.argSecond as TaskCompletionSource<*>
                FirebaseRemoteConfigPlugin.b(receiver as FirebaseRemoteConfigPlugin, this.argFirst as FirebaseApp, taskCompletionSource)
            }
            17 -> {
                val taskCompletionSource = this.argSecond as TaskCompletionSource<*>
                // In kind 17 the middle argument is a map rather than a FirebaseApp.
                FlutterFirebaseMessagingPlugin.m(receiver as FlutterFirebaseMessagingPlugin, this.argFirst as Map<*, *>, taskCompletionSource)
            }
            // Kinds 18 and 19 forward the same WebView and request pair to two different client
            // implementations.
            18 -> {
                WebViewClientProxyApi.WebViewClientCompatImpl.o(receiver as WebViewClientProxyApi.WebViewClientCompatImpl,
                    this.argFirst as WebView, this.argSecond as WebResourceRequest)
            }
            19 -> {
                WebViewClientProxyApi.WebViewClientImpl.i(receiver as WebViewClientProxyApi.WebViewClientImpl,
                    this.argFirst as WebView, this.argSecond as WebResourceRequest
                )
            }
            // Kind 20 registers a callback together with the executor it should run on.
            20 -> {
                val options = receiver as Camera2CameraControl
                val selectedOptions = options.captureCallbacks
                val callback = this.argSecond as q_2
                (selectedOptions.callbacks as HashSet<q_2>).add(callback)
                (selectedOptions.executors as ArrayMap<q_2, Executor>)[callback] = argFirst as Executor
            }
            // Kind 21 starts a focus and metering run. It fails the completer at once if the
            // camera is not active.
            21 -> {
                val pendingResult = receiver as FocusMeteringSession
                val completer = argFirst as Completer<Any?>
                val scalerCropRegionProvider = argSecond as MeteringResult
                if (!pendingResult.isActive) {
                    completer.setException(CameraControl.OperationCanceledException("Camera is not active."))
                } else {
                    val crop = (pendingResult.cameraControl.zoomControl.cropRegionProvider as CropRegionProvider).getCropRegion()
                    // When there is no preview aspect ratio, the crop region's own ratio is used
                    // instead; for example, a 4000x3000 crop gives Rational(4000, 3000).
                    val actualCrop = pendingResult.previewAspectRatio ?: let {
                        val crop1 = (pendingResult.cameraControl.zoomControl.cropRegionProvider as CropRegionProvider).getCropRegion()
                        Rational(crop1.width(), crop1.height())
                    }

                    // A camera that does not report a maximum region count gets 0 here, and 0 is
                    // passed on as the limit for that kind of region.
                    val maxAf = (pendingResult.cameraControl.cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) as Int?) ?: 0
                    val meteringRectangleAf = pendingResult.getMeteringRectangles(scalerCropRegionProvider.afPoints, maxAf, actualCrop, crop, 1)

                    val maxAe = (pendingResult.cameraControl.cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) as Int?) ?: 0
                    val meteringRectangleAe = pendingResult.getMeteringRectangles(scalerCropRegionProvider.aePoints, maxAe, actualCrop, crop, 2)

                    val maxAwb = (pendingResult.cameraControl.cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB) as Int?) ?: 0
                    val meteringRectangleAwb = pendingResult.getMeteringRectangles(scalerCropRegionProvider.awbPoints, maxAwb, actualCrop, crop, 4)

                    // The request is rejected only if AF, AE and AWB all produce no rectangles. If
                    // any one produces some, the run goes ahead.
                    if (meteringRectangleAf.isEmpty() &&
                        meteringRectangleAe.isEmpty() &&
                        meteringRectangleAwb.isEmpty()) {
                        completer.setException(IllegalArgumentException(
                            "None of the specified AF/AE/AWB MeteringPoints is supported on this camera."))
                    } else {
                        // The previous run is cancelled before the new one is set up: its listener
                        // is removed and its completer is failed with OperationCanceledException.
                        val previousListener = pendingResult.focusResultListener
                        val callbackManager = pendingResult.cameraControl.sessionCallback
                        (callbackManager.resultListeners as HashSet<Any?>).remove(previousListener)
                        val previousCompleter = pendingResult.pendingCompleter
                        if (previousCompleter != null) {
                            previousCompleter.setException(CameraControl.OperationCanceledException(
                                "Cancelled by another startFocusAndMetering()"))
                            // The pending completer is cleared after failing, so it cannot be
                            // failed twice.
                            pendingResult.pendingCompleter = null
                        }
                        (pendingResult.cameraControl.sessionCallback.resultListeners as HashSet<Any?>).remove(null)
                        val scheduledFuture = pendingResult.autoCancelFuture
                        if (scheduledFuture != null) {
                            scheduledFuture.cancel(true)
                            pendingResult.autoCancelFuture = null
                        }
                        // The new completer is stored only after the old one has been failed, so
                        // at most one completer is pending.
                        pendingResult.pendingCompleter = completer
                        val regions: Array<MeteringRectangle> = meteringRectangleAf.toTypedArray()
                        val regions2: Array<MeteringRectangle> = meteringRectangleAe.toTypedArray()
                        val regions3: Array<MeteringRectangle> = meteringRectangleAwb.toTypedArray()
                        val currentListener = pendingResult.focusResultListener
                        val cameraControl = pendingResult.cameraControl
                        (cameraControl.sessionCallback.resultListeners as HashSet<Any?>).remove(currentListener)
                        val autoCancelFuture = pendingResult.autoCancelFuture
                        if (autoCancelFuture != null) {
                            autoCancelFuture.cancel(true)
                            pendingResult.autoCancelFuture = null
                        }
                        val scheduledFuture2 = pendingResult.focusTimeoutFuture
                        if (scheduledFuture2 != null) {
                            scheduledFuture2.cancel(true)
                            pendingResult.focusTimeoutFuture = null
                        }
                        // The rectangles are stored before `updateSessionConfig()` is called, so
                        // the updated session config can read them.
                        pendingResult.afRectangles = regions
                        pendingResult.aeRectangles = regions2
                        pendingResult.awbRectangles = regions3
                        // Autofocus is requested only when there is at least one AF rectangle.
                        // Otherwise focus is marked complete straight away. Both paths keep the id
                        // returned by `updateSessionConfig()`.
                        val sessionUpdateId = if (regions.size > 0) {
                            pendingResult.isAutoFocusRequested = true
                            pendingResult.isFocusCompleted = false
                            val updateId = cameraControl.updateSessionConfig()
                            // Send the autofocus trigger right away while the camera is active
                            if (pendingResult.isActive) {
                                val builder = S_2()
                                builder.c = pendingResult.template
                                builder.d = true
                                val bundle = MutableOptionsBundle.create()
                                // CONTROL_AF_TRIGGER is set to 1, which is
                                // CONTROL_AF_TRIGGER_START in Camera2. The AE mode below is
                                // inserted at HIGH_PRIORITY_REQUIRED.
                                bundle.insertOption(CaptureOptionHelper.optionFor(CaptureRequest.CONTROL_AF_TRIGGER), 1)
                                val aeMode = Camera2CameraControl.getSupportedAeMode(pendingResult.cameraControl.cameraCharacteristics, 1)
                                bundle.insertOption(
                                    CaptureOptionHelper.optionFor(CaptureRequest.CONTROL_AE_MODE),
                                    OptionPriority.HIGH_PRIORITY_REQUIRED,
                                    aeMode
                                )
                                builder.c(CaptureOptionHelper(OptionsBundle.from(bundle), 0))
                                builder.b(NoOpCaptureCallback())
                                // The trigger goes out as a one-element list of capture requests.
                                pendingResult.cameraControl.submitCaptureRequests(Collections.singletonList(builder.d()))
                            }
                            updateId
                        } else {
                            pendingResult.isAutoFocusRequested = false
                            pendingResult.isFocusCompleted = true
                            cameraControl.updateSessionConfig()
                        }
                        // The result count is reset before the new listener is registered, so the
                        // count starts from zero for this run.
                        pendingResult.resultCount = 0
                        // This flag is true only when `getSupportedAfMode(1)` returns 1, and it is
                        // passed on to the listener.
                        val isAutoExposureEnabled =
                            cameraControl.getSupportedAfMode(1) == 1
                        // The listener receives the session update id from above together with the
                        // flag.
                        val listener = FocusTimeoutListener(pendingResult, isAutoExposureEnabled, sessionUpdateId)
                        pendingResult.focusResultListener = listener
                        cameraControl.addCaptureResultListener(listener)
                        // The request id is incremented and given to both scheduled tasks; for
                        // example, a previous id of 6 gives both tasks 7.
                        val requestId = pendingResult.focusRequestId + 1
                        pendingResult.focusRequestId = requestId
                        val runnable = ScheduledFocusTask(pendingResult, requestId, 0)
                        val timeUnit = TimeUnit.MILLISECONDS
                        val scheduledExecutorService = pendingResult.scheduler
                        // The focus timeout is always scheduled, fixed at 5000 ms.
                        pendingResult.focusTimeoutFuture = scheduledExecutorService.schedule(
                            runnable, 5000L, timeUnit
                        )
                        val autoCancelDuration = scalerCropRegionProvider.autoCancelDurationMs
                        // An auto-cancel task is scheduled only for a positive duration, so 0 or a
                        // negative value schedules nothing.
                        if (autoCancelDuration > 0) {
                            pendingResult.autoCancelFuture = scheduledExecutorService.schedule(
                                ScheduledFocusTask(pendingResult, requestId, 1),
                                autoCancelDuration,
                                timeUnit
                            )
                        }
                    }
                }
            }
            // Kind 22 logs the finished listener, then removes `argSecond` from the monitor's
            // list. Only the first equal entry is removed.
            22 -> {
                val monitor = receiver as RequestMonitor
                Log.d("RequestMonitor",
                    "RequestListener " + (this.argFirst as d_2) + " done " + monitor)
                (monitor.requestListeners as MutableList<Any?>).remove(this.argSecond as o_2)
            }
            // Kind 23 tears down one player and unregisters it under `playerId`.
            23 -> {
                val player = receiver as PlayerHolder
                val plugin = this.argFirst as AudioplayersPlugin
                val playerId = this.argSecond as String
                player.dispose()
                val events = player.eventHandler
                val sink = events.eventSink
                // End-of-stream is sent before the sink is cleared, so listeners get the end
                // event. A null sink skips this step.
                if (sink != null) {
                    sink.endOfStream()
                    events.eventSink = null
                }
                // Clearing the stream handler comes after the sink is closed, and the map entry is
                // removed last.
                events.eventChannel.setStreamHandler(null)
                plugin.players.remove(playerId)
            }
            else -> {
                // For any other kind, the error code and message are sent to the global event
                // sink. If there is no sink, they are dropped.
                val plugin = receiver as AudioplayersPlugin
                val globalEvents = plugin.globalEvents
                val code = argFirst as String
                val message = argSecond as String
                val sink = globalEvents.eventSink
                if (sink != null) {
                    sink.error(code, message, null)
                }
            }
        }
    }
}
