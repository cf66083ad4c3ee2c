/*
 * Creates one Scheduler per holder key through the factory and caches it, so later lookups with an
 * equal holder return the same scheduler.
 */
package dev.zenvilix.ndkore.scheduler

import java.util.concurrent.ConcurrentHashMap

public open class SchedulerManager<H>(
    public val factory: (H) -> Scheduler,
) {

    public val schedulers: ConcurrentHashMap<H, Scheduler> = ConcurrentHashMap()

    public fun getScheduler(holder: H): Scheduler = schedulers.computeIfAbsent(holder) { factory(holder) }

    public fun cancelAllTasks() {
        schedulers.values.forEach { it.cancelAllTasks() }
    }

}
