/*
 * Checks the ext helpers by their effects: shared lists record which blocks ran or failed, and
 * runTest's virtual time drives the coroutine helpers.
 */
package dev.zenvilix.ndkore

import dev.zenvilix.ndkore.ext.*
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import kotlin.test.*
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest

class ExtTest {

    @Test
    fun exceptionHelpers() {
        val ran = mutableListOf<Any>()
        val first = IllegalStateException("first")
        val second = IllegalArgumentException("second")
        // All three blocks run; the first throwable is returned and the later one is attached to
        // it as suppressed.
        assertSame(first, tryEverything({ ran += 1; throw first }, { ran += 2 }, { ran += 3; throw second }))
        assertEquals(listOf<Throwable>(second), first.suppressed.toList())
        assertNull(tryEverything({ ran += 4 }))
        // A StackOverflowError escapes at once, so the second block never adds 5.
        assertFailsWith<StackOverflowError> { tryEverything({ throw StackOverflowError() }, { ran += 5 }) }
        assertEquals(listOf<Any>(1, 2, 3, 4), ran)

        val failed = mutableListOf<Any>()
        // Failing elements go to the handler and iteration continues, so 6 and 8 run while 7 is
        // recorded as failed.
        listOf(6, 7, 8).forEachSafe({ it, _ -> failed += it }) { check(it != 7); ran += it }
        mapOf("a" to 1, "b" to 2).forEachSafe({ it, _ -> failed += it.key }) { check(it.key != "a"); ran += it.key }
        assertEquals(listOf<Any>(1, 2, 3, 4, 6, 8, "b"), ran)
        assertEquals(listOf<Any>(7, "a"), failed)

        assertSame(first, assertFailsWith<IllegalStateException> { first.printStackAndThrow() })
    }

    @Test
    fun classDataHolderFieldConvertsAndStores() {
        val map = mutableMapOf<String, Any?>()
        // With no entry under n, the default string 7 is converted to the Int 7 and written back
        // into the map.
        var value: Int? by ClassDataHolderField(map, "n", "7", Int::class.javaObjectType) { (it as String).toInt() }
        assertEquals(7, value)
        assertEquals(7, map["n"])
        map["n"] = 5
        assertEquals(5, value)
        // Assigning null removes the key rather than storing null.
        value = null
        assertFalse("n" in map)
    }

    @Test
    fun asyncHelpers() = runTest {
        assertTrue(CompletableFuture<Int>().apply { complete { error("boom") } }.isCompletedExceptionally)

        val deferred = CompletableDeferred<Int>()
        var result: Int? = null
        val job = launch { result = deferred.smartAwait() }
        // The job suspends in smartAwait before it is cancelled, yet it still receives the value
        // once the deferred completes.
        runCurrent()
        job.cancel()
        deferred.complete(5)
        runCurrent()
        assertEquals(5, result)
        assertFailsWith<CancellationException> { CompletableDeferred<Int>().apply { cancel() }.smartAwait() }

        var running = 0
        var most = 0
        // With a limit of 2, the running counter never exceeds 2, and the results keep input
        // order.
        val results = parallel(2, 1..5) {
            most = maxOf(most, ++running)
            delay(10)
            running--
            it * 10
        }.awaitAll()
        assertEquals(listOf(10, 20, 30, 40, 50), results)
        assertEquals(2, most)
    }
}
