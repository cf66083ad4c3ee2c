package dev.zenvilix.ploader

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import dev.zenvilix.ploader.action.Action
import dev.zenvilix.ploader.config.PLoaderConfig
import dev.zenvilix.ploader.rcon.RconClient
import java.io.File
import kotlin.system.exitProcess
import kotlinx.serialization.json.Json

/**
 * Runs the actions of a config in order and prints a line for each; the first failure ends the run.
 */
class PLoader(private val config: PLoaderConfig) {

    /**
     * Connects to the rcon and sftp sections' servers first, and closes them when the run ends.
     */
    fun run() = config.rcon?.let { RconClient(it.host, it.port, it.password) }.use { rcon ->
        val session = config.sftp?.let {
            JSch().getSession(it.username, it.host, it.port).apply {
                setPassword(it.password)
                // The config has no field for a host key, so none is checked.
                setConfig("StrictHostKeyChecking", "no")
                connect()
            }
        }
        try {
            // The channel is opened only once the session has connected; without an sftp section
            // both stay null.
            val sftp = (session?.openChannel("sftp") as ChannelSftp?)?.apply { connect() }
            // Each action starts only after the one before it returned, and an exception ends the
            // loop and skips the rest.
            for (action in config.actions) println(run(action, rcon, sftp))
        } finally {
            session?.disconnect()
        }
    }

    private fun run(action: Action, rcon: RconClient?, sftp: ChannelSftp?): String = when (action) {
        is Action.Upload -> {
            // Without an sftp section, actions work on local files; copyTo makes missing parent
            // folders and throws if the target exists and overwrite is false.
            if (sftp == null) action.source.copyTo(action.destination, action.overwrite)
            else {
                // SFTP paths always use '/' whatever the local separator is.
                val path = action.destination.invariantSeparatorsPath
                // A failing stat is taken to mean the path is free, so without overwrite the put
                // goes ahead only then.
                check(action.overwrite || runCatching { sftp.stat(path) }.isFailure) { "$path already exists on the SFTP server" }
                sftp.put(action.source.path, path)
            }
            "uploaded ${action.source} to ${action.destination}"
        }
        is Action.Remove -> {
            // Both branches give false rather than throwing, so a missing file fails at the check
            // below.
            val removed = if (sftp == null) action.destination.delete()
                else runCatching { sftp.rm(action.destination.invariantSeparatorsPath) }.isSuccess
            check(removed) { "could not remove ${action.destination}" }
            "removed ${action.destination}"
        }
        is Action.Command -> {
            checkNotNull(rcon) { "command '${action.command}' needs an rcon section in the config" }
            "sent '${action.command}': ${rcon.command(action.command)}"
        }
        else -> error("unknown action $action")
    }

    companion object {

        fun load(file: File): PLoaderConfig = Json.decodeFromString(file.readText())

        /**
         * Runs the config file named by the first argument, or config.json, and returns the exit code.
         */
        fun start(args: Array<String>): Int = try {
            // Any exception from loading the config or from an action becomes exit code 1, with
            // its message on stderr.
            PLoader(load(File(args.firstOrNull() ?: "config.json"))).run()
            0
        } catch (e: Exception) {
            System.err.println("ploader: ${e.message}")
            1
        }
    }
}

fun main(args: Array<String>): Unit = exitProcess(PLoader.start(args))
