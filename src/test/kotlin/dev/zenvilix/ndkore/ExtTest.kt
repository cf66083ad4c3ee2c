package dev.zenvilix.ndkore

import dev.zenvilix.ndkore.ext.ClassDataHolderField
import dev.zenvilix.ndkore.ext.complete
import dev.zenvilix.ndkore.ext.forEachSafe
import dev.zenvilix.ndkore.ext.parallel
import dev.zenvilix.ndkore.ext.printStackAndThrow
import dev.zenvilix.ndkore.ext.smartAwait
import dev.zenvilix.ndkore.ext.tryEverything
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest

class ExtTest {

    @Test
    fun tryEverythingRunsEveryBlock() {
        val ran = mutableListOf<Int>()
        val first = IllegalStateException("first")
        val second = IllegalArgumentException("second")
        val thrown = tryEverything({ ran += 1; throw first }, { ran += 2 }, { ran += 3; throw second })
        assertSame(first, thrown)
        assertEquals(listOf<Throwable>(second), first.suppressed.toList())
        assertEquals(listOf(1, 2, 3), ran)
        assertNull(tryEverything({ ran += 4 }))
        assertFailsWith<StackOverflowError> { tryEverything({ throw StackOverflowError() }, { ran += 5 }) }
        assertEquals(listOf(1, 2, 3, 4), ran)
    }

    @Test
    fun forEachSafeGoesOnPastFailures() {
        val done = mutableListOf<Any>()
        val failed = mutableListOf<Any>()
        listOf(1, 2, 3).forEachSafe({ it, _ -> failed += it }) { check(it != 2); done += it }
        mapOf("a" to 1, "b" to 2).forEachSafe({ it, _ -> failed += it.key }) { check(it.key != "a"); done += it.key }
        assertEquals(listOf<Any>(1, 3, "b"), done)
        assertEquals(listOf<Any>(2, "a"), failed)
    }

    @Test
    fun printStackAndThrowRethrows() {
        val e = IllegalStateException("boom")
        assertSame(e, assertFailsWith<IllegalStateException> { e.printStackAndThrow() })
    }

    @Test
    fun classDataHolderFieldConvertsAndStores() {
        val map = mutableMapOf<String, Any?>()
        var value: Int? by ClassDataHolderField(map, "n", "7", Int::class.javaObjectType) { (it as String).toInt() }
        assertEquals(7, value)
        assertEquals(7, map["n"])
        map["n"] = 5
        assertEquals(5, value)
        value = null
        assertFalse("n" in map)
    }

    @Test
    fun completeCatchesTheSupplier() {
        val future = CompletableFuture<Int>()
        future.complete { error("boom") }
        assertTrue(future.isCompletedExceptionally)
    }

    @Test
    fun smartAwaitKeepsACompletedValue() = runTest {
        val deferred = CompletableDeferred<Int>()
        var result: Int? = null
        val job = launch { result = deferred.smartAwait() }
        runCurrent()
        job.cancel()
        deferred.complete(5)
        runCurrent()
        assertEquals(5, result)
        assertFailsWith<CancellationException> { CompletableDeferred<Int>().apply { cancel() }.smartAwait() }
    }

    @Test
    fun parallelBoundsRunningBlocks() = runTest {
        var running = 0
        var most = 0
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
