/*
 * RCON connection settings; with no defaults, host, port and password must all be present when
 * decoded.
 */
package dev.zenvilix.ploader.config

import kotlinx.serialization.Serializable

@Serializable
data class PLoaderRCONConfig(
    val host: String,
    val port: Int,
    val password: String
)
