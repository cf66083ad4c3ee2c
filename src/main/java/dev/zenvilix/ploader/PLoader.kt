package dev.zenvilix.ploader

import dev.zenvilix.ploader.action.Action
import dev.zenvilix.ploader.config.PLoaderConfig
import java.io.File
import kotlin.system.exitProcess
import kotlinx.serialization.json.Json

/**
 * Runs the actions of a config in order and prints a line for each; the first failure ends the run.
 */
class PLoader(private val config: PLoaderConfig) {

    fun run() {
        for (action in config.actions) println(run(action))
    }

    private fun run(action: Action): String = when (action) {
        is Action.Upload -> {
            action.source.copyTo(action.destination, action.overwrite)
            "uploaded ${action.source} to ${action.destination}"
        }
        is Action.Remove -> {
            check(action.destination.delete()) { "could not remove ${action.destination}" }
            "removed ${action.destination}"
        }
        is Action.Command -> error("command '${action.command}' needs an rcon section in the config")
        else -> error("unknown action $action")
    }

    companion object {

        fun load(file: File): PLoaderConfig = Json.decodeFromString(file.readText())

        /**
         * Runs the config file named by the first argument, or config.json, and returns the exit code.
         */
        fun start(args: Array<String>): Int = try {
            PLoader(load(File(args.firstOrNull() ?: "config.json"))).run()
            0
        } catch (e: Exception) {
            System.err.println("ploader: ${e.message}")
            1
        }
    }
}

fun main(args: Array<String>): Unit = exitProcess(PLoader.start(args))
