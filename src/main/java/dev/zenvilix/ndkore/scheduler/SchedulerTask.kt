/*
 * Handle for a scheduled job that exposes its Int id, its owning scheduler and its cancellation
 * state.
 */
package dev.zenvilix.ndkore.scheduler

import dev.zenvilix.ndkore.interfaces.Snowflake

public interface SchedulerTask: Snowflake<Int> {

    public val scheduler: Scheduler

    public fun cancel()

    public val isCancelled: Boolean

}
