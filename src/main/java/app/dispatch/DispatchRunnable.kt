/*
 * Wraps one deferred call in a Runnable: the integer kind selects one of 30 branches in run, and
 * the untyped target and argument are cast to the types that branch needs. The branches wire
 * LiveData sources, set up GL input surfaces for single and dual input renderers, attach output
 * surfaces, tear down camera and surface state, schedule profile installation, keep executor and
 * latch bookkeeping, and forward results to Firebase, Flutter and font callbacks. Nothing is kept
 * between runs; each run reads and writes only the objects passed in. If kind is paired with the
 * wrong target or argument type, the run fails at the cast.
 */
package app.dispatch

import processing.ChangeNotifier
import processing.EmojiInitializer
import processing.SurfaceResultListener

import dualsurface.DualSurfaceResultListener
import dualsurface.ToggleState

import gl.GlChecks

import outputs.SurfaceOutputCallback

import tasks.BackgroundTask
import tasks.TransformationInfoCallback

import profiler.AsyncHandlerFactory
import profiler.ProfileInstallTask

import targets.TargetSet

import preview.PreviewViewHolder

import observers.LiveDataHolder

import functions.ValueConsumer

import viewimpl.TextureViewRenderer

import android.app.job.JobParameters
import android.content.Context
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface

import androidx.camera.core.Logger
import androidx.camera.core.impl.CameraInternal
import androidx.camera.core.impl.CameraRepository
import androidx.camera.core.impl.DeferrableSurface
import androidx.camera.core.impl.I_2
import androidx.camera.core.impl.l0_2
import androidx.camera.core.impl.m0_2
import androidx.camera.view.PreviewView
import androidx.fragment.app.strictmode.Violation
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Source
import androidx.profileinstaller.ProfileInstallerInitializer

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.cache.RemovalListener
import com.google.common.cache.RemovalNotification
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.AppCheckTokenResult
import com.google.firebase.database.android.AndroidAppCheckTokenProvider
import com.google.firebase.database.android.AndroidAuthTokenProvider
import com.google.firebase.database.core.TokenProvider
import com.google.firebase.internal.InternalTokenResult

import executors.SerialExecutor

import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry
import io.flutter.plugins.firebase.database.FirebaseDatabasePlugin
import io.flutter.plugins.firebase.database.TransactionExecutor
import io.flutter.plugins.webviewflutter.JavaScriptChannel

import java.util.HashSet
import java.util.Random
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

import fonts.FontCallback

import camera.CameraUseCase
import camera.SurfaceOutputEvent
import camera.SurfaceRequest

/**
 * The meaning of target and argument depends entirely on kind, so callers must build each instance
 * with the pair that the matching branch casts to; anything outside 0 to 28 falls to the font
 * callback branch.
 */
class DispatchRunnable(val kind: Int, val target: Any?, val argument: Any?) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val liveData = target as MergedLiveData
                // A fresh wrapper and observer are built on every run, so the identity check below
                // compares against an observer from an earlier run.
                val wrapper = SourceCallback(liveData, 0)
                val observer = CallbackObserver(wrapper)
                @Suppress("UNCHECKED_CAST")
                val source = argument as LiveData<Any?>?
                if (source == null) {
                    throw NullPointerException("source cannot be null")
                }
                val newSource = Source(source, observer)
                // putIfAbsent makes registration idempotent per source: the map keeps the first
                // Source, and a duplicate never replaces it.
                val existing: Source<*>? = liveData.sources.putIfAbsent(source, newSource)
                // Adding a source that is already present with a different observer is rejected
                // rather than silently ignored.
                if (existing != null && existing.observer !== observer)
                    throw IllegalArgumentException("This source was already added with the different observer")
                // The source is subscribed here only when it was newly added and the merged
                // LiveData already has active observers; otherwise nothing subscribes in this
                // branch.
                if (existing == null && liveData.hasActiveObservers()) source.observeForever(newSource)
            }
            1 -> {
                val task = target as BackgroundTask
                val latch = argument as CountDownLatch
                try {
                    task.run()
                } finally {
                    latch.countDown()
                }
            }
            2 -> {
                val policy = target as String?
                val violation = argument as Violation
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in $policy", violation)
                // Logging first records the policy name, because rethrowing the violation ends
                // this runnable with that exception.
                throw violation
            }
            3 -> {
                val observer = target as ChangeNotifier
                val chain = observer.executor
                val listener = argument as EmojiInitializer
                // The surface future is requested on the notifier's executor, and the kind-1
                // output callback ties its events back to this notifier and entry.
                val future = listener.getSurface(chain, SurfaceOutputCallback(1, observer, listener))
                observer.renderer.registerOutputSurface(future)
                // Keying the future by entry lets later code find the output surface that belongs
                // to a given entry.
                observer.outputSurfaces[listener] = future
            }
            4 -> {
                val listener = target as ChangeNotifier
                // The input count goes up before the state checks, so it is counted even when a
                // check fails.
                listener.inputCount++
                val renderer = listener.renderer
                // A SurfaceTexture bound to a GL texture must be created on the renderer's GL
                // thread after setup, so both are checked first.
                GlChecks.checkState(renderer.initialized, true)
                GlChecks.checkThread(renderer.glThread)
                val surfaceTexture = SurfaceTexture(renderer.textureId)
                val st = argument as SurfaceRequest
                val resolution = st.resolution
                // Setting the buffer size to the request's resolution, for example 1920 by 1080,
                // makes incoming frames match what the requester asked for.
                surfaceTexture.setDefaultBufferSize(resolution.width, resolution.height)
                val surface = Surface(surfaceTexture)
                val immediate = TransformationInfoCallback(1, listener, st)
                st.setTransformationInfoListener(listener.executor, immediate)
                // The result listener gets the texture and surface so it can deal with them once
                // the request's surface result arrives.
                st.provideSurface(surface, listener.executor, SurfaceResultListener(listener, st, surfaceTexture, surface))
                // Frames are reported through the notifier on its own handler, so frame callbacks
                // run on that handler's thread.
                surfaceTexture.setOnFrameAvailableListener(listener, listener.handler)
            }
            5 -> {
                val entry = target as EmojiInitializer
                @Suppress("UNCHECKED_CAST")
                (argument as AtomicReference<ValueConsumer<SurfaceOutputEvent>>).get().accept(SurfaceOutputEvent(entry))
            }
            6 -> {
                val listener = target as ToggleState
                // This dual-input branch follows the same GL thread checks as the single-input
                // one.
                listener.inputCount++
                val st = argument as SurfaceRequest
                val renderer = listener.renderer
                GlChecks.checkState(renderer.initialized, true)
                GlChecks.checkThread(renderer.glThread)
                val primary = st.primary
                // The primary and secondary inputs render into separate textures.
                val textureId = if (primary) renderer.primaryTextureId else renderer.secondaryTextureId
                val surfaceTexture = SurfaceTexture(textureId)
                val resolution = st.resolution
                surfaceTexture.setDefaultBufferSize(resolution.width, resolution.height)
                val surface = Surface(surfaceTexture)
                st.provideSurface(surface, listener.executor, DualSurfaceResultListener(listener, surfaceTexture, surface))
                // Only the secondary texture gets a frame-available listener; the primary texture
                // is just stored on the toggle state.
                if (primary) listener.primaryTexture = surfaceTexture
                else {
                    listener.secondaryTexture = surfaceTexture
                    surfaceTexture.setOnFrameAvailableListener(listener, listener.handler)
                }
            }
            7 -> {
                val listener = target as ToggleState
                val chain = listener.executor
                val entry = argument as EmojiInitializer
                // This mirrors the notifier branch but passes kind 2 to the output callback, so
                // its events reach the toggle state.
                val future = entry.getSurface(chain, SurfaceOutputCallback(2, listener, entry))
                listener.renderer.registerOutputSurface(future)
                listener.outputSurfaces.put(entry, future)
            }
            8 -> {
                target as ProfileInstallerInitializer
                val handler: Handler
                // From API 28 the handler comes from AsyncHandlerFactory; older releases use a
                // plain Handler on the main looper.
                if (Build.VERSION.SDK_INT >= 28) {
                    handler = AsyncHandlerFactory.create(Looper.getMainLooper())
                } else {
                    val mainLooper = Looper.getMainLooper()
                    handler = Handler(mainLooper)
                }
                // Start the profile installation after a random delay of 5 to 6 seconds.
                val nextInt = Random().nextInt(Math.max(1000, 1))
                val context = argument as Context
                // With nextInt returning 250, for example, the install task runs 5250 milliseconds
                // after posting.
                handler.postDelayed(ProfileInstallTask(context, 0), (nextInt + 5000).toLong())
            }
            9 -> {
                val result2 = HashSet<Any>()
                val result1 = target as TargetSet?
                if (result1 != null) result2.addAll(result1.targets)
                argument as CameraUseCase
            }
            10 -> {
                ((target as PreviewViewHolder).view as PreviewView).implementation.onSurfaceRequested(argument as SurfaceRequest)
            }
            11 -> {
                val renderer = target as TextureViewRenderer
                val currentRequest = renderer.surfaceRequest
                // The identity check keeps a newer request from being cleared by a stale release
                // for an older one.
                if (currentRequest != null && currentRequest === (argument as SurfaceRequest?)) {
                    renderer.surfaceRequest = null
                    renderer.releaseFuture = null
                }
                val listener = renderer.releaseListener
                if (listener != null) {
                    // The release listener is called at most once per assignment, because it is
                    // cleared right after it is invoked.
                    listener.onReleased()
                    renderer.releaseListener = null
                }
            }
            12 -> {
                val camera = target as CameraInternal
                // The observer is removed from the LiveData reached through o() and a() on the
                // camera.
                camera.o().a().removeObserver(argument as Observer<Boolean>)
            }
            13 -> {
                val descriptor = target as androidx.camera.core.impl.F_2
                // observeForever keeps this observer attached until it is removed explicitly.
                descriptor.a().observeForever(argument as I_2)
            }
            14 -> {
                val cameraRepository = target as CameraRepository
                val camera = argument as CameraInternal
                // Removal and the empty check run under one lock; only removing the last camera
                // completes the deinit completer and clears it and its future.
                synchronized(cameraRepository.camerasLock) {
                    cameraRepository.releasingCameras.remove(camera)
                    if (cameraRepository.releasingCameras.isEmpty()) {
                        // Completing with null signals that every releasing camera has finished.
                        cameraRepository.deinitCompleter.set(null)
                        cameraRepository.deinitCompleter = null
                        cameraRepository.deinitFuture = null
                    }
                }
            }
            15 -> {
                val deferrableSurface = target as DeferrableSurface
                val stackBeforeError = argument as String?
                try {
                    // get blocks until the termination future completes or fails.
                    deferrableSurface.terminationFuture.get()
                    // On normal termination the used count is decremented and logged together with
                    // the total count.
                    deferrableSurface.printGlobalDebugCounts(DeferrableSurface.USED_COUNT.decrementAndGet(), DeferrableSurface.TOTAL_COUNT.get(), "Surface terminated")
                } catch (exception: Exception) {
                    // The stack trace string passed in as argument shows where the surface was
                    // created, which helps trace an unexpected failure.
                    val message = "Unexpected surface termination for " + deferrableSurface + "\nStack Trace:\n" + stackBeforeError
                    Logger.e("DeferrableSurface", message)
                    val errorMessage: String
                    // The closed flag and use count are read under the surface's lock so the error
                    // message shows a consistent snapshot.
                    synchronized(deferrableSurface.lock) {
                        errorMessage = String.format("DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.", deferrableSurface, deferrableSurface.closed, deferrableSurface.useCount)
                        throw IllegalArgumentException(errorMessage, exception)
                    }
                }
            }
            16 -> {
                val observerWrapper = target as LiveDataHolder
                val liveData = observerWrapper.liveData
                // The observer is removed from the LiveData held by the wrapper, not from any
                // other instance.
                liveData.removeObserver(argument as l0_2<*>)
            }
            17 -> {
                @Suppress("UNCHECKED_CAST")
                val observer = target as l0_2<Any?>
                // The flag in a is checked first, so the value is passed to b only while that flag
                // is true.
                if (observer.a.get()) {
                    val observerId = argument as m0_2<*>
                    observer.b.G(observerId.a)
                }
            }
            18 -> {
                // The job parameters are handed to the service's static a together with the
                // service instance.
                JobInfoSchedulerService.a(target as JobInfoSchedulerService, argument as JobParameters)
            }
            19 -> {
                @Suppress("UNCHECKED_CAST")
                val wrapper = target as RemovalListener<Any, Any>
                @Suppress("UNCHECKED_CAST")
                val localNotification = argument as RemovalNotification<Any, Any>
                // The notification is passed on unchanged to the listener.
                wrapper.onRemoval(localNotification)
            }
            20 -> {
                val listener = target as TokenProvider.TokenChangeListener
                val result = argument as AppCheckTokenResult
                // The listener and the App Check token result are passed to the provider's static
                // f.
                AndroidAppCheckTokenProvider.f(listener, result)
            }
            21 -> {
                val listener = target as TokenProvider.TokenChangeListener
                val result = argument as InternalTokenResult
                // The listener and the auth token result are passed to the auth provider's static
                // c.
                AndroidAuthTokenProvider.c(listener, result)
            }
            22 -> {
                val result = target as MethodChannel.Result
                val response = argument as String?
                com.os.operando.advertisingid.b_2.b(result, response)
            }
            23 -> {
                val holder = target as SerialExecutor
                val action = argument as Runnable
                try {
                    action.run()
                } finally {
                    // scheduleNext in finally keeps the serial queue draining even when an action
                    // throws.
                    holder.scheduleNext()
                }
            }
            24 -> {
                // The argument is the completion source and the target is a possibly null string;
                // the call takes them in that order.
                FlutterFirebaseCorePlugin.e(
                    argument as TaskCompletionSource<Void?>,
                    target as String?
                )
            }
            25 -> {
                // The Firebase app and its completion source are passed to the registry's static
                // b.
                FlutterFirebasePluginRegistry.b(
                    target as FirebaseApp,
                    argument as TaskCompletionSource<Void?>
                )
            }
            26 -> {
                // The plugin instance and the completion source are passed to the plugin's static
                // g.
                FirebaseDatabasePlugin.g(
                    target as FirebaseDatabasePlugin,
                    argument as TaskCompletionSource<Void?>
                )
            }
            27 -> {
                // The transaction executor and a string-keyed map are passed to the static a.
                TransactionExecutor.a(
                    target as TransactionExecutor,
                    argument as Map<String, Any?>
                )
            }
            28 -> {
                val javaScriptChannel = target as JavaScriptChannel
                val param = argument as String?
                JavaScriptChannel.a(javaScriptChannel, param)
            }
            else -> {
                // Every kind not matched above ends here, so the target must be a FontCallback and
                // the argument a Typeface.
                val callback = target as FontCallback
                callback.onFontRetrieved(argument as Typeface)
            }
        }
    }

}
