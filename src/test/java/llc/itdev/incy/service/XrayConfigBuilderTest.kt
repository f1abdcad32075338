/*
 * Parses the JSON that XrayConfigBuilder writes and checks outbound tags, routing targets, DNS
 * servers and protocol settings in turn. Three inputs are used: a VLESS REALITY server with a
 * routing profile, a WireGuard server, and a raw config with several outbounds, which is both
 * split and patched.
 */
package llc.itdev.incy.service

import llc.itdev.incy.domain.model.AppSettings
import llc.itdev.incy.domain.model.DNSType
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.VLESSConfig
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class XrayConfigBuilderTest {
    /**
     * optString gives an empty string for an outbound without a tag.
     */
    private fun tags(arr: JSONArray) = (0 until arr.length()).map { arr.getJSONObject(it).optString("tag") }

    @Test
    fun `VLESS REALITY server with a routing profile`() {
        val server = VLESSConfig(id = "uuid", address = "127.0.0.1", port = 443, security = "reality", publicKey = "pk", shortId = "ab", flow = "xtls-rprx-vision")
        val profile = RoutingProfile(blockDomains = listOf("ads.com"), directDomains = listOf("local.ru"), proxyIps = listOf("1.2.3.4"),
            dns1 = "1.1.1.1", dns1Type = DNSType.DOH, dns2 = "8.8.8.8", defaultProxy = false)
        val root = JSONObject(XrayConfigBuilder.buildConfig(server, profile, AppSettings(fragmentEnabled = true)))
        assertEquals(listOf("proxy", "direct", "block", "dns-out", "fragment"), tags(root.getJSONArray("outbounds")))
        val proxy = root.getJSONArray("outbounds").getJSONObject(0)
        assertEquals("fragment", proxy.getJSONObject("streamSettings").getJSONObject("sockopt").getString("dialerProxy"))
        assertEquals("pk", proxy.getJSONObject("streamSettings").getJSONObject("realitySettings").getString("publicKey"))
        val rules = root.getJSONObject("routing").getJSONArray("rules")
        val targets = (0 until rules.length()).map { rules.getJSONObject(it).getString("outboundTag") }
        // The rule order the test requires: api first, then block, proxy and direct.
        assertEquals(listOf("api", "block", "proxy", "direct"), targets.take(4))
        // With defaultProxy false, the last rule sends what is left to direct.
        assertEquals("direct", targets.last())
        val servers = root.getJSONObject("dns").getJSONArray("servers")
        assertEquals("https://1.1.1.1/dns-query", servers.getString(0))
        // A blank primary falls back to 1.1.1.1, in its own DNS type.
        val blank = JSONObject(XrayConfigBuilder.buildConfig(server, RoutingProfile(dns1 = "", dns1Type = DNSType.DOT)))
        assertEquals("tls://1.1.1.1", blank.getJSONObject("dns").getJSONArray("servers").getString(0))
    }

    @Test
    fun `WireGuard server gets bootstrap DNS and no fragment outbound`() {
        // localAddresses has no prefix, and reserved holds a value that is not a number.
        val server = VLESSConfig(id = "", address = "wg.example", port = 51820, protocol = ProxyProtocol.WIREGUARD, password = "sk", publicKey = "pub", localAddresses = "10.0.0.2", reserved = "1, x, 3")
        val root = JSONObject(XrayConfigBuilder.buildConfig(server, RoutingProfile(dns1 = "1.1.1.1"), AppSettings(fragmentEnabled = true)))
        // No fragment outbound for WireGuard, even with fragmentEnabled.
        assertEquals(listOf("proxy", "direct", "block", "dns-out"), tags(root.getJSONArray("outbounds")))
        val settings = root.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings")
        // A bare address gets /32 added.
        assertEquals("10.0.0.2/32", settings.getJSONArray("address").getString(0))
        // "1, x, 3" becomes [1, 0, 3]: each part is trimmed, and a part that is not a number gives
        // 0.
        assertEquals(listOf(1, 0, 3), (0..2).map { settings.getJSONArray("reserved").getInt(it) })
        // The server's own hostname appears in the DNS section as a full: domain match.
        assertTrue(root.getJSONObject("dns").toString().contains("full:wg.example"))
    }

    @Test
    fun `raw JSON with several outbounds is split and patched`() {
        val raw = """{"inbounds":[],"outbounds":[
            {"tag":"a","protocol":"vless","streamSettings":{"security":"tls"}},
            {"tag":"b","protocol":"trojan","streamSettings":{"security":"reality","sockopt":{"dialerProxy":"frag"}}},
            {"tag":"c","protocol":"socks"},{"tag":"direct","protocol":"freedom"},{"tag":"frag","protocol":"freedom"}]}"""
        val parts = XrayConfigBuilder.splitIntoSingleConfigs(raw).map { JSONObject(it) }
        // Only a and b get a config of their own; the socks outbound c and the two freedom
        // outbounds do not.
        assertEquals(listOf("a", "b"), parts.map { it.getJSONArray("outbounds").getJSONObject(0).getString("tag") })
        // The fragment outbound that b dials through goes with it.
        assertEquals(listOf("b", "frag", "direct", "dns-out"), tags(parts[1].getJSONArray("outbounds")))
        // Of the several proxy outbounds, the first one, a, is kept.
        val single = JSONObject(XrayConfigBuilder.extractSingleProxyConfig(raw))
        assertEquals("a", single.getJSONArray("outbounds").getJSONObject(0).getString("tag"))
        val patched = JSONObject(XrayConfigBuilder.buildConfig(VLESSConfig(id = "", address = "x", port = 1, rawJson = raw)))
        val inbound = patched.getJSONArray("inbounds").getJSONObject(0)
        // Although the raw config has no inbounds, the patched one gets mixed-in and api-in, and
        // mixed-in listens on 10808.
        assertEquals(listOf("mixed-in", "api-in"), tags(patched.getJSONArray("inbounds")))
        assertEquals(10808, inbound.getInt("port"))
    }
}
