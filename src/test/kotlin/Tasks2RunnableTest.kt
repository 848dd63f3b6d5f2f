/*
 * Exercises app.tasks2.TaskRunnable, which takes the kind first and then target and argument,
 * against camera objects built on two fake Camera2 devices. bound binds a back-facing selection to
 * a fresh activity, so tests can reach its control and runtime. refresh runs kind 5 on a presence
 * source and returns both the completer and what the observers saw. Each test runs a kind and then
 * checks the target's resulting state.
 */
import android.app.Activity
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.ImageWriter
import android.view.Surface
import androidx.camera.camera2.internal.compat.CameraAccessExceptionCompat
import androidx.camera.camera2.internal.compat.q_2
import androidx.camera.core.CameraUnavailableException
import androidx.camera.core.impl.*
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import app.tasks.TaskRunnable as T
import app.tasks2.*
import core.*
import imaging.ImageWriterHolder
import io.flutter.plugin.common.EventChannel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.TotalCaptureResultBuilder
import player.PlayerHolder
import presence.CameraPresenceSource
import processing.ProcessingNode
import provider.CameraProvider
import xyz.luan.audioplayers.EventHandler
import xyz.luan.audioplayers.AudioplayersPlugin
import java.util.concurrent.CompletionException
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

@RunWith(RobolectricTestRunner::class)
class Tasks2RunnableTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val cm = ctx.getSystemService(CameraManager::class.java)!!

    init {
        // Camera 0 gets LENS_FACING 1 (back) and camera 1 gets 0 (front).
        for (id in 0..1) ShadowCameraCharacteristics.newCameraCharacteristics().let {
            shadowOf(it).set(CameraCharacteristics.LENS_FACING, 1 - id)
            shadowOf(cm).addCamera("$id", it)
        }
    }

    private fun run(k: Int, t: Any?, p: Any?) = TaskRunnable(k, t, p).run()

    private fun bound(p: CameraProvider = CameraProvider(ctx)) =
        p.bindToLifecycle(Robolectric.buildActivity(Activity::class.java).get(), CameraSelection(linkedSetOf(LensFacingCameraFilter(1))))

    private fun events(out: MutableList<Any?>) = EventHandler(EventChannel("e")).apply {
        eventSink = object : EventChannel.EventSink {
            override fun success(e: Any?) { out += e }
            override fun error(c: String, m: String?, d: Any?) {}
            override fun endOfStream() {}
        }
    }

    @Test
    fun unregisterCallback() {
        val c = bound().control()
        val (a, b) = List(2) { NoOpCaptureCallback() }
        // app.tasks kind 20 registers both callbacks; the given Executor never runs anything.
        for (cb in listOf(a, b)) T(c, 20, Executor {}, cb).run()
        // Kind 0 removes a from both the callback set and the executor map.
        run(0, c, a)
        assertEquals(setOf(b), c.callbackSet.callbacks)
        assertEquals(setOf(b), c.callbackSet.executors.keys)
    }

    @Test
    fun captureResultDropsDoneHandlers() {
        val c = bound().control()
        val r = TotalCaptureResultBuilder.newBuilder().build()
        val seen = ArrayList<Any>()
        val h = CaptureResultHandler { seen += it; false }
        // A handler that returns true is dropped after its result, while h returns false and
        // stays.
        c.addCaptureResultListener { seen += it; true }
        c.addCaptureResultListener(h)
        run(1, c.sessionCallback, r)
        assertEquals(listOf(r, r), seen)
        assertEquals(setOf(h), c.sessionCallback.c)
    }

    @Test
    fun useCaseInactive() {
        val r = CameraRunner()
        val m = r.useCaseTracker.attachInfo
        "abc".forEach { m["$it"] = UseCaseAttachInfo(it != 'b', true) }
        // Even an unknown name refreshes the session list to the active a and c.
        run(4, r, "x")
        assertEquals(listOf("a", "c"), r.sessionUseCases)
        // b, already inactive, is removed; a is kept but marked inactive, so it leaves the session
        // list.
        run(4, r, "b")
        run(4, r, "a")
        assertEquals(setOf("a", "c"), m.keys)
        assertFalse(m["a"]!!.active)
        assertEquals(listOf("c"), r.sessionUseCases)
    }

    private fun refresh(q: q_2): Pair<Completer<Any?>, List<Any?>> {
        val got = ArrayList<Any?>()
        val s = CameraPresenceSource(q)
        s.observers += a_2(object : Observer<List<*>?> {
            override fun G(v: List<*>?) { got += v }
            override fun onError(t: Throwable) { got += t }
        })
        return Completer<Any?>().also { run(5, s, it) } to got
    }

    @Test
    fun refreshCameraList() {
        val (k, got) = refresh(q_2(cm))
        val ids = "01".map { CameraIdentifier(listOf("$it"), null) }
        assertEquals(ids, k.future.getNow(null))
        assertEquals(listOf(ids), got)
        val e = CameraAccessExceptionCompat(Exception("gone"))
        // A failing id query wraps the access exception in CameraUnavailableException, fails the
        // completer with it and gives the same exception to the observers.
        val (f, err) = refresh(object : q_2(cm) { override fun c() = throw e })
        val x = assertThrows(CompletionException::class.java) { f.future.getNow(null) }.cause
        assertSame(e, (x as CameraUnavailableException).cause)
        assertEquals(listOf(x), err)
    }

    @Test
    fun logEvents() {
        val out = ArrayList<Any?>()
        val g = AudioplayersPlugin()
        // Kind 9 reads globalEvents, so it fails until that property is set.
        val x = assertThrows(UninitializedPropertyAccessException::class.java) { run(9, g, "a") }
        assertEquals("lateinit property globalEvents has not been initialized", x.message)
        g.globalEvents = events(out)
        run(9, g, "a")
        run(10, PlayerHolder(events(out)), "b")
        // Both log kinds send a map with the message under value and audio.onLog under event.
        assertEquals(listOf("a", "b").map { mapOf("value" to it, "event" to "audio.onLog") }, out)
    }

    @Test
    fun shutDownRuntime() {
        val rt = CameraProvider(ctx).also { bound(it) }.runtime
        val (k, j) = List(2) { Completer<Any?>() }
        val reg = rt.environment.stateRegistry
        val pools = rt.environment.resources.executors.toList()
        // Kind 12 clears the state registry, shuts down every pool, makes the executor refuse work
        // and lets the scheduler thread end.
        run(12, rt, k)
        assertTrue(reg.cameraIds.isEmpty() && reg.cameraStates.isEmpty() && reg.openCount == 0)
        assertTrue(pools.all { it.isShutdown })
        assertThrows(RejectedExecutionException::class.java) { rt.executor.execute {} }
        rt.schedulerThread!!.join(5000)
        assertFalse(rt.schedulerThread.isAlive)
        // A runtime built with null as second argument still completes, and its executor keeps
        // accepting work.
        val bare = CameraRuntime(CameraExecutor(), null)
        run(12, bare, j)
        bare.executor.execute {}
        assertTrue(k.future.isDone && j.future.isDone)
    }

    @Test
    fun tinyKinds() {
        val got = ArrayList<Any?>()
        val cfg = SessionConfig()
        // Kind 2 reports the config with SESSION_ERROR_SURFACE_NEEDS_RESET.
        run(2, object : SessionConfig.ErrorListener { override fun onError(c: SessionConfig?, e: SessionConfig.SessionError) { got += c to e } }, cfg)
        val st = SurfaceTexture(0)
        val sf = Surface(st)
        run(3, sf, st)
        assertFalse(sf.isValid)
        val b = List(3) { S_2().apply { c(MutableOptionsBundle.create()); b(NoOpCaptureCallback()) } }
        val w = ImageWriterHolder(ImageWriter.newInstance(Surface(SurfaceTexture(1)), 1))
        val im = w.imageWriter!!.dequeueInputImage()
        // Kind 6 marks the writer inactive, and reading the already dequeued image now throws.
        run(6, b[0], w)
        assertFalse(w.active.get())
        assertThrows(IllegalStateException::class.java) { im.width }
        // All three holders end with no options and no callbacks, and a null argument does not
        // throw.
        run(13, b[1], b[2])
        run(13, S_2(), null)
        assertTrue(b.all { it.options.isEmpty() && it.callbacks.isEmpty() })
        val c = object : g0_2 { override fun a(v: Any?) { got += v } }
        val (n, s, f) = listOf(ProcessingNode(), SourceNode(), FrameData())
        run(11, n, c)
        run(14, s, c)
        run(15, FrameSink { got += it }, f)
        // Kind -1 falls through to handing the argument, here null, to the sink.
        run(-1, FrameSink { got += it }, null)
        assertEquals(listOf(cfg to SessionConfig.SessionError.SESSION_ERROR_SURFACE_NEEDS_RESET, n, s, f, null), got)
    }
}
