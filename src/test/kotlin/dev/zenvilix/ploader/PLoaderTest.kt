package dev.zenvilix.ploader

import dev.zenvilix.ploader.config.PLoaderActionConfig
import dev.zenvilix.ploader.config.PLoaderConfig
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlinx.serialization.SerializationException
import org.junit.jupiter.api.io.TempDir

class PLoaderTest {

    @TempDir
    lateinit var dir: File

    private fun config(json: String) = dir.resolve("config.json").apply { writeText(json) }

    private fun start(json: String) = PLoader.start(arrayOf(config(json).path))

    @Test
    fun loadsConfigs() {
        assertEquals(PLoaderConfig(), PLoader.load(config("{}")))
        val upload = """{"actions": [{"type": "upload", "source": "a.jar", "destination": "p/a.jar"}]}"""
        assertEquals(listOf(PLoaderActionConfig.Upload(File("a.jar"), File("p/a.jar"), true)), PLoader.load(config(upload)).actions)
        assertFailsWith<SerializationException> { PLoader.load(config("""{"rcon": {"host": "localhost", "port": 1}}""")) }
    }

    @Test
    fun runsLocalActions() {
        dir.resolve("a.jar").writeText("new")
        dir.resolve("old.jar").writeText("old")
        assertEquals(0, start("""{"actions": [
            {"type": "upload", "source": "$dir/a.jar", "destination": "$dir/plugins/a.jar"},
            {"type": "remove", "destination": "$dir/old.jar"}]}"""))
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
        assertEquals("old", dir.resolve("b.jar").readText())
        assertEquals(1, start("""{"actions": [{"type": "remove", "destination": "$dir/missing.jar"}]}"""))
        assertEquals(1, start("""{"actions": [{"type": "command", "command": "list"}]}"""))
        assertEquals(1, PLoader.start(arrayOf("$dir/missing.json")))
    }
}
