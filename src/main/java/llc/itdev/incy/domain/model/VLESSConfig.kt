package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

enum class ProxyProtocol { VLESS, VMESS, TROJAN, SHADOWSOCKS, HYSTERIA2, SOCKS, HTTP, WIREGUARD }

/** One `noises` entry of the fragment outbound. */
@Serializable
data class NoiseConfig(val type: String, val packet: String, val delay: String = "")

/** One proxy server as a share link or a provider's raw Xray JSON (`rawJson`) gives it. */
@Serializable
data class VLESSConfig(
    val id: String,
    val address: String,
    val port: Int,
    val protocol: ProxyProtocol = ProxyProtocol.VLESS,
    val name: String = "",
    val encryption: String = "none",
    val flow: String? = null,
    val network: String = "tcp",
    val security: String = "none",
    val serverName: String? = null,
    val fingerprint: String? = null,
    val alpn: List<String>? = null,
    val allowInsecure: Boolean? = null,
    val pinnedPeerCertSha256: String? = null,
    val verifyPeerCertByName: String? = null,
    val echConfigList: String? = null,
    val publicKey: String? = null,
    val shortId: String? = null,
    val spiderX: String? = null,
    val mldsa65Verify: String? = null,
    val finalMask: String? = null,
    val path: String? = null,
    val host: String? = null,
    val headerType: String? = null,
    val serviceName: String? = null,
    val authority: String? = null,
    val mode: String? = null,
    val extra: String? = null,
    val seed: String? = null,
    val kcpMtu: Int? = null,
    val kcpTti: Int? = null,
    val quicSecurity: String? = null,
    val quicKey: String? = null,
    val alterId: Int? = null,
    val password: String? = null,
    val method: String? = null,
    val obfsType: String? = null,
    val obfsPassword: String? = null,
    val localAddresses: String? = null,
    val allowedIps: String? = null,
    val preSharedKey: String? = null,
    val keepAlive: Int? = null,
    val reserved: String? = null,
    val mtu: Int? = null,
    val fragmentPackets: String? = null,
    val fragmentLength: String? = null,
    val fragmentInterval: String? = null,
    val noises: List<NoiseConfig>? = null,
    val rawJson: String? = null,
    /** The share link as the subscription gave it. */
    val shareLink: String? = null
) {
    /** The server's identity across refreshes: protocol, credential and endpoint. */
    val serverKey: String get() = "${protocol.name.lowercase()}://$id@$address:$port"
    /** Servers on one endpoint share it. */
    val pinKey: String get() = "$address:$port"
    /** Marks this entry while an operation on it (a latency test) runs. */
    val pendingKey: String get() = "$serverKey#$name"
}
