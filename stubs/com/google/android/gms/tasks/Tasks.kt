// Stand-in for outside code: Google Play services tasks (com.google.android.gms.tasks).
package com.google.android.gms.tasks

import java.util.concurrent.CompletableFuture

/** Completes [task] with a result or an exception. */
class TaskCompletionSource<T> {
    @JvmField val task = CompletableFuture<T>()

    /**
     * Ignores a repeat; Play services throws.
     */
    fun setResult(result: T) {
        task.complete(result)
    }

    fun setException(e: Exception) {
        task.completeExceptionally(e)
    }
}
