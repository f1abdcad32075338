package llc.itdev.incy.presentation

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import libincycore.IncyCore
import llc.itdev.incy.SubscriptionQueries
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.repository.DataRepository
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.openSubscriptionDatabase
import llc.itdev.incy.presentation.viewmodel.HomeViewModel
import llc.itdev.incy.service.VpnManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.URI

class HomeViewModelTest {
    @TempDir lateinit var dir: File

    @Test
    fun `add, connect through the chosen server, test its latency and disconnect`() = runBlocking {
        // Finds a free port by binding and closing a socket; the upstream IncyCore binds it a few
        // lines later.
        val upstreamPort = ServerSocket(0).use { it.localPort }
        val provider = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val name = if (exchange.requestURI.path == "/other") "Other" else "Local"
                val body = "socks://127.0.0.1:$upstreamPort#$name".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        val base = "http://127.0.0.1:${provider.address.port}"
        val preferences = PreferencesManager(File(dir, "preferences.json"))
        // Points the latency test at the local server's /probe, so the test needs no outside
        // network.
        preferences.update { it.copy(appSettings = it.appSettings.copy(latencyTestUrl = "$base/probe")) }
        val viewModel = HomeViewModel(DataRepository(SubscriptionQueries(openSubscriptionDatabase(File(dir, "incy.db"))), File(dir, "servers.json")), preferences)
        IncyCore("""{"inbounds":[{"protocol":"socks","port":$upstreamPort,"listen":"127.0.0.1"}],"outbounds":[{"protocol":"freedom"}]}""").use { upstream ->
            viewModel.addSubscription("").join()
            // An empty URL leaves an error in addError.
            assertNotNull(viewModel.addError.value)
            // A successful add clears the earlier error, and the #Mine fragment is accepted on the
            // URL.
            viewModel.addSubscription("$base/sub#Mine").join()
            assertNull(viewModel.addError.value)
            viewModel.addSubscription("$base/sub").join()
            // The same URL again, without the fragment, is refused as well.
            assertNotNull(viewModel.addError.value)
            val server = viewModel.repository.servers.value.values.single().single()
            assertEquals("Local", server.name)

            viewModel.connect(server)
            // Polls every 50 ms and gives up after 10 s.
            withTimeout(10_000) { while (VpnManager.connectionState.value != ConnectionState.CONNECTED) delay(50) }
            // 10808 is the local inbound port, so this request goes through the connected core and
            // then the upstream.
            val probe = URI("$base/probe").toURL().openConnection(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10808)))
            probe.inputStream.use { it.readAllBytes() }
            assert(upstream.uplink.get() > 0)

            viewModel.testSubscription(viewModel.repository.subscriptions.value.single().id)
            // testing stays non-empty while a test is running, so an empty set means the latency
            // run is over.
            withTimeout(10_000) { while (viewModel.testing.value.isNotEmpty()) delay(50) }
            assertNotNull(viewModel.latencies.value[server.serverKey])

            VpnManager.disconnect().join()
            assertEquals(ConnectionState.DISCONNECTED, VpnManager.connectionState.value)

            // Another subscription's server with the same key keeps its own name when one is saved.
            viewModel.addSubscription("$base/other#Other").join()
            // Saves the server from the subscription added last; the assertion below checks that
            // the first one keeps its name Local.
            viewModel.save(viewModel.repository.servers.value.values.last().single())
            assertEquals(listOf("Local", "Other"), viewModel.repository.servers.value.values.map { it.single().name })
        }
        provider.stop(0)
    }
}
