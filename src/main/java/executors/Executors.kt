/*
 * Serializes tasks over another executor. Each command is wrapped and queued, and the next one is
 * handed on only when none is active.
 */
package executors

import app.dispatch.DispatchRunnable
import java.util.ArrayDeque
import java.util.concurrent.Executor

/** Runs its tasks on [executor] one at a time, in order. */
class SerialExecutor(private val executor: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        // active is cleared only by scheduleNext, so scheduleNext must run after each task, or the
        // queue stalls.
        tasks.add(DispatchRunnable(23, this, command))
        if (active == null) scheduleNext()
    }

    @Synchronized
    fun scheduleNext() {
        active = tasks.poll()
        active?.let(executor::execute)
    }
}
