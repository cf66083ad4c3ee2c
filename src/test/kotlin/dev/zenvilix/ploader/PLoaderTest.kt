/*
 * Runs PLoader end to end against a temp directory: each test writes a JSON config, calls start,
 * and checks the exit code plus the resulting files or output, using an embedded SSH server for
 * SFTP and the stubs RconServer for RCON.
 */
package dev.zenvilix.ploader

import dev.zenvilix.ploader.config.*
import dev.zenvilix.ploader.rcon.RconPacket
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.test.*
import kotlinx.serialization.SerializationException
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.junit.jupiter.api.io.TempDir
import stubs.RconServer

class PLoaderTest {

    @TempDir
    lateinit var dir: File

    private fun config(json: String) = dir.resolve("config.json").apply { writeText(json) }

    /**
     * start returns the exit code instead of exiting, so failures show up as 1.
     */
    private fun start(json: String) = PLoader.start(arrayOf(config(json).path))

    @Test
    fun loadsConfigs() {
        assertEquals(PLoaderConfig(), PLoader.load(config("{}")))
        val upload = """{"actions": [{"type": "upload", "source": "a.jar", "destination": "p/a.jar"}]}"""
        // An omitted overwrite defaults to true.
        assertEquals(listOf(PLoaderActionConfig.Upload(File("a.jar"), File("p/a.jar"), true)), PLoader.load(config(upload)).actions)
        // An rcon section without a password fails to decode.
        assertFailsWith<SerializationException> { PLoader.load(config("""{"rcon": {"host": "localhost", "port": 1}}""")) }
    }

    @Test
    fun runsLocalActions() {
        dir.resolve("a.jar").writeText("new")
        dir.resolve("old.jar").writeText("old")
        assertEquals(0, start("""{"actions": [
            {"type": "upload", "source": "$dir/a.jar", "destination": "$dir/plugins/a.jar"},
            {"type": "remove", "destination": "$dir/old.jar"}]}"""))
        // copyTo creates the missing plugins directory.
        assertEquals("new", dir.resolve("plugins/a.jar").readText())
        assertFalse(dir.resolve("old.jar").exists())
    }

    @Test
    fun failingActionsStopTheRun() {
        dir.resolve("a.jar").writeText("new")
        dir.resolve("b.jar").writeText("old")
        assertEquals(1, start("""{"actions": [
            {"type": "upload", "source": "$dir/a.jar", "destination": "$dir/b.jar", "overwrite": false},
            {"type": "remove", "destination": "$dir/b.jar"}]}"""))
        // The upload fails because b.jar exists and overwrite is false, so the run stops before
        // the remove and b.jar keeps old.
        assertEquals("old", dir.resolve("b.jar").readText())
        assertEquals(1, start("""{"actions": [{"type": "remove", "destination": "$dir/missing.jar"}]}"""))
        // A command with no rcon section fails the checkNotNull in PLoader.
        assertEquals(1, start("""{"actions": [{"type": "command", "command": "list"}]}"""))
        // A missing config file makes readText throw, which start turns into 1.
        assertEquals(1, PLoader.start(arrayOf("$dir/missing.json")))
    }

    @Test
    fun movesFilesOverSftp(@TempDir root: File) {
        val sshd = SshServer.setUpDefaultServer().apply {
            keyPairProvider = SimpleGeneratorHostKeyProvider()
            passwordAuthenticator = PasswordAuthenticator { user, password, _ -> user == "user" && password == "pass" }
            subsystemFactories = listOf(SftpSubsystemFactory())
            // The virtual file system roots the server at root, so relative destinations such as
            // c.jar land there.
            fileSystemFactory = VirtualFileSystemFactory(root.toPath())
            start()
        }
        dir.resolve("a.jar").writeText("new")
        root.resolve("b.jar").writeText("old")
        root.resolve("old.jar").writeText("old")
        val sftp = """"sftp": {"host": "localhost", "port": ${sshd.port}, "username": "user", "password": "pass"}"""
        assertEquals(0, start("""{$sftp, "actions": [
            {"type": "upload", "source": "$dir/a.jar", "destination": "c.jar"},
            {"type": "remove", "destination": "old.jar"}]}"""))
        // old.jar is gone and c.jar is added; b.jar is untouched.
        assertEquals(setOf("b.jar", "c.jar"), root.list()!!.toSet())
        assertEquals("new", root.resolve("c.jar").readText())
        // stat finds b.jar, so the overwrite check fails and the file keeps its content.
        assertEquals(1, start("""{$sftp, "actions": [
            {"type": "upload", "source": "$dir/a.jar", "destination": "b.jar", "overwrite": false}]}"""))
        assertEquals("old", root.resolve("b.jar").readText())
        sshd.stop()
    }

    /**
     * Port 0 lets the OS pick a free port, read back through server.port.
     */
    @Test
    fun sendsCommandsOverRcon() = RconServer(0, "secret").use { server ->
        val packet = ByteArrayOutputStream().also { RconPacket(1, 2, "hi").writeTo(it) }.toByteArray()
        // writeTo sizes the buffer at 14 + 2 = 16 bytes and writes 10 + 2 = 12 as the length.
        assertContentEquals(byteArrayOf(12, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 104, 105, 0, 0), packet)
        val rcon = """"rcon": {"host": "localhost", "port": ${server.port}, "password": """
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // The server runs in this JVM, so swapping System.out captures its lines and PLoader's
        // alike; finally restores the original stream.
        System.setOut(PrintStream(out, true))
        try {
            assertEquals(0, start("""{$rcon "secret"}, "actions": [
                {"type": "command", "command": "say hi"}, {"type": "command", "command": "list"}]}"""))
        } finally {
            System.setOut(stdout)
        }
        // The server prints before it replies, so each received line comes before its sent line;
        // the trailing empty string follows the last newline.
        assertEquals(listOf(
            "RCON stand-in got: say hi", "sent 'say hi': ran: say hi",
            "RCON stand-in got: list", "sent 'list': ran: list", ""), out.toString().lines())
        dir.resolve("a.jar").writeText("kept")
        // The login fails inside RconClient's constructor, before any action runs, so a.jar
        // survives.
        assertEquals(1, start("""{$rcon "wrong"}, "actions": [{"type": "remove", "destination": "$dir/a.jar"}]}"""))
        assertTrue(dir.resolve("a.jar").exists())
    }
}
