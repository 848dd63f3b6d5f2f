/*
 * Drives DispatchRunnable, which picks its behaviour from an integer kind and applies it to a
 * target and an argument. Each test builds a real or Robolectric-backed target, runs one kind
 * through go, and checks the visible effect. Effects include sources merged, latches counted down,
 * surfaces kept or dropped, observers added or removed, and futures or tasks completed. The obs
 * observer and the got list live for one test, so assertions see everything delivered so far, in
 * order.
 */
import android.app.job.JobParameters
import android.graphics.*
import android.os.*
import android.util.Size
import android.view.Surface
import androidx.camera.core.impl.*
import androidx.camera.core.impl.F_2 as Info
import androidx.camera.view.PreviewView
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.fragment.app.strictmode.Violation
import androidx.lifecycle.LiveData
import androidx.profileinstaller.ProfileInstallerInitializer
import app.dispatch.*
import camera.*
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.cache.*
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.AppCheckTokenResult
import com.google.firebase.database.core.TokenProvider
import com.google.firebase.internal.InternalTokenResult
import dualsurface.ToggleState
import executors.SerialExecutor
import fonts.FontCallback
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.database.*
import io.flutter.plugins.webviewflutter.JavaScriptChannel
import observers.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers.*
import preview.*
import processing.*
import targets.TargetSet
import tasks.*
import viewimpl.*
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    private val app = RuntimeEnvironment.getApplication()
    private val main = shadowOf(app.mainLooper)
    private val h = Handler(app.mainLooper)
    private val r = SurfaceRequest(Size(640, 480))
    private val got = ArrayList<Any?>()
    /**
     * Appends every delivered value to got and ignores errors.
     */
    private val obs = l0_2<Any?>(object : Observer<Any?> {
        override fun G(value: Any?) { got += value }
        override fun onError(t: Throwable) {}
    })

    /**
     * Builds and runs the dispatcher synchronously on the calling thread, so any exception reaches
     * the test.
     */
    private fun go(k: Int, t: Any?, a: Any?) = DispatchRunnable(k, t, a).run()

    @Test
    fun mergedDataTakesSourceValuesOnce() {
        val m = MergedLiveData()
        val a = LiveData<Any?>()
        val b = LiveData<Any?>()
        // Kind 0 adds a as a source before anyone observes and adds b after; each value still
        // arrives exactly once.
        go(0, m, a)
        m.observeForever(obs)
        go(0, m, b)
        a.setValue(m0_2(1))
        b.setValue(m0_2(2))
        assertEquals(listOf(1, 2), got)
        // A null source fails with this message, and adding a a second time is refused.
        assertEquals("source cannot be null", assertThrows(NullPointerException::class.java) { go(0, m, null) }.message)
        assertThrows(IllegalArgumentException::class.java) { go(0, m, a) }
    }

    @Test
    fun backgroundTaskCountsDownItsLatchAlsoWhenItThrows() {
        val latch = CountDownLatch(2)
        var ran = 0
        // The latch starts at 2 and each run counts it down once, even the run whose task throws.
        // The exception still propagates, and ran shows only the first body finished.
        go(1, BackgroundTask { ran++ }, latch)
        assertThrows(IllegalStateException::class.java) { go(1, BackgroundTask { error("boom") }, latch) }
        assertEquals(1, ran)
        assertEquals(0, latch.count)
    }

    @Test
    fun strictModeDeathLogsThenRethrows() {
        val v = Violation("v")
        // Kind 2 logs with the text p in its message, then rethrows the very same violation.
        assertSame(v, assertThrows(Violation::class.java) { go(2, "p", v) })
        val log = ShadowLog.getLogsForTag("FragmentStrictMode").single()
        assertEquals("Policy violation with PENALTY_DEATH in p", log.msg)
        assertSame(v, log.throwable)
    }

    @Test
    fun outputSurfaceIsKeptUntilItsEvent() {
        for ((k, p) in listOf(3 to ChangeNotifier(h), 7 to ToggleState(h))) {
            val s = Surface(SurfaceTexture(1))
            val e = EmojiInitializer(s)
            go(k, p, e)
            // Registering the same event twice still leaves a single e-to-s entry, and the
            // renderer holds s.
            go(k, p, e)
            assertEquals(mapOf(e to s), p.outputSurfaces)
            assertTrue(s in p.renderer.outputSurfaces)
            // Kind 5, run on the event with its own listener, removes the surface from the
            // target's map.
            go(5, e, AtomicReference(e.listener))
            assertTrue(p.outputSurfaces.isEmpty())
        }
    }

    @Test
    fun inputSurfaceIsMadeOnTheGlThread() {
        val gl = Handler(HandlerThread("gl").apply { start() }.looper)
        for ((k, p) in listOf(4 to ChangeNotifier(gl), 6 to ToggleState(gl))) {
            shadowOf(gl.looper).idle()
            // These handlers run on the gl thread while the test calls from the main thread, so
            // kinds 4 and 6 refuse with IllegalStateException.
            assertThrows(IllegalStateException::class.java) { go(k, p, r) }
        }
        val p = ChangeNotifier(h)
        val d = ToggleState(h)
        val b = SurfaceRequest(r.resolution, false)
        // Now the handler is on the main looper, the thread the test runs on, so the same kinds
        // succeed.
        main.idle()
        go(4, p, b)
        assertEquals(1, p.inputCount)
        assertNotNull(b.surface)
        go(6, d, r)
        go(6, d, b)
        assertEquals(2, d.inputCount)
        // Only the secondary texture gets a frame-available handler; posting to it and idling
        // renders exactly one frame.
        assertNull(getField(d.primaryTexture, "mOnFrameAvailableHandler"))
        getField<Handler>(d.secondaryTexture, "mOnFrameAvailableHandler").sendEmptyMessage(0)
        main.idle()
        assertEquals(1, d.renderer.renderedFrames)
    }

    @Test
    fun profileInstallRunsAfterFiveSeconds() {
        // Kind 8 schedules the install 5000 ms out. Nothing is written at 4999 ms, and one more
        // second writes one file.
        go(8, ProfileInstallerInitializer(), app)
        main.idleFor(4999, TimeUnit.MILLISECONDS)
        assertEquals(0, app.fileList().size)
        main.idleFor(1, TimeUnit.SECONDS)
        assertEquals(1, app.fileList().size)
    }

    @Test
    fun targetSetCheckTakesItsTypes() {
        go(9, TargetSet(listOf(1)), CameraUseCase())
        // Swapping target and argument types fails the casts.
        for ((t, a) in listOf(TargetSet(listOf(1)) to r, r to CameraUseCase())) assertThrows(ClassCastException::class.java) { go(9, t, a) }
    }

    @Test
    fun previewViewGetsTheRequest() {
        val v = PreviewView(app)
        go(10, PreviewViewHolder(v), r)
        assertSame(r, v.implementation.request)
    }

    @Test
    fun finishedRequestClearsOnlyItself() {
        val t = TextureViewRenderer()
        t.surfaceRequest = r
        t.releaseFuture = CompletableFuture<Void>()
        t.releaseListener = TextureViewRenderer.ReleaseListener { got += t }
        go(11, t, SurfaceRequest(r.resolution))
        assertSame(r, t.surfaceRequest)
        // A different request of the same size leaves state alone. Only the matching request
        // clears the request and the release future, and it calls the release listener once.
        go(11, t, r)
        assertNull(t.surfaceRequest ?: t.releaseFuture)
        assertEquals(listOf(t), got)
    }

    @Test
    fun observersAreAddedAndRemoved() {
        val i = Info("0")
        val o = object : I_2 { override fun onChanged(value: Boolean) { got += value } }
        // Kind 13 attaches o to the LiveData from i.a(), so true is seen. Kind 12, through a
        // CameraInternal wrapping i, detaches o, so false is never seen.
        go(13, i, o)
        i.a().setValue(true)
        go(12, CameraInternal(i), o)
        i.a().setValue(false)
        assertEquals(listOf(true), got)
        val lv = LiveData<Any?>()
        lv.observeForever(obs)
        go(16, LiveDataHolder(lv), obs)
        assertFalse(lv.hasActiveObservers())
    }

    @Test
    fun lastReleasedCameraCompletesDeinit() {
        val n = CameraRepository()
        val w = List(2) { CameraInternal(Info("")) }
        val c = Completer<Any>()
        n.releasingCameras += w
        n.deinitCompleter = c
        n.deinitFuture = n
        // Kind 14 drops one releasing camera. The completer finishes only after the last one, and
        // then both deinit fields are cleared.
        go(14, n, w[0])
        assertFalse(c.future.isDone)
        go(14, n, w[1])
        assertTrue(c.future.isDone)
        assertNull(n.deinitCompleter ?: n.deinitFuture)
    }

    @Test
    fun terminatedSurfaceCountsOrFails() {
        val s = DeferrableSurface()
        s.terminationFuture.complete(null)
        val live = DeferrableSurface.USED_COUNT.get()
        // A normally terminated surface lowers the global USED_COUNT by exactly one.
        go(15, s, "")
        assertEquals(live - 1, DeferrableSurface.USED_COUNT.get())
        s.closed = true
        s.useCount = 2
        s.terminationFuture.obtrudeException(Exception())
        // When termination failed, kind 15 throws, and the message carries the closed flag and the
        // use count.
        assertTrue(assertThrows(IllegalArgumentException::class.java) { go(15, s, "") }.message!!.contains("[closed: true, use_count: 2]"))
    }

    @Test
    fun valueIsForwardedOnlyWhileActive() {
        // Kind 17 forwards the unwrapped 1. After obs.a is set to false, 2 is not delivered.
        go(17, obs, m0_2(1))
        obs.a.set(false)
        go(17, obs, m0_2(2))
        assertEquals(listOf(1), got)
    }

    @Test
    fun passThroughKindsDeliver() {
        val res = object : MethodChannel.Result { override fun success(result: Any?) { got += result } }
        val t = TokenProvider.TokenChangeListener { got += it }
        val n = RemovalNotification.create<Any, Any>(1, 2, RemovalCause.EXPLICIT)
        val m = mapOf("x" to 1)
        // Kinds 19 to 22, 27 and 28 each hand the argument to the target's callback; got keeps the
        // call order.
        go(19, object : RemovalListener<Any, Any> { override fun onRemoval(notification: RemovalNotification<Any, Any>) { got += notification } }, n)
        go(20, t, AppCheckTokenResult("a"))
        go(21, t, InternalTokenResult("b"))
        go(22, res, "id")
        go(27, TransactionExecutor(res), m)
        go(28, JavaScriptChannel { got += it }, "js")
        assertEquals(listOf(n, "a", "b", "id", m, "js"), got)
        val ts = List(3) { TaskCompletionSource<Void?>() }
        // Kinds 24 to 26 complete the given task source, and kind 18 finishes the job on the
        // service.
        go(24, "app", ts[0])
        go(25, FirebaseApp("app"), ts[1])
        go(26, FirebaseDatabasePlugin(), ts[2])
        assertTrue(ts.all { it.task.isDone })
        val js = Robolectric.setupService(JobInfoSchedulerService::class.java)
        go(18, js, JobParameters.CREATOR.createFromParcel(Parcel.obtain()))
        assertTrue(shadowOf(js).isJobFinished)
    }

    @Test
    fun serialExecutorDrainsPastAThrow() {
        val s = SerialExecutor(app.mainExecutor)
        s.execute { got += 1 }
        s.execute { error("x") }
        s.execute { got += 3 }
        // The throwing task escapes the first idle, but the queue moves on: a second idle runs the
        // third task.
        assertThrows(IllegalStateException::class.java) { main.idle() }
        main.idle()
        assertEquals(listOf(1, 3), got)
    }

    @Test
    fun otherKindsDeliverTheFont() {
        // A kind with no case of its own, such as -1, delivers the argument as a font to the
        // callback.
        go(-1, FontCallback { got += it }, Typeface.MONOSPACE)
        assertEquals(listOf(Typeface.MONOSPACE), got)
    }
}
