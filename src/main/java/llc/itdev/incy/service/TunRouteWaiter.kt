package llc.itdev.incy.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import llc.itdev.incy.core.AddressResolver
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.Os
import llc.itdev.incy.platform.runCommand
import llc.itdev.incy.service.logging.AppLogger
import java.io.File
import java.net.NetworkInterface

/** The OS refused to set up TUN routes for want of admin rights. */
class TunElevationRequiredException(message: String) : Exception(message)

/** Waits for the core's TUN interface, then sends default traffic into it and the server around it. */
object TunRouteWaiter {
    /** Commands that undo the last install, newest first (Engine.stop runs them). */
    private val undo = mutableListOf<List<String>>()
    private val deniedMarks = listOf("Operation not permitted", "Permission denied", "must be root", "Access is denied", "requires elevation")

    suspend fun awaitAndInstallRoutes(
        config: VLESSConfig,
        ipv6Enabled: Boolean,
        tunName: String,
        tunAddress: String,
        dnsServer: String,
        serverIp: String,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // The caller's timeout bounds this wait. Linux lists a TUN without an address only in /sys.
            while (!File("/sys/class/net/$tunName").exists() && NetworkInterface.getByName(tunName) == null) delay(200L)
            val server = serverIp.ifBlank { AddressResolver.resolveAddress(config.address) }
            val serverRoute = if (Os.isWindows) "" else runCommand(if (Os.isMac) listOf("route", "-n", "get", server) else listOf("ip", "route", "get", server)).second
            for ((command, undoCommand) in routeCommands(tunName, tunAddress, server, serverRoute, ipv6Enabled)) {
                val (code, out) = runCommand(command)
                if (code != 0) {
                    if (deniedMarks.any { out.contains(it, ignoreCase = true) }) throw TunElevationRequiredException(out)
                    throw IllegalStateException("${command.joinToString(" ")}: $out")
                }
                undoCommand?.let { undo.add(0, it) }
            }
            // DNS is set where the OS has a tool for it; without one the core's DNS still answers.
            val dns = when {
                Os.isWindows -> listOf("netsh", "interface", "ipv4", "set", "dnsservers", "name=$tunName", "static", dnsServer, "primary")
                Os.isMac -> listOf("networksetup", "-setdnsservers", "Wi-Fi", dnsServer)
                else -> listOf("resolvectl", "dns", tunName, dnsServer)
            }
            val (code, out) = runCommand(dns)
            if (code != 0) AppLogger.warn("TunRoutes", "DNS for $tunName not set: $out")
        }
    }

    /**
     * The route commands for this OS, each with the command that undoes it. [serverRoute] is the OS's
     * answer for the route to the server today, which the server's own route keeps.
     */
    internal fun routeCommands(
        tunName: String,
        tunAddress: String,
        server: String,
        serverRoute: String,
        ipv6Enabled: Boolean,
    ): List<Pair<List<String>, List<String>?>> {
        val halves = listOf("0.0.0.0/1", "128.0.0.0/1") + if (ipv6Enabled) listOf("::/1", "8000::/1") else emptyList()
        val words = serverRoute.split(Regex("\\s+"))
        fun after(word: String) = words.indexOf(word).takeIf { it >= 0 }?.let { words.getOrNull(it + 1) }
        return when {
            // On Windows the core's tun inbound sets the default routes itself (autoSystemRoutingTable).
            Os.isWindows -> emptyList()
            Os.isMac -> {
                val gateway = after("gateway:")
                listOfNotNull(gateway?.let { listOf("route", "-n", "add", "-host", server, it) to listOf("route", "-n", "delete", "-host", server) }) +
                    halves.map { net ->
                        val family = if (':' in net) "-inet6" else "-net"
                        listOf("route", "-n", "add", family, net, "-interface", tunName) to listOf("route", "-n", "delete", family, net)
                    }
            }
            else -> {
                val via = after("via")?.let { listOf("via", it) } ?: emptyList()
                val serverDev = after("dev")
                listOf(
                    listOf("ip", "addr", "replace", tunAddress, "dev", tunName) to null,
                    listOf("ip", "link", "set", tunName, "up") to null,
                ) + listOfNotNull(serverDev?.takeIf { it != tunName }?.let {
                    listOf("ip", "route", "replace", server) + via + listOf("dev", it) to listOf("ip", "route", "del", server)
                }) + halves.map { net ->
                    val family = if (':' in net) listOf("-6") else emptyList()
                    listOf("ip") + family + listOf("route", "replace", net, "dev", tunName) to listOf("ip") + family + listOf("route", "del", net, "dev", tunName)
                }
            }
        }
    }

    /** Runs the undo commands of the last install. */
    internal fun removeRoutes() {
        undo.forEach { runCommand(it) }
        undo.clear()
    }
}
