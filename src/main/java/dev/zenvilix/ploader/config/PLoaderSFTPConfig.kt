/*
 * SFTP connection fields; none has a default, so each must appear in the JSON.
 */
package dev.zenvilix.ploader.config

import kotlinx.serialization.Serializable

@Serializable
data class PLoaderSFTPConfig(
    val host: String,
    val port: Int,
    val username: String,
    val password: String
)
