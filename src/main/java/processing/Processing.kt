/*
 * Sets up surface processing on a handler's thread. ChangeNotifier posts renderer initialisation
 * to the handler at construction and renders every available frame. An output entry hands out its
 * surface and keeps the listener for its events. SurfaceResultListener detaches an input texture,
 * hands the texture and its surface to a task, and lowers the input count.
 */
package processing

import android.graphics.SurfaceTexture
import android.os.Handler
import android.view.Surface
import app.tasks2.TaskRunnable
import camera.SurfaceOutputEvent
import camera.SurfaceRequest
import functions.ValueConsumer
import gl.GlRenderer
import java.util.concurrent.Executor

/** A surface processor: renders its inputs into its output surfaces on the GL thread of [handler]. */
open class ChangeNotifier(val handler: Handler) : SurfaceTexture.OnFrameAvailableListener {
    /**
     * Every command is posted to the handler, so renderer init runs on the handler's thread even
     * when the constructor runs elsewhere.
     */
    val executor = Executor { handler.post(it) }
    val renderer = GlRenderer()
    var inputCount = 0
    val outputSurfaces = HashMap<EmojiInitializer, Surface>()

    init {
        executor.execute(renderer::init)
    }

    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) = renderer.render(surfaceTexture)
}

/** An output surface entry: hands out its surface and keeps the listener for its events. */
class EmojiInitializer(private val surface: Surface) {
    var listener: ValueConsumer<SurfaceOutputEvent>? = null
        private set

    fun getSurface(executor: Executor, listener: ValueConsumer<SurfaceOutputEvent>): Surface {
        // Each call replaces the previous listener; the executor is not kept.
        this.listener = listener
        return surface
    }
}

/** Releases an input surface of [owner] once its request no longer uses it. */
open class SurfaceResultListener(private val owner: ChangeNotifier, val request: SurfaceRequest?, private val surfaceTexture: SurfaceTexture, private val surface: Surface) : Runnable {
    override fun run() {
        // Stops further frame callbacks from this texture before it is handed on.
        surfaceTexture.setOnFrameAvailableListener(null)
        TaskRunnable(3, surface, surfaceTexture).run()
        owner.inputCount--
    }
}

class ProcessingNode
