package llc.itdev.incy.platform

import llc.itdev.incy.service.logging.AppLogger
import java.io.File
import java.lang.management.ManagementFactory

/**
 * Registers the app to start with the user's session, from the folder it was started in now: an XDG
 * autostart entry on Linux, the current user's Run key on Windows, a LaunchAgent on macOS.
 */
object Autostart {
    private const val WINDOWS_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    private val entry: File
        get() = if (Os.isMac) File(PlatformDirs.home, "Library/LaunchAgents/llc.itdev.incy.plist")
        else File(System.getenv("XDG_CONFIG_HOME")?.let(::File) ?: File(PlatformDirs.home, ".config"), "autostart/incy.desktop")

    fun set(enabled: Boolean) {
        // The entry starts the app the way it was started now: this JVM, its options and class path (made
        // absolute), in this working folder.
        val folder = System.getProperty("user.dir")
        val classPath = System.getProperty("java.class.path").split(File.pathSeparator).joinToString(File.pathSeparator) { File(it).absolutePath }
        val command = listOf(File(System.getProperty("java.home"), "bin/java").path) + ManagementFactory.getRuntimeMXBean().inputArguments +
            listOf("-cp", classPath, "llc.itdev.incy.MainKt")
        val quoted = command.joinToString(" ") { "\"$it\"" }
        if (Os.isWindows) {
            val (code, out) = runCommand(
                if (enabled) listOf("reg", "add", WINDOWS_KEY, "/v", "INCY", "/t", "REG_SZ", "/d", "cmd /c cd /d \"$folder\" && $quoted".replace("\"", "\\\""), "/f")
                else listOf("reg", "delete", WINDOWS_KEY, "/v", "INCY", "/f")
            )
            if (code != 0) AppLogger.warn("Autostart", out)
            return
        }
        if (!enabled) {
            entry.delete()
            return
        }
        entry.parentFile.mkdirs()
        entry.writeText(
            if (Os.isMac) plist(command, folder)
            else "[Desktop Entry]\nType=Application\nName=INCY\nPath=$folder\nExec=$quoted\nX-GNOME-Autostart-enabled=true\n"
        )
    }

    private fun plist(command: List<String>, folder: String): String {
        fun string(value: String) = "<string>${value.replace("&", "&amp;").replace("<", "&lt;")}</string>"
        return """<?xml version="1.0" encoding="UTF-8"?>
            |<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
            |<plist version="1.0"><dict>
            |<key>Label</key>${string("llc.itdev.incy")}
            |<key>ProgramArguments</key><array>${command.joinToString("") { string(it) }}</array>
            |<key>WorkingDirectory</key>${string(folder)}
            |<key>RunAtLoad</key><true/>
            |</dict></plist>
            |""".trimMargin()
    }
}
