/*
 * Builds the camera provider in a FutureTask and runs listeners once the task finishes.
 * addListener and done share a lock, so a listener added while the task finishes runs exactly
 * once: it is either queued before done or run at once afterwards.
 */
package futures

import android.content.Context
import provider.CameraProvider
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask

/** Makes the camera provider when run; its listeners run once it is done. */
class ProviderFuture(context: Context) : FutureTask<CameraProvider>(Callable { CameraProvider(context) }) {
    private val listeners = ArrayList<Pair<Runnable, Executor>>()

    fun addListener(listener: Runnable, executor: Executor) =
        synchronized(listeners) { if (isDone) executor.execute(listener) else listeners.add(listener to executor) }

    // done also runs after a failure or a cancel, so listeners must check the outcome themselves.
    override fun done() = synchronized(listeners) { listeners.forEach { (listener, executor) -> executor.execute(listener) } }
}
