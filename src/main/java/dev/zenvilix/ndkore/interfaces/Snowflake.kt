package dev.zenvilix.ndkore.interfaces

/**
 * Something known by a unique id.
 */
public interface Snowflake<T> {

    /**
     * Each implementer picks the type of its id through T.
     */
    public val id: T

}
