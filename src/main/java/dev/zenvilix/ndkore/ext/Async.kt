package dev.zenvilix.ndkore.ext

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

inline fun CompletableFuture<Unit>.complete() = complete(Unit)

inline val <T> T.completedFuture: CompletableFuture<T>
    get() = CompletableFuture.completedFuture(this)

/**
 * Any exception from supplier completes the future exceptionally instead of escaping to the
 * caller.
 */
inline fun <T> CompletableFuture<T>.complete(supplier: () -> T): Boolean = try {
    complete(supplier())
} catch (t: Throwable) {
    completeExceptionally(t)
}

/**
 * This function allows to await a [Deferred] even if it was cancelled.
 * If it fails to produce a result, the [CancellationException] will be thrown from the function.
 * If the [Deferred] was cancelled but the result is present, it will return the result itself.
 */
suspend inline fun <T> Deferred<T>.smartAwait(): T {
    // An await that throws CancellationException may still come from a Deferred that holds a
    // completed value.
    return try {
        await()
    } catch (ce: CancellationException) {
        try {
            // getCompleted throws IllegalStateException when no value exists, so the original
            // cancellation is rethrown.
            getCompleted()
        } catch (ignored: IllegalStateException) {
            throw ce
        }
    }
}

inline fun <T, R> CoroutineScope.parallel(parallelism: Int, collection: Iterable<T>, crossinline block: suspend (T) -> R): List<Deferred<R>> {
    // One semaphore is shared by all started coroutines, so at most parallelism blocks run at
    // once; every element still gets a Deferred immediately.
    val semaphore = Semaphore(parallelism)
    return collection.map {
        async {
            semaphore.withPermit {
                block(it)
            }
        }
    }
}
