package llc.itdev.incy.data.repository

import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.VLESSConfig
import org.json.JSONObject
import java.net.URI
import java.net.URLDecoder
import java.util.Base64

/** Reads the share links a subscription gives (vless, vmess, trojan, ss, hysteria2, socks, http, wireguard). */
object ShareLinkParser {
    fun parse(link: String): VLESSConfig? = runCatching { parseOrNull(link.trim())?.copy(shareLink = link.trim()) }.getOrNull()

    private fun parseOrNull(link: String): VLESSConfig? {
        val scheme = link.substringBefore("://").lowercase()
        val body = link.substringAfter("://")
        if (scheme == "vmess") return parseVmess(JSONObject(decodeBase64(body.substringBefore("#"))))
        // The legacy ss form encodes method:password@host:port as a whole.
        if (scheme == "ss" && '@' !in body.substringBefore("#")) {
            val decoded = decodeBase64(body.substringBefore("#"))
            val account = Base64.getUrlEncoder().withoutPadding().encodeToString(decoded.substringBeforeLast("@").toByteArray())
            return parseOrNull("ss://$account@" + decoded.substringAfterLast("@") + body.substring(body.substringBefore("#").length))
        }
        val uri = URI(link)
        val query = uri.rawQuery.orEmpty().split("&").filter { '=' in it }
            .associate { it.substringBefore("=") to decode(it.substringAfter("=")) }
        val user = decode(uri.rawUserInfo.orEmpty())
        val base = VLESSConfig(
            id = user,
            address = uri.host?.trim('[', ']') ?: return null,
            port = uri.port.takeIf { it > 0 } ?: return null,
            name = decode(uri.rawFragment.orEmpty()),
            network = query["type"] ?: "tcp",
            security = query["security"] ?: "none",
            serverName = query["sni"] ?: query["peer"],
            fingerprint = query["fp"],
            alpn = query["alpn"]?.split(","),
            allowInsecure = (query["allowInsecure"] ?: query["insecure"])?.let { it == "1" || it == "true" },
            pinnedPeerCertSha256 = query["pcs"],
            verifyPeerCertByName = query["vcn"],
            echConfigList = query["ech"],
            publicKey = query["pbk"],
            shortId = query["sid"],
            spiderX = query["spx"],
            mldsa65Verify = query["pqv"],
            finalMask = query["fm"],
            flow = query["flow"],
            path = query["path"],
            host = query["host"],
            headerType = query["headerType"],
            serviceName = query["serviceName"],
            authority = query["authority"],
            mode = query["mode"],
            extra = query["extra"],
            seed = query["seed"],
        )
        // socks and http links carry user:password, plain or in base64.
        val account = if (':' in user || user.isEmpty()) user else runCatching { decodeBase64(user) }.getOrDefault(user)
        return when (scheme) {
            "vless" -> base.copy(encryption = query["encryption"] ?: "none")
            "trojan" -> base.copy(protocol = ProxyProtocol.TROJAN, password = user, security = query["security"] ?: "tls")
            "hysteria2", "hy2" -> base.copy(protocol = ProxyProtocol.HYSTERIA2, password = user, obfsType = query["obfs"], obfsPassword = query["obfs-password"])
            "ss" -> base.copy(protocol = ProxyProtocol.SHADOWSOCKS, id = "", method = account.substringBefore(":"), password = account.substringAfter(":"))
            "socks", "socks5", "http" -> base.copy(
                protocol = if (scheme == "http") ProxyProtocol.HTTP else ProxyProtocol.SOCKS,
                id = account.substringBefore(":"), password = account.substringAfter(":", "").ifEmpty { null },
            )
            "wireguard", "wg" -> base.copy(
                protocol = ProxyProtocol.WIREGUARD, id = "", password = user, publicKey = query["publickey"],
                localAddresses = query["address"], allowedIps = query["allowedips"], reserved = query["reserved"],
                mtu = query["mtu"]?.toIntOrNull(), preSharedKey = query["presharedkey"], keepAlive = query["keepalive"]?.toIntOrNull(),
            )
            else -> null
        }
    }

    /** vmess:// carries a base64 JSON object (v2rayN's fields). */
    private fun parseVmess(json: JSONObject): VLESSConfig {
        val network = json.optString("net").ifEmpty { "tcp" }
        return VLESSConfig(
            id = json.getString("id"),
            address = json.getString("add"),
            port = json.get("port").toString().toInt(),
            protocol = ProxyProtocol.VMESS,
            name = json.optString("ps"),
            alterId = json.optString("aid").toIntOrNull(),
            encryption = json.optString("scy").ifEmpty { "auto" },
            network = network,
            headerType = json.optString("type").ifEmpty { null },
            host = json.optString("host").ifEmpty { null },
            path = json.optString("path").ifEmpty { null },
            serviceName = json.optString("path").ifEmpty { null }.takeIf { network == "grpc" },
            security = json.optString("tls").ifEmpty { "none" },
            serverName = json.optString("sni").ifEmpty { null },
            alpn = json.optString("alpn").ifEmpty { null }?.split(","),
            fingerprint = json.optString("fp").ifEmpty { null },
        )
    }

    // '+' stays a plus: share links escape spaces as %20.
    private fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)

    internal fun decodeBase64(s: String): String =
        String(Base64.getDecoder().decode(s.trim().replace('-', '+').replace('_', '/').replace("\n", "").trimEnd('=')))
}
