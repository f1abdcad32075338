package llc.itdev.incy.platform

import llc.itdev.incy.service.logging.AppLogger

/** Points the OS proxy setting at the local mixed inbound, and back. */
object SystemProxy {
    private const val HOST = "127.0.0.1"
    private const val PORT = 10808
    private const val WINDOWS_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings"
    /**
     * Set by enable even when some commands failed, because run only logs.
     */
    private var enabled = false

    fun enable() {
        commands(true).forEach(::run)
        enabled = true
    }

    fun disable() {
        if (!enabled) return
        commands(false).forEach(::run)
        enabled = false
    }

    /**
     * Disabling on Windows only sets ProxyEnable to 0 and leaves ProxyServer in place; on GNOME it
     * only sets the mode to none.
     */
    internal fun commands(enable: Boolean): List<List<String>> = when {
        Os.isWindows -> listOf(
            listOf("reg", "add", WINDOWS_KEY, "/v", "ProxyEnable", "/t", "REG_DWORD", "/d", if (enable) "1" else "0", "/f"),
        ) + if (enable) listOf(listOf("reg", "add", WINDOWS_KEY, "/v", "ProxyServer", "/t", "REG_SZ", "/d", "$HOST:$PORT", "/f")) else emptyList()
        Os.isMac -> macServices().flatMap { service ->
            if (enable) listOf(
                listOf("networksetup", "-setwebproxy", service, HOST, "$PORT"),
                listOf("networksetup", "-setsecurewebproxy", service, HOST, "$PORT"),
                listOf("networksetup", "-setsocksfirewallproxy", service, HOST, "$PORT"),
            ) else listOf("-setwebproxystate", "-setsecurewebproxystate", "-setsocksfirewallproxystate").map {
                listOf("networksetup", it, service, "off")
            }
        }
        else -> if (enable) listOf(listOf("gsettings", "set", "org.gnome.system.proxy", "mode", "manual")) +
            listOf("http", "https", "socks").flatMap { kind ->
                listOf(
                    listOf("gsettings", "set", "org.gnome.system.proxy.$kind", "host", HOST),
                    listOf("gsettings", "set", "org.gnome.system.proxy.$kind", "port", "$PORT"),
                )
            }
        else listOf(listOf("gsettings", "set", "org.gnome.system.proxy", "mode", "none"))
    }

    private fun macServices(): List<String> {
        val (code, out) = runCommand(listOf("networksetup", "-listallnetworkservices"))
        // Drops the first line of the output and any name starting with an asterisk; if the
        // listing fails, macOS gets no commands at all.
        return if (code != 0) emptyList() else out.lines().drop(1).filter { it.isNotBlank() && !it.startsWith("*") }
    }

    /** A desktop without the tool keeps its proxy setting; the connection still works on the inbound. */
    private fun run(command: List<String>) {
        val (code, out) = runCommand(command)
        if (code != 0) AppLogger.warn("SysProxy", "${command.joinToString(" ")}: $out")
    }
}
