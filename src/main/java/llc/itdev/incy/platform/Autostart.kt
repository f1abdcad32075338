package llc.itdev.incy.platform

import llc.itdev.incy.service.logging.AppLogger
import java.io.File

/** Registers the app to start with the user's session: on Linux an XDG autostart entry. */
object Autostart {
    private val entry: File
        get() = File(System.getenv("XDG_CONFIG_HOME")?.let(::File) ?: File(System.getProperty("user.home"), ".config"), "autostart/incy.desktop")

    fun set(enabled: Boolean) {
        if (Os.isWindows || Os.isMac) {
            AppLogger.warn("Autostart", "not registered on this OS")
            return
        }
        if (!enabled) {
            entry.delete()
            return
        }
        // The entry starts the app the way it was started now.
        val command = ProcessHandle.current().info().let { info ->
            (listOfNotNull(info.command().orElse(null)) + info.arguments().orElse(emptyArray())).joinToString(" ") { "\"$it\"" }
        }
        entry.parentFile.mkdirs()
        entry.writeText("[Desktop Entry]\nType=Application\nName=INCY\nExec=$command\nX-GNOME-Autostart-enabled=true\n")
    }
}
