/*
 * Checks the autostart entry end to end. A child JVM runs the main above to turn autostart on,
 * with XDG_CONFIG_HOME pointed at a temporary folder. The test then runs the entry's Exec command
 * from the root folder and waits up to 30 s for the app to create its database under the
 * incy.dataDir folder. A second child turns autostart off, and the entry file must then be gone.
 */
package llc.itdev.incy.platform

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The test runs this in a JVM started as from the checkout: in the project folder, with a relative class path. */
fun main(args: Array<String>) = Autostart.set(args[0] == "on")

class AutostartTest {
    @TempDir lateinit var dir: File

    @Test
    fun `turned on, the entry starts the app from another folder, turned off, it is gone`() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val base = File(System.getProperty("user.dir")).toPath()
        // Turns each class path entry into a path relative to the project folder, for example an
        // absolute path ending in build/classes/kotlin/test becomes build/classes/kotlin/test, so
        // the later run from / only passes if the entry does not depend on the working folder.
        val classPath = System.getProperty("java.class.path").split(File.pathSeparator)
            .joinToString(File.pathSeparator) { base.relativize(File(it).absoluteFile.toPath()).toString() }
        // Gives the child's exit code. XDG_CONFIG_HOME makes the entry land in dir/autostart
        // rather than the user's own config, following the freedesktop autostart layout.
        fun toggle(on: String) = ProcessBuilder(java, "-Djava.awt.headless=true", "-Dincy.dataDir=$dir/data", "-cp", classPath, "llc.itdev.incy.platform.AutostartTestKt", on)
            .apply { environment()["XDG_CONFIG_HOME"] = dir.path }.inheritIO().start().waitFor()

        assertEquals(0, toggle("on"))
        val entry = File(dir, "autostart/incy.desktop")
        // Only double-quoted arguments are picked up, in order, so the test relies on the entry
        // quoting every part of its command.
        val exec = Regex("\"([^\"]*)\"").findAll(entry.readLines().first { it.startsWith("Exec=") }).map { it.groupValues[1] }.toList()
        // At login, from another folder: the app starts and opens its database.
        val log = File(dir, "app.log")
        val app = ProcessBuilder(exec).directory(File("/")).redirectErrorStream(true).redirectOutput(log).start()
        val database = File(dir, "data/incy.db")
        try {
            val deadline = System.currentTimeMillis() + 30_000
            // Polls every 100 ms and stops once the database exists, the app has exited or 30 s
            // have passed; on failure the assertion message shows the app's merged output.
            while (!database.exists() && app.isAlive && System.currentTimeMillis() < deadline) Thread.sleep(100)
            assertTrue(database.exists(), log.readText())
        } finally {
            app.destroyForcibly().waitFor()
        }
        assertEquals(0, toggle("off"))
        assertFalse(entry.exists())
    }
}
