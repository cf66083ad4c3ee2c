// A plain stand-in for a game server's RCON side, for tests and tries; no game runs behind it.
// It listens on one port with one password, answers logins, prints each command it receives and
// answers it with "ran: <command>".
package stubs

import dev.zenvilix.ploader.rcon.RconPacket
import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class RconServer(port: Int, private val password: String) : Closeable {

    private val server = ServerSocket(port)
    val port get() = server.localPort

    init {
        thread { while (!server.isClosed) runCatching { server.accept().let { thread { serve(it) } } } }
    }

    private fun serve(socket: Socket) = socket.use {
        val input = DataInputStream(it.getInputStream())
        var loggedIn = false
        try {
            while (true) {
                val packet = RconPacket.readFrom(input)
                val reply = if (packet.type == RconPacket.LOGIN) {
                    loggedIn = packet.payload == password
                    // A login reply has type 2, as a command has.
                    RconPacket(if (loggedIn) packet.id else -1, RconPacket.COMMAND, "")
                } else if (loggedIn) {
                    println("RCON stand-in got: ${packet.payload}")
                    // Unlike a real game server, nothing runs here; the reply only echoes the
                    // command after "ran: ".
                    RconPacket(packet.id, RconPacket.RESPONSE, "ran: ${packet.payload}")
                } else return@use
                reply.writeTo(it.getOutputStream())
            }
        } catch (e: IOException) {
            // The client closed the connection.
        }
    }

    override fun close() = server.close()
}

fun main(args: Array<String>) {
    val server = RconServer(args.getOrElse(0) { "25575" }.toInt(), args.getOrElse(1) { "secret" })
    println("RCON stand-in listening on port ${server.port}")
}
