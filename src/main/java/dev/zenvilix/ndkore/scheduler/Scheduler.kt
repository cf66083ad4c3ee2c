/*
 * Contract for running suspend tasks once, after a delay, or repeatedly, each call returning a
 * SchedulerTask handle.
 */
package dev.zenvilix.ndkore.scheduler

public interface Scheduler {

    public fun runTask(task: suspend () -> Unit): SchedulerTask

    public fun runTaskTimer(delay: Long, interval: Long, task: suspend () -> Unit): SchedulerTask

    /**
     * The interval also serves as the initial delay, so the first run waits one interval.
     */
    public fun runTaskTimer(interval: Long, task: suspend () -> Unit): SchedulerTask =
        runTaskTimer(interval, interval, task)


    public fun runTaskLater(delay: Long, task: suspend () -> Unit): SchedulerTask


    public fun getTask(id: Int): SchedulerTask?

    public fun cancelAllTasks()

}
