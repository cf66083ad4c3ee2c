/*
 * Runs tasks as coroutines in a given scope and wraps each Job in a SchedulerTask, which newTask
 * registers under a fresh id. One-shot jobs unregister through a completion handler, timers
 * through onCompletion, and cancel() unregisters directly.
 */
package dev.zenvilix.ndkore.scheduler.impl

import dev.zenvilix.ndkore.scheduler.AbstractScheduler
import dev.zenvilix.ndkore.scheduler.Scheduler
import dev.zenvilix.ndkore.scheduler.SchedulerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

public open class CoroutineScheduler(
    public val scope: CoroutineScope
) : AbstractScheduler(), CoroutineScope by scope {

    public companion object {

        /**
         * The SupervisorJob keeps one failing child from cancelling its siblings or the scope.
         */
        public inline fun fromSupervisor(context: CoroutineContext): CoroutineScheduler {
            return CoroutineScheduler(CoroutineScope(context + SupervisorJob()))
        }
    }

    override fun runTask(task: suspend () -> Unit): SchedulerTask {
        val taskId = nextId()
        val job = scope.launch {
            task()
        }
        // Attached after registration, so it also unregisters a task that failed or ended early.
        return newTask(taskId, job).also { job.invokeOnCompletion { unregisterTask(taskId) } }
    }

    override fun runTaskTimer(delay: Long, interval: Long, task: suspend () -> Unit): SchedulerTask {
        val taskId = nextId()
        // The flow emits once after the delay and then once per interval without end, so it stops
        // only when its job is cancelled or fails.
        val job = flow {
            delay(delay)
            emit(Unit)
            while (true) {
                delay(interval)
                emit(Unit)
            }
        }.onEach {
            // Each tick launches the task directly in scope, so a slow run never delays the next
            // tick, and cancelling the timer leaves runs already started going.
            scope.launch { task() }
        }.onCompletion {
            unregisterTask(taskId)
        }.launchIn(scope)
        return newTask(taskId, job)
    }

    override fun runTaskLater(delay: Long, task: suspend () -> Unit): SchedulerTask {
        val taskId = nextId()
        // The delay and the task share one coroutine, so cancelling during the delay means the
        // task never runs.
        val job = scope.launch { delay(delay); task() }
        return newTask(taskId, job).also { job.invokeOnCompletion { unregisterTask(taskId) } }
    }

    public fun newTask(id: Int, job: Job): SchedulerTask {
        val taskId = id
        return object : SchedulerTask {
            override val scheduler: Scheduler = this@CoroutineScheduler
            override val id: Int = taskId
            /**
             * The finally block removes the entry even if cancel throws, and the later
             * completion-side removal then finds nothing to remove.
             */
            override fun cancel() {
                try {
                    job.cancel()
                } finally {
                    unregisterTask(taskId)
                }
            }

            override val isCancelled: Boolean get() = job.isCancelled
        }.also(::registerTask)
    }
}
