// Stand-in for outside code: AndroidX concurrent-futures (androidx.concurrent.futures).
package androidx.concurrent.futures

import java.util.concurrent.CompletableFuture

/** Completes [future] with a value (a) or an error (b). */
class k_2<T> {
    @JvmField val future = CompletableFuture<T>()

    fun a(value: T) = future.complete(value)

    fun b(error: Throwable) = future.completeExceptionally(error)
}

/** A request listener. */
interface o_2
