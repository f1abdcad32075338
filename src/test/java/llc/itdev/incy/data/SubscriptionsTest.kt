/*
 * Tests DataRepository end to end against a local HttpServer acting as the subscription provider.
 * Each test sets the status and body; the server adds fixed headers and counts fetches per path.
 * Repositories reopen the same SQLite and servers.json files in the temporary directory, so
 * persistence can be checked. The tests cover base64 link lists, raw Xray JSON, failed fetches,
 * ShareLinkParser per protocol, and BackgroundService refreshing only due subscriptions.
 */
package llc.itdev.incy.data

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import llc.itdev.incy.SubscriptionQueries
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.repository.DataRepository
import llc.itdev.incy.data.repository.ShareLinkParser
import llc.itdev.incy.domain.model.AppSettings
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.openSubscriptionDatabase
import llc.itdev.incy.service.BackgroundService
import llc.itdev.incy.service.XrayConfigBuilder
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64

class SubscriptionsTest {
    /**
     * With JUnit's default per-test instances, each test gets a fresh directory, server, hit map,
     * status and body.
     */
    @TempDir lateinit var dir: File

    /** What the provider answers: status, body, headers; and how often each path was fetched. */
    private var status = 200
    private var body = ""
    private val hits = mutableMapOf<String, Int>()
    /**
     * Port 0 lets the OS choose a free port, and base reads the chosen one after start.
     */
    private val provider = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            hits.merge(exchange.requestURI.path, 1, Int::plus)
            exchange.responseHeaders.apply {
                // The title is base64 of "My VPN" behind a "base64:" prefix. The test expects the
                // repository to decode it.
                add("profile-title", "base64:" + Base64.getEncoder().encodeToString("My VPN".toByteArray()))
                // The test expects used bytes of upload plus download, 100 + 200 = 300, and an
                // interval of 6 hours, 6 × 3,600,000 ms.
                add("subscription-userinfo", "upload=100; download=200; total=1000; expire=4102444800")
                add("support-url", "https://t.me/support")
                add("profile-update-interval", "6")
            }
            val bytes = body.toByteArray()
            // An empty body is sent with length -1, which HttpServer treats as no body. Zero would
            // mean a chunked body instead.
            exchange.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${provider.address.port}"

    @AfterEach
    fun stop() = provider.stop(0)

    /**
     * Each call builds a new repository on the same files, which is how the tests check what was
     * stored.
     */
    private fun repository() = DataRepository(SubscriptionQueries(openSubscriptionDatabase(File(dir, "incy.db"))), File(dir, "servers.json"))

    @Test
    fun `add fetches headers and servers, and the same URL is refused`() = runBlocking {
        // The body is base64 of three links, one per line, in VLESS, Trojan and Shadowsocks order.
        body = Base64.getEncoder().encodeToString(listOf(
            "vless://uuid-1@1.2.3.4:443?security=reality&pbk=key&sid=ab&type=grpc&serviceName=svc#Amsterdam%20%F0%9F%87%B3%F0%9F%87%B1",
            "trojan://secret@trojan.example:8443?sni=t.example#Trojan",
            "ss://" + Base64.getEncoder().encodeToString("aes-128-gcm:pw".toByteArray()) + "@5.6.7.8:8388#SS",
        ).joinToString("\n").toByteArray())
        val repository = repository()
        // The "#Work" fragment becomes the name and is removed from the stored url.
        val added = repository.add("$base/sub#Work").getOrThrow()
        assertEquals("Work", added.name)
        assertEquals("$base/sub", added.url)
        assertEquals("My VPN", added.profileName)
        assertEquals(300L, added.userInfo!!.usedBytes)
        assertEquals("https://t.me/support", added.supportURL)
        assertEquals(6 * 3_600_000L, added.updateInterval)
        assertEquals(3, added.serversCount)
        val servers = repository.servers.value.getValue(added.id)
        assertEquals(listOf(ProxyProtocol.VLESS, ProxyProtocol.TROJAN, ProxyProtocol.SHADOWSOCKS), servers.map { it.protocol })
        // The name is percent-decoded, including the flag emoji.
        assertEquals("Amsterdam \uD83C\uDDF3\uD83C\uDDF1", servers[0].name)
        // The same URL with a different fragment is refused as a duplicate.
        assertTrue(repository.add("$base/sub#Again").isFailure)
        // A second repository on the same files sees what the first stored.
        assertEquals(servers, repository().servers.value[added.id])
    }

    @Test
    fun `a raw Xray JSON body becomes one server per proxy outbound`() = runBlocking {
        // Only proxy outbounds become servers. The freedom outbound is skipped, and names join
        // remarks and tag, as in "Raw a".
        body = """{"remarks":"Raw","outbounds":[
            {"tag":"a","protocol":"vless","settings":{"vnext":[{"address":"10.0.0.1","port":443,"users":[{"id":"x"}]}]},"streamSettings":{"security":"tls"}},
            {"tag":"b","protocol":"trojan","settings":{"servers":[{"address":"10.0.0.2","port":8443,"password":"p"}]},"streamSettings":{"security":"tls"}},
            {"tag":"direct","protocol":"freedom"}]}"""
        val repository = repository()
        val id = repository.add("$base/raw").getOrThrow().id
        val servers = repository.servers.value.getValue(id)
        assertEquals(listOf("10.0.0.1" to 443, "10.0.0.2" to 8443), servers.map { it.address to it.port })
        assertEquals(listOf("Raw a", "Raw b"), servers.map { it.name })
        assertEquals(listOf(ProxyProtocol.VLESS, ProxyProtocol.TROJAN), servers.map { it.protocol })
        // At connect the core must listen where VpnManager waits: the settings' inbound port.
        val settings = AppSettings(inboundPort = 10999)
        // buildConfig must put a socks or mixed inbound on the configured port, 10999 here.
        val inbounds = JSONObject(XrayConfigBuilder.buildConfig(servers[1], appSettings = settings)).getJSONArray("inbounds")
        assertTrue((0 until inbounds.length()).map { inbounds.getJSONObject(it) }.any { it.getString("protocol") in setOf("socks", "mixed") && it.getInt("port") == 10999 })
    }

    @Test
    fun `a failing fetch or an empty body keeps the stored servers`() = runBlocking {
        body = "socks://dXNlcjpwYXNz@9.9.9.9:1080#S"
        val repository = repository()
        val id = repository.add("$base/keep").getOrThrow().id
        // A 500 fails the refresh, and then an empty 200 body also fails. Both leave the stored
        // server unchanged.
        status = 500
        assertTrue(repository.refresh(id).isFailure)
        status = 200
        body = ""
        assertTrue(repository.refresh(id).isFailure)
        assertEquals(listOf("9.9.9.9"), repository.servers.value.getValue(id).map { it.address })
    }

    @Test
    fun `share links give each protocol's fields`() {
        // The brackets of the IPv6 host are dropped, %2F in path is decoded and alpn is split at
        // commas. The "+" in the fragment stays literal, giving "a+b".
        val vless = ShareLinkParser.parse("vless://id@[2001:db8::1]:443?encryption=none&flow=xtls-rprx-vision&security=tls&sni=s.com&alpn=h2,http/1.1&fp=chrome&type=ws&path=%2Fws&host=h.com&allowInsecure=1#a+b")!!
        assertEquals(listOf("2001:db8::1", "xtls-rprx-vision", "s.com", "/ws", "h.com", "a+b"), listOf(vless.address, vless.flow, vless.serverName, vless.path, vless.host, vless.name))
        assertEquals(listOf("h2", "http/1.1"), vless.alpn)
        assertEquals(true, vless.allowInsecure)
        // An empty scy is expected to become "auto", and the string port 8080 an Int.
        val vmessJson = """{"v":"2","ps":"VM","add":"vm.com","port":"8080","id":"uuid","aid":"0","scy":"","net":"grpc","path":"svc","tls":"tls","sni":"vm.com"}"""
        val vmess = ShareLinkParser.parse("vmess://" + Base64.getEncoder().encodeToString(vmessJson.toByteArray()))!!
        assertEquals(listOf<Any?>(ProxyProtocol.VMESS, "vm.com", 8080, "auto", "grpc", "svc", "tls", "VM"),
            listOf(vmess.protocol, vmess.address, vmess.port, vmess.encryption, vmess.network, vmess.serviceName, vmess.security, vmess.name))
        // In the legacy form, the whole "method:password@host:port" is base64. The password "p@ss"
        // keeps its "@", so the host follows the last "@".
        val legacySs = ShareLinkParser.parse("ss://" + Base64.getEncoder().encodeToString("chacha20-ietf-poly1305:p@ss@1.1.1.1:443".toByteArray()) + "#Old")!!
        assertEquals(listOf("chacha20-ietf-poly1305", "p@ss", "1.1.1.1", "Old"), listOf(legacySs.method, legacySs.password, legacySs.address, legacySs.name))
        val hy2 = ShareLinkParser.parse("hy2://pass@h.example:443?obfs=salamander&obfs-password=o&sni=x.com&insecure=1#H")!!
        assertEquals(listOf<Any?>(ProxyProtocol.HYSTERIA2, "pass", "salamander", "o", true), listOf(hy2.protocol, hy2.password, hy2.obfsType, hy2.obfsPassword, hy2.allowInsecure))
        val http = ShareLinkParser.parse("http://user:pw@proxy.example:3128#P")!!
        assertEquals(listOf<Any?>(ProxyProtocol.HTTP, "user", "pw"), listOf(http.protocol, http.id, http.password))
        // The %2B in the key and the %2F in the address are decoded. reserved stays the string
        // "1,2,3" and mtu becomes an Int.
        val wg = ShareLinkParser.parse("wireguard://priv%2Bkey@wg.example:51820?publickey=pub&address=10.0.0.2%2F32&reserved=1,2,3&mtu=1280#W")!!
        assertEquals(listOf<Any?>(ProxyProtocol.WIREGUARD, "priv+key", "pub", "10.0.0.2/32", "1,2,3", 1280),
            listOf(wg.protocol, wg.password, wg.publicKey, wg.localAddresses, wg.reserved, wg.mtu))
        // An unknown scheme gives null.
        assertEquals(null, ShareLinkParser.parse("ftp://x@y:1"))
    }

    @Test
    fun `background service refreshes a due subscription and skips one that is not`() = runBlocking {
        body = "trojan://p@1.1.1.1:443#T"
        val repository = repository()
        // Each add fetches once, so both paths start at one hit.
        repository.add("$base/due").getOrThrow()
        repository.add("$base/fresh").getOrThrow()
        // The provider's interval is 6 h; "due" was last fetched 7 h ago.
        val due = repository.subscriptions.value.first { it.url.endsWith("/due") }
        val queries = SubscriptionQueries(openSubscriptionDatabase(File(dir, "incy.db")))
        // The test relies on inserting a row with an existing id to overwrite it, moving "due"
        // seven hours back, past its six-hour interval. "fresh" was fetched just now.
        queries.insertSubscription(queries.getSubscriptionById(due.id).executeAsOne().copy(lastUpdated = System.currentTimeMillis() - 7 * 3_600_000L))
        // A new repository is needed so the service sees the rewritten lastUpdated.
        val reloaded = repository()
        val job = BackgroundService(reloaded, PreferencesManager(File(dir, "preferences.json"))).start()
        // The test waits for the second fetch of "/due", then waits 300 ms more so that an extra
        // fetch of "/fresh" would be counted before the service is cancelled.
        withTimeout(5_000) { while (hits["/due"] != 2) delay(50) }
        delay(300)
        job.cancel()
        assertEquals(mapOf("/due" to 2, "/fresh" to 1), hits)
    }
}
