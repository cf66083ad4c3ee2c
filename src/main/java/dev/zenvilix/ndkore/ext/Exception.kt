package dev.zenvilix.ndkore.ext

import kotlin.collections.Map.Entry

/**
 * Prints before rethrowing, so the trace is logged even if a caller swallows it.
 */
public inline fun Throwable.printStackAndThrow(): Nothing {
    printStackTrace()
    throw this
}

/**
 * Runs every block, even if earlier ones fail.
 * Returns the first exception thrown, with any later ones added as suppressed, or null if none failed.
 */
public inline fun tryEverything(blocks: Iterable<() -> Unit>): Throwable? {
    var eventually: Throwable? = null
    for (block in blocks)
        try {
            block()
        } catch (e: Exception) {
            // Only Exception is caught, so an Error from any block stops the loop at once and
            // propagates instead of being collected. Later failures become suppressed on the
            // first, so order of blocks decides which is primary.
            if (eventually == null) eventually = e
            else eventually.addSuppressed(e)
        }
    return eventually
}

/**
 * The vararg array is copied to a list so both overloads share one loop.
 */
public inline fun tryEverything(vararg blocks: () -> Unit): Throwable? =
    tryEverything(blocks.toList())


public inline fun <reified T> Iterable<T>.forEachSafe(
    onException: (T, Exception) -> Unit = { _, _ -> },
    block: (it: T) -> Unit
) {
    // Each element runs independently; a failing block is handed to onException and iteration
    // continues. Errors are not caught, and an exception from onException itself ends the loop.
    forEach {
        try {
            block(it)
        } catch (ex: Exception) {
            onException(it, ex)
        }
    }
}

public inline fun <reified K, reified V> Map<K, V>.forEachSafe(
    onException: (Entry<K, V>, Exception) -> Unit = { _, _ -> },
    block: (it: Entry<K, V>) -> Unit
) {
    entries.forEach {
        try {
            block(it)
        } catch (ex: Exception) {
            onException(it, ex)
        }
    }
}
