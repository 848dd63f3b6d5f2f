// Stand-in for outside code: Firebase Crashlytics' task helpers (com.google.firebase.crashlytics.internal.common).
package com.google.firebase.crashlytics.internal.common

import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.Callable
import java.util.concurrent.Executor

object Utils {
    /** Runs [callable] on [executor]; its result or error completes [tcs]. */
    @JvmStatic fun e(callable: Callable<*>, executor: Executor, tcs: TaskCompletionSource<*>) {
        @Suppress("UNCHECKED_CAST") val source = tcs as TaskCompletionSource<Any?>
        executor.execute {
            try {
                source.setResult(callable.call())
            } catch (e: Exception) {
                source.setException(e)
            }
        }
    }
}
