/*
 * Holds the id-to-task map that concrete schedulers share. Subclasses take ids from nextId and
 * register and unregister tasks, while getTask and cancelAllTasks read the same map.
 */
package dev.zenvilix.ndkore.scheduler

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

public abstract class AbstractScheduler : Scheduler {

    @PublishedApi
    internal val tasks: ConcurrentHashMap<Int, SchedulerTask> = ConcurrentHashMap()

    private var lastTaskId: AtomicInteger = AtomicInteger(0)

    /**
     * Ids start at 1 and rise by one on each call, and the atomic increment keeps concurrent
     * callers from getting the same id.
     */
    protected fun nextId(): Int = lastTaskId.incrementAndGet()


    internal fun registerTask(task: SchedulerTask) {
        tasks[task.id] = task
    }

    internal fun unregisterTask(taskId: Int) {
        tasks.remove(taskId)
    }

    override fun getTask(id: Int): SchedulerTask? = tasks[id]

    override fun cancelAllTasks() {
        tasks.values.forEach { it.cancel() }
        tasks.clear()
    }
}
