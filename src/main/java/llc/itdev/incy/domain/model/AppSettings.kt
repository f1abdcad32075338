package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

enum class DomainStrategy { AS_IS, IP_IF_NON_MATCH, IP_ON_DEMAND }

enum class DNSType { PLAIN, DOH, DOT }

/** The order in which routing categories are emitted; Xray takes the first matching rule. */
enum class RouteOrder(val tags: List<String>) {
    BLOCK_PROXY_DIRECT(listOf("block", "proxy", "direct")),
    BLOCK_DIRECT_PROXY(listOf("block", "direct", "proxy"))
}

@Serializable
data class RoutingProfile(
    val name: String = "",
    val domainStrategy: DomainStrategy = DomainStrategy.AS_IS,
    val routeOrder: RouteOrder? = null,
    val blockDomains: List<String> = emptyList(),
    val blockIps: List<String> = emptyList(),
    val proxyDomains: List<String> = emptyList(),
    val proxyIps: List<String> = emptyList(),
    val directDomains: List<String> = emptyList(),
    val directIps: List<String> = emptyList(),
    val dns1: String = "",
    val dns1Type: DNSType = DNSType.PLAIN,
    val dns1Url: String = "",
    val dns2: String = "",
    val dns2Type: DNSType = DNSType.PLAIN,
    val dns2Url: String = "",
    val hostsMap: Map<String, String> = emptyMap(),
    val defaultProxy: Boolean = true
)

/** The user's settings; the defaults build a working proxy config on 127.0.0.1:10808. */
@Serializable
data class AppSettings(
    val logLevel: String = "warning",
    val errorLogPath: String? = null,
    val authEnabled: Boolean = false,
    val authUser: String? = null,
    val authPass: String? = null,
    val inboundPort: Int = 10808,
    val udpDisabled: Boolean = false,
    val sniffingEnabled: Boolean = true,
    val tunEnabled: Boolean = false,
    val tunMtu: Int = 1500,
    val tunAddress4: String = "198.18.0.1/15",
    val tunAddress6: String? = null,
    val ipMode: String = "ipv4",
    val dns1: String? = "1.1.1.1",
    val dns2: String? = "8.8.8.8",
    val processRoutingEnabled: Boolean = false,
    val processList: List<String> = emptyList(),
    val processMode: String = "bypass",
    val bindInterface: String? = null,
    val routeMark: Int = 0,
    val fragmentEnabled: Boolean = false,
    val fragmentPackets: String = "tlshello",
    val fragmentLength: String = "100-200",
    val fragmentInterval: String = "10-20",
    val noiseEnabled: Boolean = false,
    val noiseType: String = "rand",
    val noisePacket: String = "10-20",
    val noiseDelay: String = "10-16",
    val filterGeo: Boolean = false,
    val directIpList: List<String> = emptyList(),
    val connIdleTimeout: Int = 300,
    val muxEnabled: Boolean = false,
    val muxConcurrency: Int = 8,
    val xudpConcurrency: Int = 16,
    val xudpProxyUdp443: String = "reject",
    val connectionMode: ConnectionMode = ConnectionMode.PROXY_ONLY,
    /** Fetched through each server by the latency test. */
    val latencyTestUrl: String = "https://www.gstatic.com/generate_204"
)
