/*
 * Exercises app.tasks.TaskRunnable kind by kind through r, which takes the target first, the kind
 * second and then two arguments. Callbacks and observers append to g, so most tests end with one
 * assertion over g in call order. Others check the target's state, the log or completed futures.
 * The last test drives a Camera2 focus session: kind 21 starts metering, and
 * app.tasks2.TaskRunnable kind 1 feeds capture results back until the completer settles.
 */
import android.content.*
import android.content.pm.*
import android.graphics.*
import android.hardware.camera2.*
import android.hardware.camera2.CameraCharacteristics.*
import android.hardware.camera2.CameraMetadata.*
import android.net.*
import android.util.*
import android.view.*
import android.webkit.*
import android.widget.*
import androidx.camera.camera2.internal.compat.*
import androidx.camera.core.*
import androidx.camera.core.impl.*
import androidx.concurrent.futures.*
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.fragment.app.*
import app.tasks.*
import app.tasks2.*
import camera.*
import com.google.android.gms.common.util.*
import com.google.android.gms.tasks.*
import com.google.firebase.*
import com.google.firebase.remoteconfig.internal.*
import core.*
import dispatch.*
import emoji.*
import events.*
import io.flutter.embedding.android.*
import io.flutter.plugin.common.*
import io.flutter.plugins.firebase.core.*
import io.flutter.plugins.firebase.crashlytics.*
import io.flutter.plugins.firebase.firebaseremoteconfig.*
import io.flutter.plugins.firebase.messaging.*
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi.*
import monitoring.*
import observers.*
import options.*
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import player.*
import preview.*
import state.*
import xyz.luan.audioplayers.*
import java.lang.reflect.Proxy
import java.nio.*
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class TaskRunnableTest {
    val a = RuntimeEnvironment.getApplication()
    val g = ArrayList<Any?>()
    fun r(x: Any?, k: Int, y: Any?, z: Any?) = app.tasks.TaskRunnable(x, k, y, z).run()
    fun <T> obs() = object : Observer<T> {
        override fun G(v: T) { g += v }
        override fun onError(t: Throwable) { g += t }
    }
    // Returns the exception the completer's future failed with, or null when it succeeded.
    fun err(k: Completer<*>) = k.future.handle { _, t -> t }.get()

    @Test
    fun emojiFont() {
        fun load() {
            // The test never shuts this pool down, so awaitTermination passing shows that kind 0
            // shuts it down once loading ends.
            val p = Executors.newFixedThreadPool(1) as ThreadPoolExecutor
            r(EmojiInitializer(a), 0, object : EmojiLoadCallback {
                override fun onLoaded(f: ByteBuffer) { g += String(f.array()) }
                override fun onFailed(t: Throwable) { g += t.message }
            }, p)
            assertTrue(p.awaitTermination(5, TimeUnit.SECONDS))
        }
        // The first load runs with no font provider installed and reports the failure message.
        load()
        val m = shadowOf(a.packageManager)
        // Registers a provider for the emoji font action whose content URI streams the bytes of 7,
        // so the second load succeeds.
        m.addOrUpdateProvider(ProviderInfo().apply { authority = "f"; packageName = "f"; name = "F" })
        m.addIntentFilterForProvider(ComponentName("f", "F"), IntentFilter("androidx.content.action.LOAD_EMOJI_FONT"))
        shadowOf(a.contentResolver).registerInputStream(Uri.parse("content://f/emojicompat-emoji-font"), "7".byteInputStream())
        load()
        assertEquals(listOf("EmojiCompat font provider not available on this device.", "7"), g)
    }

    @Test
    fun surfaceRequest() {
        val v = SurfaceView(a)
        val h = SurfaceViewImplHolder(v)
        val q = List(3) { SurfaceRequest(Size(4, 3)) }
        // Only q[0] is declined: its cancellation completes, and one log line says it waits for a
        // new surface.
        h.surfaceCallback.declineNextRequest = true
        for (x in q) {
            r(h, 4, x, SurfaceCallback { g += x })
            if (x == q[1]) shadowOf(v).fakeSurfaceHolder.emitSurfaceChanged(1, 4, 3)
        }
        assertTrue(q[0].declined && q[0].cancellationCompleter.future.isDone)
        assertEquals("Wait for new Surface creation.", ShadowLog.getLogsForTag("SurfaceViewImpl").single().msg)
        // Running the result listeners and idling the main looper fires the callbacks of q[1] and
        // q[2], not q[0].
        for (x in q.drop(1)) x.resultListener!!.run()
        shadowOf(a.mainLooper).idle()
        assertEquals(q.drop(1), g)
    }

    @Test
    fun observers() {
        val l = listOf(F_2("0"))
        val x = CameraUnavailableException("m", null)
        // Kind 6 gives the observer the list when the first argument is null, and the error when
        // it is an exception.
        r(null, 6, a_2(obs()), l)
        r(x, 6, a_2(obs()), null)
        val i = F_2("k")
        val o = l0_2<Any?>(obs())
        i.a().observeForever(o)
        // Kind 7 detaches o only when the string matches the camera id: z leaves it attached, k
        // removes it.
        r(arrayListOf(i), 7, o, "z")
        assertTrue(i.a().hasActiveObservers())
        r(arrayListOf(i), 7, o, "k")
        assertFalse(i.a().hasActiveObservers())
        val d = androidx.lifecycle.LiveData<Any?>()
        // Kind 8 with a null old observer attaches o. With o as the old one and a new one, 2
        // appears once, so o is replaced and not joined.
        r(LiveDataHolder(d), 8, null, o)
        d.setValue(m0_2(1))
        r(LiveDataHolder(d), 8, o, l0_2<Any?>(obs()))
        d.setValue(m0_2(2))
        assertEquals(listOf(l, x, 1, 2), g)
    }

    @Test
    fun passThrough() {
        val cs = Shadow.newInstanceOf("android.hardware.camera2.impl.CameraCaptureSessionImpl")
        val f = Surface(SurfaceTexture(0))
        r(f_2(object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) {}
            override fun onConfigureFailed(s: CameraCaptureSession) {}
            override fun onSurfacePrepared(s: CameraCaptureSession, f: Surface) { g.add(s to f) }
        }), 5, cs, f)
        val x = Runnable { g += 1 }
        val y = Runnable { g += 2 }
        fun fr(t: String) = F0_2(object : Fragment(null) {
            override fun getEnterTransitionCallback() = null.also { g += t }
        })
        for (b in listOf(true, false)) {
            // The boolean picks the runnable: x (1) for true, y (2) for false. Kind 10 reads the
            // enter callback of the fragment in y for true, and of the target for false.
            r(ChangeNotifier(b), 1, x, y)
            r(ToggleState(b), 3, x, y)
            r(fr("in"), 10, fr("out"), n_2(b))
        }
        val mk = MapKey()
        val me = mapOf(1 to 2).entries.first()
        r(object : MapEntryDispatcher<Int, Int> {
            override fun dispatch(k: MapKey, e: Map.Entry<*, *>) { g.add(k to e) }
        }, 2, mk, me)
        val v = View(a)
        val fl = FrameLayout(a).apply { addView(v); startViewTransition(v); removeView(v) }
        val i = e_2(e_2.Operation { g += it })
        // After removeView, v is still in a pending transition on fl. Kind 9 ends it, so v loses
        // its parent, and i itself is reported to g.
        r(fl, 9, v, i)
        assertNull(v.parent)
        val c = ConfigContainer()
        r(BiConsumer<String, ConfigContainer> { k, x -> g.add(k to x) }, 12, "k", c)
        val k = KeyEmbedderResponder()
        // Kind 13 records the pressed key pair, which shows up as 1L to 2L in pressingRecords.
        r(k, 13, KeyboardMap.KeyPair(1, 2), KeyEvent(KeyEvent.ACTION_DOWN, 0))
        g += k.pressingRecords
        val w = WebView(a)
        val q = Proxy.newProxyInstance(a.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> null }
        r(WebViewClientCompatImpl { x, y -> g += x === w && y === q }, 18, w, q)
        r(WebViewClientImpl { x, y -> g += x === w && y === q }, 19, w, q)
        assertEquals(listOf(cs to f, 1, 1, "out", 2, 2, "in", mk to me, i, "k" to c, mapOf(1L to 2L), true, true), g)
        val t = List(5) { TaskCompletionSource<Any?>() }
        val p = FirebaseApp("x")
        // Kind 11 runs the callable on the direct executor. Kinds 14 to 16 complete their task
        // with the FirebaseApp, and kind 17 with the map.
        r(Callable { 3 }, 11, Executor { it.run() }, t[0])
        r(FlutterFirebaseCorePlugin(), 14, p, t[1])
        r(FlutterFirebaseCrashlyticsPlugin(), 15, t[2], p)
        r(FirebaseRemoteConfigPlugin(), 16, p, t[3])
        r(FlutterFirebaseMessagingPlugin(), 17, mapOf(1 to 2), t[4])
        assertEquals(listOf(3, p, p, p, mapOf(1 to 2)), t.map { it.task.get() })
        val l = object : o_2 {}
        val rm = RequestMonitor().apply { requestListeners += l }
        // Kind 22 removes the listener and logs once under RequestMonitor.
        r(rm, 22, d_2(), l)
        assertTrue(rm.requestListeners.isEmpty())
        assertEquals(1, ShadowLog.getLogsForTag("RequestMonitor").size)
    }

    @Test
    fun playerAndAudioEvents() {
        val s = object : EventChannel.EventSink {
            override fun success(e: Any?) {}
            override fun error(c: String, m: String?, d: Any?) { g += c + m }
            override fun endOfStream() { g += "end" }
        }
        val h = PlayerHolder(EventHandler(EventChannel("p")).apply { eventSink = s })
        val p = AudioplayersPlugin().apply { players["1"] = h; globalEvents = EventHandler(EventChannel("g")) }
        // globalEvents has no sink yet, so nothing from this call is recorded.
        r(p, 24, "c", "m")
        p.globalEvents.eventSink = s
        // Kind -1 sends c and m as an error, recorded as cm.
        r(p, -1, "c", "m")
        // Kind 23 releases the player, ends its stream, clears the channel handler and drops it
        // from players. The second run adds no second end.
        repeat(2) { r(h, 23, p, "1") }
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(h.player).state)
        assertEquals(listOf("cm", "end"), g)
        assertNull(h.events.eventChannel.handler)
        assertTrue(p.players.isEmpty())
    }

    @Test
    fun focusAndMetering() {
        val e = ScheduledThreadPoolExecutor(1)
        val cc = ShadowCameraCharacteristics.newCameraCharacteristics()
        val sc = shadowOf(cc)
        sc.set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        sc.set(CONTROL_MAX_REGIONS_AF, 1)
        sc.set(CONTROL_MAX_REGIONS_AE, 1)
        sc.set(CONTROL_AF_AVAILABLE_MODES, intArrayOf(1))
        val c = Camera2CameraControl(cc, e)
        val s = c.focusMeteringSession
        val b = NoOpCaptureCallback()
        // Kind 20 registers the callback with executor e in both collections.
        r(c, 20, e, b)
        assertEquals(setOf(b), c.captureCallbacks.callbacks)
        assertSame(e, c.captureCallbacks.executors[b])
        val p = listOf(FocusPoint().apply { x = .5f; y = .5f; size = .1f })
        val n = listOf<FocusPoint>()
        // go starts one metering run through kind 21 and returns its completer.
        fun go(f: List<FocusPoint>, m: List<FocusPoint>, ms: Long) = Completer<Any?>().also { r(s, 21, it, MeteringResult(f, m, m, ms)) }
        // res feeds a capture result with the given AF state and sequence id to the session
        // callback through tasks2 kind 1.
        fun res(st: Int, id: Int) = app.tasks2.TaskRunnable(1, c.sessionCallback, TotalCaptureResultBuilder.newBuilder().set(CaptureResult.CONTROL_AF_STATE, st).setSequenceId(id).build()).run()
        // An inactive session fails at once; an empty point list fails with
        // IllegalArgumentException.
        assertEquals("Camera is not active.", err(go(p, p, 0))?.message)
        s.isActive = true
        assertTrue(err(go(n, n, 0)) is IllegalArgumentException)
        val k = go(p, p, 0)
        // The submitted request sets AF trigger 1, and a focus timeout of about 5 s is armed. With
        // 0 ms, no auto-cancel is scheduled.
        assertEquals(1, c.submittedRequests.single().options[CaptureOptionHelper.optionFor(CaptureRequest.CONTROL_AF_TRIGGER)])
        assertTrue(s.focusTimeoutFuture!!.getDelay(TimeUnit.MILLISECONDS) in 4000..5000)
        assertNull(s.autoCancelFuture)
        res(CONTROL_AF_STATE_FOCUSED_LOCKED, 0)
        res(CONTROL_AF_STATE_ACTIVE_SCAN, 1)
        // Neither the locked result with id 0 nor the scanning result with id 1 settles k. The
        // locked result with id 1 then completes it with true.
        assertFalse(k.future.isDone)
        res(CONTROL_AF_STATE_FOCUSED_LOCKED, 1)
        assertEquals(true, k.future.get())
        val k2 = go(p, p, 0)
        val k3 = go(n, p, 9000)
        // Starting k3 cancels the pending k2, and its 9000 ms arms the auto-cancel.
        assertEquals("Cancelled by another startFocusAndMetering()", err(k2)?.message)
        assertNotNull(s.autoCancelFuture)
        assertEquals(2, c.submittedRequests.size)
        res(CONTROL_AF_STATE_INACTIVE, 3)
        // An inactive AF state completes k3 with false.
        assertEquals(false, k3.future.get())
        e.shutdownNow()
    }
}
