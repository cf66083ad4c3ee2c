/*
 * Config-file forms of the command, upload and remove actions, decoded polymorphically through one
 * sealed serializable hierarchy while each also implements its matching Action interface.
 */
package dev.zenvilix.ploader.config

import dev.zenvilix.ploader.action.Action
import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class PLoaderActionConfig : Action {

    /**
     * Each SerialName is the subtype tag that kotlinx.serialization writes and matches when
     * choosing a subclass.
     */
    @SerialName("command")
    @Serializable
    data class Command(override val command: String) : PLoaderActionConfig(), Action.Command

    /**
     * When the input omits overwrite, it decodes as true.
     */
    @SerialName("upload")
    @Serializable
    data class Upload(
        @Serializable(with = FileSerializer::class)
        override val source: File,
        @Serializable(with = FileSerializer::class)
        override val destination: File,
        override val overwrite: Boolean = true,
    ) : PLoaderActionConfig(), Action.Upload

    @SerialName("remove")
    @Serializable
    data class Remove(
        @Serializable(with = FileSerializer::class)
        override val destination: File,
    ) : PLoaderActionConfig(), Action.Remove

}
