/*
 * HomeViewModel backs the home window. It keeps the selection, expanded ids, add error and latency
 * results in StateFlows, and turns list actions into repository calls and VpnManager connects.
 * Slow work runs on an IO scope with a SupervisorJob, so one failed launch does not cancel the
 * others. Latency tests start a separate core for each server and time one HTTP request through
 * its SOCKS inbound.
 */
package llc.itdev.incy.presentation.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import llc.itdev.incy.core.AddressResolver
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.repository.DataRepository
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.Os
import llc.itdev.incy.service.MacHelperInstaller
import llc.itdev.incy.service.VpnManager
import llc.itdev.incy.service.XrayConfigBuilder
import llc.itdev.incy.service.XrayCore
import org.json.JSONObject
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI

/** Puts [text] on the system clipboard; without one (headless) nothing happens. */
fun copyToClipboard(text: String) {
    runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
}

/** The home window's state and operations, over the repository, the preferences and VpnManager. */
class HomeViewModel(
    val repository: DataRepository,
    val preferences: PreferencesManager,
) : ConfigHandler {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** The server the user chose last; connect and the tray use it. */
    val selected = MutableStateFlow<VLESSConfig?>(null)
    val expanded = MutableStateFlow<Set<String>>(emptySet())
    /** The add field's error: empty field, duplicate URL, failed fetch. */
    val addError = MutableStateFlow<String?>(null)
    /** Latency by serverKey in ms; null when the test failed. */
    val latencies = MutableStateFlow<Map<String, Long?>>(emptyMap())
    /** pendingKeys of the servers being tested. */
    val testing = MutableStateFlow<Set<String>>(emptySet())

    fun addSubscription(url: String): Job = scope.launch {
        // A blank URL sets the hint without calling the repository; a success clears the error to
        // null, and a failure without a message falls back to its toString.
        addError.value = if (url.isBlank()) "Enter the subscription URL" else repository.add(url).exceptionOrNull()?.let { it.message ?: it.toString() }
    }

    override fun select(config: VLESSConfig) {
        selected.value = config
    }

    /** Builds the server's Xray config with the settings and connects in the settings' mode. */
    override fun connect(config: VLESSConfig) {
        select(config)
        scope.launch {
            // Only CONNECTED triggers this, and the disconnect job is joined before the new config
            // is built.
            if (VpnManager.connectionState.value == ConnectionState.CONNECTED) VpnManager.disconnect().join()
            val settings = preferences.appSettings
            val mode = settings.connectionMode
            // Takes the premium settings of the first subscription that lists this server, or null
            // when none does.
            val premium = repository.subscriptions.value.firstOrNull { config in repository.servers.value[it.id].orEmpty() }
                ?.premiumConfig?.premiumSettings
            // tunEnabled is forced to match the chosen mode, so the stored flag cannot override
            // it.
            val json = XrayConfigBuilder.buildConfig(config, null, settings.copy(tunEnabled = mode == ConnectionMode.TUN), premium)
            // macOS runs TUN through the installed helper.
            val useHelper = mode == ConnectionMode.TUN && Os.isMac && MacHelperInstaller.installHelper().isSuccess
            // Clears any earlier error and elevation flag and sets CONNECTING before connect is
            // called.
            VpnManager.errorState.value = null
            VpnManager.elevationRequired.value = false
            VpnManager.connectionState.value = ConnectionState.CONNECTING
            VpnManager.connect(
                useHelper, json, config, mode, false, settings.ipMode == "ipv6", XrayConfigBuilder.tunInterfaceName,
                settings.tunAddress4, settings.dns1 ?: "1.1.1.1", AddressResolver.resolveAddress(config.address),
            ).join()
        }
    }

    /** The tray's connect: the chosen server, else the first one listed. */
    fun connectSelected() {
        (selected.value ?: repository.servers.value.values.flatten().firstOrNull())?.let(::connect)
    }

    /** The id of the subscription that lists [config]. */
    private fun subscriptionIdOf(config: VLESSConfig) = repository.servers.value.entries.firstOrNull { config in it.value }?.key

    override fun delete(config: VLESSConfig) {
        subscriptionIdOf(config)?.let { repository.deleteServer(it, config) }
    }

    override fun toggleFavorite(config: VLESSConfig) = repository.toggleFavorite(config.serverKey)

    override fun refreshSubscription(id: String) {
        scope.launch { repository.refresh(id) }
    }

    override fun refreshAll() = repository.subscriptions.value.forEach { refreshSubscription(it.id) }

    /** Times a request to the probe URL through each server, each on its own core instance. */
    override fun testSubscription(id: String) {
        val servers = repository.servers.value[id].orEmpty()
        // Marks every server of the subscription as pending before any test starts; one coroutine
        // then tests them one after another.
        testing.value += servers.map { it.pendingKey }
        scope.launch {
            for (server in servers) {
                // A failed test still stores an entry, null, under the serverKey, and the
                // pendingKey is removed either way.
                latencies.value += server.serverKey to measure(server)
                testing.value -= server.pendingKey
            }
        }
    }

    /**
     * Each subscription is tested in its own coroutine, so subscriptions run concurrently while
     * the servers within one run in order.
     */
    override fun testAll() = repository.subscriptions.value.forEach { testSubscription(it.id) }

    private suspend fun measure(server: VLESSConfig): Long? {
        val settings = preferences.appSettings
        val json = XrayConfigBuilder.extractSingleProxyConfig(XrayConfigBuilder.buildConfig(server, null, settings.copy(tunEnabled = false)))
        // The first inbound's port is the local SOCKS port that the probe connects through.
        val port = JSONObject(json).getJSONArray("inbounds").getJSONObject(0).getInt("port")
        val core = XrayCore()
        return try {
            // Returns null if the core fails to start or its port is not ready within 5 seconds;
            // the finally block still stops the core.
            if (core.start(json).isFailure || !core.awaitSocksReady(port, 5_000L)) return null
            // Timing starts once the core is ready and covers connecting and reading the whole
            // body; integer division truncates, so 250,999,999 ns gives 250 ms.
            val started = System.nanoTime()
            val connection = URI(settings.latencyTestUrl).toURL()
                .openConnection(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port))) as HttpURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.inputStream.use { it.readAllBytes() }
            (System.nanoTime() - started) / 1_000_000
        } catch (e: Exception) {
            null
        } finally {
            core.stop()
        }
    }

    override fun toggleExpanded(id: String) {
        expanded.value = if (id in expanded.value) expanded.value - id else expanded.value + id
    }

    override fun share(config: VLESSConfig) {
        // Prefers the share link, falls back to the raw JSON, and copies nothing when both are
        // null.
        copyToClipboard(config.shareLink ?: config.rawJson ?: return)
    }

    override fun save(config: VLESSConfig) {
        subscriptionIdOf(config)?.let { repository.saveServer(it, config) }
    }

    override fun hideSource(subscription: Subscription) = repository.delete(subscription.id)
}
