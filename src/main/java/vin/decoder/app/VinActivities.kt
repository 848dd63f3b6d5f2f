/*
 * Shows a full-screen camera preview and sets up tap-to-focus and centre focus. onCreate runs a
 * provider future on a single-thread executor. When the future completes, the main thread runs
 * TaskRunnable with the subclass's setup kind. After that, camera holds the bound camera, or stays
 * null if binding failed. Focus always goes through focusAt with a point normalized to 0..1. The
 * layout listeners wait until the view has a measured size, unhook themselves, and then either
 * install TouchFocusListener or focus the centre.
 */
package vin.decoder.app

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import androidx.camera.view.PreviewView
import app.tasks2.TaskRunnable
import core.AnalysisUseCase
import core.FocusAction
import core.FocusPoint
import futures.ProviderFuture
import provider.LifecycleBoundCamera
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Holds the preview view that the activity sets as its whole content.
 */
class CameraViews(context: Context) {
    val previewView = PreviewView(context)
}

/** Shows the camera preview; app.tasks2.TaskRunnable [setupKind] sets the camera up once the provider is ready. */
abstract class CameraActivity(private val setupKind: Int) : Activity() {
    lateinit var view: CameraViews
    lateinit var cameraExecutor: ExecutorService
    /**
     * Null until onCameraBound stores the bound camera, and it stays null when no camera could be
     * bound; only this class can set it.
     */
    var camera: LifecycleBoundCamera? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        view = CameraViews(this)
        setContentView(view.previewView)
        cameraExecutor = Executors.newSingleThreadExecutor()
        val future = ProviderFuture(applicationContext)
        // The listener runs on mainExecutor, so setup happens on the UI thread. It is added before
        // the future is handed to cameraExecutor.
        future.addListener({ TaskRunnable(setupKind, this, future).run() }, mainExecutor)
        cameraExecutor.execute(future)
    }

    fun onCameraBound(camera: LifecycleBoundCamera) {
        this.camera = camera
    }
}

/**
 * The kinds 7 and 8 choose what TaskRunnable sets up; the start-up test shows that both activities
 * bind preview and analysis to the back camera.
 */
class VinRecognizeActivity : CameraActivity(7)

class VinScannerActivity : CameraActivity(8)

class FrameAnalyzer(val activity: VinRecognizeActivity, val mode: Int) : AnalysisUseCase.Analyzer

class ScannerAnalyzer(val activity: VinScannerActivity) : AnalysisUseCase.Analyzer

/** Focuses [camera] at the normalized preview point (x, y), as the centre focus does. */
fun focusAt(camera: LifecycleBoundCamera, x: Float, y: Float) {
    val point = FocusPoint()
    point.x = x
    point.y = y
    // Region size is a fraction of the frame. With a 4000x3000 active array, centre focus becomes
    // the 600x450 rectangle (1700,1275)-(2300,1725).
    point.size = 0.15f
    val builder = FocusAction(point)
    builder.setAutoCancelUnit(TimeUnit.MILLISECONDS)
    camera.control().startFocusAndMetering(FocusAction(builder))
}

class TouchFocusListener(val activity: CameraActivity, val camera: LifecycleBoundCamera, val mode: Int) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Only ACTION_DOWN focuses. Dividing by the view size gives 0..1 coordinates: a tap at
        // (540, 960) on a 1080x1920 view gives (0.5, 0.5). The view needs a non-zero size, which
        // the layout listener waits for before installing this.
        if (event.action == MotionEvent.ACTION_DOWN) focusAt(camera, event.x / v.width, event.y / v.height)
        // Returns true for every event, so the preview consumes all touches.
        return true
    }
}

/** Once [view] is measured, stops listening and lets touches focus. */
class TouchFocusLayoutListener(val view: View, val activity: CameraActivity, val camera: LifecycleBoundCamera, val mode: Int) :
    ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // A layout pass can report zero size; returning early keeps the listener registered until
        // a real size arrives.
        if (view.measuredWidth == 0 || view.measuredHeight == 0) return
        // Removing itself first makes the rest run only once.
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        view.setOnTouchListener(TouchFocusListener(activity, camera, mode))
    }
}

/** Once [view] is measured, stops listening and focuses the centre. */
class CenterFocusLayoutListener(val view: View, val camera: LifecycleBoundCamera, val mode: Int) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Same wait for a real size as the touch variant, so the centre is focused once, after
        // measuring.
        if (view.measuredWidth == 0 || view.measuredHeight == 0) return
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        focusAt(camera, 0.5f, 0.5f)
    }
}
