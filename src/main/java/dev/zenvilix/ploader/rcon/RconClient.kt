package dev.zenvilix.ploader.rcon

import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A Source RCON packet: a little-endian int32 length of the rest, then the request id, the type,
 * the payload and two zero bytes.
 */
data class RconPacket(val id: Int, val type: Int, val payload: String) {

    fun writeTo(output: OutputStream) {
        val bytes = payload.toByteArray()
        // The length counts id, type, payload and the two zero bytes; the buffer adds 4 for the
        // length itself and starts zeroed. For "hi": length 12, 16 bytes in all.
        output.write(ByteBuffer.allocate(14 + bytes.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(10 + bytes.size).putInt(id).putInt(type).put(bytes).array())
        output.flush()
    }

    companion object {
        const val RESPONSE = 0
        const val COMMAND = 2
        const val LOGIN = 3

        fun readFrom(input: DataInputStream): RconPacket {
            // readInt reads big-endian, so the bytes are reversed to get the little-endian length.
            val bytes = ByteArray(Integer.reverseBytes(input.readInt()))
            input.readFully(bytes)
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // The first 8 bytes are id and type; the two trailing zero bytes are dropped from the
            // payload.
            return RconPacket(buffer.int, buffer.int, String(bytes, 8, bytes.size - 10))
        }
    }
}

/**
 * Connects and logs in at once; each command then reads one reply packet.
 */
class RconClient(host: String, port: Int, password: String) : Closeable {

    private val socket = try {
        Socket(host, port)
    } catch (e: IOException) {
        throw IOException("could not reach the RCON server at $host:$port: ${e.message}", e)
    }
    private val input = DataInputStream(socket.getInputStream())
    private var lastId = 0

    init {
        // The server answers a wrong password with the request id -1.
        if (send(RconPacket.LOGIN, password).id != lastId) {
            // The socket is closed before throwing, since a failed constructor leaves the caller
            // nothing to close.
            close()
            error("RCON login to $host:$port failed: wrong password")
        }
    }

    fun command(command: String): String = send(RconPacket.COMMAND, command).payload

    private fun send(type: Int, payload: String): RconPacket {
        // Ids start at 1 with the login and grow by one per packet.
        RconPacket(++lastId, type, payload).writeTo(socket.getOutputStream())
        return RconPacket.readFrom(input)
    }

    override fun close() = socket.close()
}
