/*
 * Holds the data passed between producers and consumers of surfaces. A SurfaceRequest records what
 * its consumer answered: either a surface with a release listener, or a decline. It also carries a
 * completer for cancellation. MeteringResult lists the focus and metering points of a focus run.
 */
package camera

import android.util.Size
import android.view.Surface
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import core.FocusPoint
import tasks.TransformationInfoCallback
import java.util.concurrent.Executor

/** A request for a surface of [resolution]; [primary] tells a dual processor which input it feeds. */
class SurfaceRequest(val resolution: Size, val primary: Boolean = true) {
    var infoListener: TransformationInfoCallback? = null
        private set
    var surface: Surface? = null
        private set
    var resultListener: Runnable? = null
        private set
    var declined = false
        private set
    val cancellationCompleter = Completer<Void?>()

    fun setTransformationInfoListener(executor: Executor, listener: TransformationInfoCallback) {
        // The executor is not kept; only the listener is stored.
        infoListener = listener
    }

    /** Takes [surface]; [listener] runs on [executor] once the surface is no longer used. */
    fun provideSurface(surface: Surface?, executor: Executor, listener: Runnable) {
        // Providing again replaces the earlier surface and release listener.
        this.surface = surface
        // Running resultListener does not call the listener directly; it posts the listener to
        // executor.
        resultListener = Runnable { executor.execute(listener) }
    }

    /** No surface will come for this request. */
    fun declineSurface() {
        // Only a flag is set; any surface given before or after is still kept.
        declined = true
    }
}

class CameraUseCase

class SurfaceOutputEvent(val entry: processing.EmojiInitializer)

/** Where to focus (AF) and meter (AE, AWB), and after how long to cancel (none when 0 or less). */
open class MeteringResult(val afPoints: List<FocusPoint>, val aePoints: List<FocusPoint>, val awbPoints: List<FocusPoint>, val autoCancelDurationMs: Long)
