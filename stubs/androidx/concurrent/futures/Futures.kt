// Stand-in for outside code: AndroidX concurrent-futures (androidx.concurrent.futures).
package androidx.concurrent.futures

import java.util.concurrent.CompletableFuture

object CallbackToFutureAdapter {
    /** Completes [future] with a value or an error. */
    class Completer<T> {
        @JvmField val future = CompletableFuture<T>()

        fun set(value: T) = future.complete(value)

        fun setException(error: Throwable) = future.completeExceptionally(error)
    }
}

/** A request listener. */
interface o_2
