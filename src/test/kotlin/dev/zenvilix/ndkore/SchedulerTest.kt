/*
 * Drives CoroutineScheduler under runTest's virtual clock, checking when one-shot and repeating
 * tasks run, how cancellation stops them, and that finished or cancelled tasks leave the
 * scheduler's lookup.
 */
package dev.zenvilix.ndkore

import dev.zenvilix.ndkore.scheduler.SchedulerManager
import dev.zenvilix.ndkore.scheduler.impl.CoroutineScheduler
import kotlin.test.*
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest

class SchedulerTest {

    @Test
    fun runsTasksNowLaterAndOnATimer() = runTest {
        // backgroundScope is cancelled when the test ends, so leftover timers cannot keep runTest
        // waiting.
        val scheduler = CoroutineScheduler(backgroundScope)
        val runs = mutableListOf<String>()
        val now = scheduler.runTask { runs += "now" }
        val later = scheduler.runTaskLater(100) { runs += "later" }
        scheduler.runTaskLater(100) { runs += "cancelled" }.cancel()
        runCurrent()
        assertEquals(listOf("now"), runs)
        assertFalse(now.isCancelled)
        assertSame(later, scheduler.getTask(later.id))
        // advanceTimeBy runs only tasks due before the new time, so 101 is needed for the task due
        // at 100.
        advanceTimeBy(101)
        assertEquals(listOf("now", "later"), runs)
        assertFalse(later.isCancelled)
        assertNull(scheduler.getTask(later.id))

        var ticks = 0
        val timer = scheduler.runTaskTimer(50) { ticks++ }
        advanceTimeBy(49)
        assertEquals(0, ticks)
        // Time reaches 151, so the timer has fired at 50, 100 and 150; it did not fire at 0.
        advanceTimeBy(102)
        assertEquals(3, ticks)
        timer.cancel()
        advanceTimeBy(500)
        assertEquals(3, ticks)
        assertTrue(timer.isCancelled)
    }

    @Test
    fun cancelAllTasksCancelsEveryTask() = runTest {
        val manager = SchedulerManager<String> { CoroutineScheduler(backgroundScope) }
        val scheduler = manager.getScheduler("a")
        assertSame(scheduler, manager.getScheduler("a"))
        var runs = 0
        val tasks = listOf(
            scheduler.runTaskLater(10) { runs++ },
            scheduler.runTaskTimer(0, 10) { runs++ },
            manager.getScheduler("b").runTaskLater(10) { runs++ },
        )
        // The tasks of both schedulers from the manager are cancelled before any delay elapses.
        manager.cancelAllTasks()
        advanceTimeBy(100)
        assertEquals(0, runs)
        tasks.forEach {
            assertTrue(it.isCancelled)
            assertNull(it.scheduler.getTask(it.id))
        }
    }
}
