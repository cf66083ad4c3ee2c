/*
 * Root configuration that kotlinx.serialization decodes; omitted keys fall back to null RCON and
 * SFTP sections and an empty action list.
 */
package dev.zenvilix.ploader.config

import kotlinx.serialization.Serializable

@Serializable
data class PLoaderConfig(
    val rcon: PLoaderRCONConfig? = null,
    val sftp: PLoaderSFTPConfig? = null,
    val actions: List<PLoaderActionConfig> = listOf(),
)
