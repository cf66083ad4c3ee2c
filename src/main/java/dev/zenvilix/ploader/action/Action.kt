/*
 * Kinds of action a run performs: sending a command, uploading a file, or removing one.
 */
package dev.zenvilix.ploader.action

import java.io.File

interface Action {

    interface Command : Action {
        val command: String
    }

    interface Upload : Action {
        val source: File
        val destination: File
        val overwrite: Boolean
    }

    interface Remove : Action {
        val destination: File
    }

}
