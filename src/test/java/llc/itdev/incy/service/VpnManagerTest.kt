/*
 * Tests VpnManager, which the tests use through its type name, so its state is shared by every
 * test in the JVM. Real connects run against an IncyCore upstream and check state, connectedAt,
 * byte counters and notifications. Other tests cover a refused config, a core that never listens
 * on 10808, and a cancelled connect under the Windows kill switch. TUN routing runs in a throwaway
 * network namespace. The route and system proxy command lists are checked directly.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import libincycore.IncyCore
import llc.itdev.incy.domain.model.AppSettings
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.NetworkLock
import llc.itdev.incy.platform.Notifier
import llc.itdev.incy.platform.SystemProxy
import llc.itdev.incy.platform.WindowsKillSwitch
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class VpnManagerTest {
    /**
     * Waits for the connect job to finish, so assertions after it see the final state; the
     * server's own address is passed as the last argument.
     */
    private fun connect(json: String, server: VLESSConfig, mode: ConnectionMode = ConnectionMode.PROXY_ONLY) = runBlocking {
        VpnManager.connect(false, json, server, mode, false, false, "wwan99", "198.18.0.1/15", "1.1.1.1", server.address).join()
    }

    @Test
    fun `proxy-only connect relays through the SOCKS outbound and disconnect undoes it`() = runBlocking {
        // An echo server on loopback that accepts a single connection and writes back whatever it
        // reads.
        val echo = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) { echo.accept().use { it.getInputStream().transferTo(it.getOutputStream()) } }
        val upstreamPort = ServerSocket(0).use { it.localPort }
        val told = mutableListOf<String>()
        // The returned job is cancelled at the end. The lambda gives the name that reaches
        // showConnected, so the expected message is "connected to local socks".
        val notifications = VpnManager.notifyStateChanges(object : Notifier {
            override fun showNotification(title: String, message: String, urgency: String) = Unit
            override fun showConnected(serverName: String) { told += "connected to $serverName" }
            override fun showDisconnected() { told += "disconnected" }
            override fun showError(message: String) { told += message }
        }) { "local socks" }
        IncyCore("""{"inbounds":[{"protocol":"socks","port":$upstreamPort,"listen":"127.0.0.1"}],"outbounds":[{"protocol":"freedom"}]}""").use { upstream ->
            val server = VLESSConfig(id = "", address = "127.0.0.1", port = upstreamPort, protocol = ProxyProtocol.SOCKS)
            connect(XrayConfigBuilder.buildConfig(server), server)
            assertEquals(ConnectionState.CONNECTED, VpnManager.connectionState.value)
            // The path is local inbound 10808, then the connected core, then the upstream
            // IncyCore, then the echo server.
            Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10808))).use { socket ->
                socket.connect(InetSocketAddress("127.0.0.1", echo.localPort))
                socket.getOutputStream().write("ping".toByteArray())
                assertEquals("ping", String(socket.getInputStream().readNBytes(4)))
            }
            // The upstream counted at least the four bytes of ping.
            assertTrue(upstream.uplink.get() >= 4)
            // XrayCore.downlink is updated some time after the bytes arrive, so the test polls for
            // up to 5 s.
            withTimeout(5_000) { while (XrayCore.downlink.value < 4) delay(100) }
            VpnManager.disconnect().join()
        }
        assertEquals(ConnectionState.DISCONNECTED, VpnManager.connectionState.value)
        assertNull(VpnManager.connectedAt.value)
        // After disconnect nothing listens on 10808, so the connection attempt has to fail.
        assertFalse(runCatching { Socket("127.0.0.1", 10808).close() }.isSuccess)
        // Notifications arrive asynchronously; waits for both the connected and the disconnected
        // message.
        withTimeout(2_000) { while (told.size < 2) delay(50) }
        notifications.cancel()
        assertEquals(listOf("connected to local socks", "disconnected"), told)
    }

    @Test
    fun `a config the core refuses ends in ERROR`() {
        val server = VLESSConfig(id = "u", address = "127.0.0.1", port = 1)
        // Text that is not JSON, so the core refuses to start and connect ends in ERROR.
        connect("{not json", server)
        assertEquals(ConnectionState.ERROR, VpnManager.connectionState.value)
        assertTrue(VpnManager.errorState.value!!.startsWith("Failed to start xray:"))
    }

    @Test
    fun `a core that never answers on 10808 ends in ERROR after 20 s`() {
        val server = VLESSConfig(id = "u", address = "127.0.0.1", port = 1)
        val silent = ServerSocket(0).use { it.localPort }
        // The core listens only on a spare port and never on 10808, so the connect times out.
        connect("""{"inbounds":[{"protocol":"socks","port":$silent,"listen":"127.0.0.1"}],"outbounds":[{"protocol":"freedom"}]}""", server)
        assertEquals(ConnectionState.ERROR, VpnManager.connectionState.value)
        assertTrue(VpnManager.errorState.value!!.startsWith("Xray "))
    }

    @Test
    fun `a cancelled connect keeps a kill switch it may not release`() = runBlocking {
        // The JDK reads os.name once, when it first starts a process or opens a socket.
        ProcessBuilder("true").start().waitFor()
        val silent = ServerSocket(0).use { it.localPort }
        val osName = System.getProperty("os.name")
        System.setProperty("os.name", "Windows 11")
        try {
            // The kill switch is engaged before connecting, with os.name set to Windows 11 so that
            // WindowsKillSwitch acts.
            assertTrue(WindowsKillSwitch().engage("10.0.0.5", 443, false, emptyList()).isSuccess)
            assertTrue(NetworkLock.isEngaged)
            val server = VLESSConfig(id = "u", address = "127.0.0.1", port = 1)
            val job = VpnManager.connect(false, """{"inbounds":[{"protocol":"socks","port":$silent,"listen":"127.0.0.1"}],"outbounds":[{"protocol":"freedom"}]}""", server,
                ConnectionMode.PROXY_ONLY, false, false, "wwan99", "198.18.0.1/15", "1.1.1.1", server.address)
            // After one second the connect is still waiting, because nothing ever listens on
            // 10808.
            delay(1_000)
            job.cancelAndJoin()
            // Cancelling the connect must not release a kill switch that was engaged before it
            // started.
            assertTrue(NetworkLock.isEngaged)
        } finally {
            // Cleans up even when an assertion fails, so the lock does not carry over into later
            // tests.
            WindowsKillSwitch().release()
            System.setProperty("os.name", osName)
        }
    }

    /** Runs TunTry in a network namespace of its own, so the machine's routes are never touched. */
    private fun tunTry(withoutNetAdmin: Boolean): String {
        // The pid in the name keeps runs in parallel JVMs from using the same namespace.
        val ns = "incy-test-${ProcessHandle.current().pid()}"
        fun ip(vararg args: String) = assertEquals(0, ProcessBuilder("ip", "-n", ns, *args).inheritIO().start().waitFor())
        assertEquals(0, ProcessBuilder("ip", "netns", "add", ns).start().waitFor())
        try {
            ip("link", "set", "lo", "up")
            ip("link", "add", "veth0", "type", "veth", "peer", "name", "veth1")
            ip("addr", "add", "10.99.0.2/24", "dev", "veth0")
            ip("link", "set", "veth0", "up")
            ip("link", "set", "veth1", "up")
            ip("route", "add", "default", "via", "10.99.0.1")
            // Without CAP_NET_ADMIN the core cannot create the TUN, so it is there before the try.
            if (withoutNetAdmin) ip("tuntap", "add", "dev", "wwan99", "mode", "tun")
            val java = File(System.getProperty("java.home"), "bin/java").path
            // setpriv removes net_admin from the bounding set, so the child JVM runs as root but
            // without CAP_NET_ADMIN.
            val drop = if (withoutNetAdmin) listOf("setpriv", "--bounding-set=-net_admin") else emptyList()
            val p = ProcessBuilder(listOf("ip", "netns", "exec", ns) + drop + listOf(java, "-cp", System.getProperty("java.class.path"), "llc.itdev.incy.service.TunTryKt"))
                .redirectErrorStream(true).start()
            // Reads stdout and stderr together until the child closes them.
            return p.inputStream.bufferedReader().readText()
        } finally {
            // Deleting the namespace also removes its veth pair, its TUN and its routes.
            ProcessBuilder("ip", "netns", "del", ns).start().waitFor()
        }
    }

    @Test
    fun `TUN as root sends default traffic into the TUN and the server around it, and disconnect removes them`() {
        val out = tunTry(withoutNetAdmin = false)
        assertTrue("state=CONNECTED elevation=false" in out, out)
        val (during, after) = out.substringAfter("routes:").split("after:")
        // Together the two /1 routes cover all of IPv4. Being more specific than the default
        // route, they win without the default route being deleted.
        assertTrue("0.0.0.0/1 dev wwan99" in during && "128.0.0.0/1 dev wwan99" in during, out)
        // The server keeps a host route through the real gateway, so the core's own traffic does
        // not loop back into the TUN.
        assertTrue("10.98.0.9 via 10.99.0.1 dev veth0" in during, out)
        assertFalse("wwan99" in after || "10.98.0.9" in after, out)
    }

    @Test
    fun `TUN without admin rights ends DISCONNECTED with elevationRequired`() {
        val out = tunTry(withoutNetAdmin = true)
        // Creating the TUN in advance lets the run get as far as the routes; without rights it
        // must end DISCONNECTED with elevationRequired set, not in ERROR.
        assertTrue("state=DISCONNECTED elevation=true" in out, out)
    }

    @Test
    fun `route choice keeps the server on its current gateway and splits the default route`() {
        val routes = TunRouteWaiter.routeCommands("wwan99", "198.18.0.1/15", "10.0.0.9", "10.0.0.9 via 192.168.1.1 dev eth0 src 192.168.1.5", true)
            .map { it.first.joinToString(" ") }
        assertEquals(listOf(
            "ip addr replace 198.18.0.1/15 dev wwan99", "ip link set wwan99 up",
            "ip route replace 10.0.0.9 via 192.168.1.1 dev eth0",
            "ip route replace 0.0.0.0/1 dev wwan99", "ip route replace 128.0.0.0/1 dev wwan99",
            "ip -6 route replace ::/1 dev wwan99", "ip -6 route replace 8000::/1 dev wwan99"), routes)
        // A server already reached through the TUN gets no route of its own.
        assertEquals(4, TunRouteWaiter.routeCommands("wwan99", "198.18.0.1/15", "10.0.0.9", "10.0.0.9 dev wwan99", false).size)
    }

    @Test
    fun `system proxy on Linux points GNOME at the local inbound and turns it off again`() {
        // Each command is an argument list, joined here only for comparison.
        val on = SystemProxy.commands(true).map { it.joinToString(" ") }
        assertTrue("gsettings set org.gnome.system.proxy mode manual" in on)
        // The SOCKS port set in GNOME is the local inbound port, 10808.
        assertTrue("gsettings set org.gnome.system.proxy.socks port 10808" in on)
        assertEquals(listOf("gsettings set org.gnome.system.proxy mode none"), SystemProxy.commands(false).map { it.joinToString(" ") })
    }
}
