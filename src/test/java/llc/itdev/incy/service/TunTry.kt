/*
 * Makes one TUN connect for VpnManagerTest in a child JVM and prints the state, the elevation flag
 * and the routing table during and after. The test splits this output at the markers state=,
 * routes: and after:.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.runBlocking
import llc.itdev.incy.domain.model.AppSettings
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.VLESSConfig
import kotlin.system.exitProcess

/** VpnManagerTest runs this in a network namespace: a TUN connect, its routes, a disconnect. */
fun main() {
    runBlocking { tunTry() }
}

private suspend fun tunTry() {
    fun routes() = ProcessBuilder("ip", "route").start().inputStream.bufferedReader().readText()
    val server = VLESSConfig(id = "u", address = "10.98.0.9", port = 443)
    val json = XrayConfigBuilder.buildConfig(server, null, AppSettings(tunEnabled = true))
    VpnManager.connect(false, json, server, ConnectionMode.TUN, false, false, "wwan99", "198.18.0.1/15", "1.1.1.1", "10.98.0.9").join()
    println("state=${VpnManager.connectionState.value} elevation=${VpnManager.elevationRequired.value}")
    println("routes:\n" + routes())
    VpnManager.disconnect().join()
    println("after:\n" + routes())
}
