/*
 * Turns a parsed proxy link, or a raw JSON config, into the JSON text that Xray-core runs.
 * buildConfig writes a whole config from VLESSConfig, AppSettings, an optional RoutingProfile and
 * premium fragment settings. When the parsed config carries rawJson, buildConfig hands it to
 * patchConfig, which edits that JSON instead. Private builders supply the outbound, stream, DNS
 * and tun pieces, and they share fixed tags such as proxy, direct, block, dns-out, api-in and
 * fragment, which the routing rules name. splitIntoSingleConfigs and extractSingleProxyConfig cut
 * a multi-outbound config down to minimal one-proxy configs on a time-derived local port.
 */
package llc.itdev.incy.service

import llc.itdev.incy.core.AddressResolver
import llc.itdev.incy.domain.model.AppSettings
import llc.itdev.incy.domain.model.DNSType
import llc.itdev.incy.domain.model.DomainStrategy
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.RouteOrder
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.SubscriptionConfig
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.Os
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.URI
import java.net.URLDecoder
import java.util.Random

/**
 * Holds no fields of its own, so each call builds its JSON from its arguments, AppSettings and the
 * OS checks alone.
 */
object XrayConfigBuilder {
    /**
     * Build Xray-core JSON config from parsed proxy config
     */
    fun buildConfig(
        config: VLESSConfig,
        profile: RoutingProfile? = null,
        appSettings: AppSettings = AppSettings(),
        premiumSettings: SubscriptionConfig.PremiumSettings? = null
    ): String {
        // When rawJson is present, nothing below runs: the raw JSON goes to patchConfig and its
        // result is returned as is, so edits to the builder path never reach raw configs. Both the
        // socksAuth and httpAuth parameters receive appSettings.authEnabled.
        config.rawJson?.let { raw ->
            return patchConfig(raw, appSettings.inboundPort, appSettings.logLevel, appSettings.errorLogPath, profile, appSettings.ipMode, appSettings.bindInterface, appSettings.sniffingEnabled, appSettings.authEnabled, appSettings.authUser, appSettings.authPass, appSettings.udpDisabled, appSettings.authEnabled, appSettings.filterGeo, appSettings.tunEnabled, appSettings)
        }
        // The whole config is assembled inside one apply on root. The api-in step further down
        // reaches back through getJSONArray("inbounds"), so the inbounds array must be put before
        // it.
        val root = JSONObject().apply {
            put("log", JSONObject().apply {
                put("loglevel", appSettings.logLevel)
                // Error and access paths are written only when logging is on and a path exists,
                // and both logs share errorLogPath. Example: "warning" with a path gives
                // error=path and access="none", while "info" or "debug" send access lines to the
                // same file. With "none" or a null path the log object holds only loglevel.
                if (appSettings.logLevel != "none" && appSettings.errorLogPath != null) {
                    put("error", appSettings.errorLogPath)
                    if (appSettings.logLevel == "debug" || appSettings.logLevel == "info") {
                        put("access", appSettings.errorLogPath)
                    } else {
                        put("access", "none")
                    }
                }
            })

            // Password auth needs the flag plus a non-empty user and pass. A flag with an empty
            // password leads to noauth below, and no account with blank credentials is written.
            val useAuth = appSettings.authEnabled && !appSettings.authUser.isNullOrEmpty() && !appSettings.authPass.isNullOrEmpty()
            val tagChars = "abcdefghijklmnopqrstuvwxyz0123456789"
            val random = Random(System.nanoTime())
            // The tag is "in-" followed by six characters drawn from tagChars, for example
            // "in-k3x9ap". It is new on each call, and no rule in this method refers to it.
            val inboundTag = "in-" + List(6) { tagChars[random.nextInt(tagChars.length)] }.joinToString("")

            put("inbounds", JSONArray().apply {
                // When enabled, the tun inbound comes first, ahead of the local mixed inbound and
                // the api-in inbound that is appended later.
                if (appSettings.tunEnabled) put(buildTunInbound(appSettings))
                put(JSONObject().apply {
                    put("tag", inboundTag)
                    put("port", appSettings.inboundPort)
                    // The mixed inbound listens only on loopback at appSettings.inboundPort and
                    // takes both SOCKS and HTTP clients.
                    put("listen", "127.0.0.1")
                    put("protocol", "mixed")
                    put("settings", JSONObject().apply {
                        if (useAuth) {
                            put("auth", "password")
                            put("accounts", JSONArray().apply {
                                put(JSONObject().apply {
                                    put("user", appSettings.authUser)
                                    put("pass", appSettings.authPass)
                                })
                            })
                        } else {
                            put("auth", "noauth")
                        }
                        // udpDisabled turns the inbound's UDP off.
                        put("udp", !appSettings.udpDisabled)
                    })
                    // The sniffing block is written even when sniffing is off, with enabled=false.
                    // Sniffed HTTP, TLS, QUIC and fakedns names feed routing only.
                    put("sniffing", JSONObject().apply {
                        put("enabled", appSettings.sniffingEnabled)
                        put("destOverride", JSONArray().apply { put("http"); put("tls"); put("quic"); put("fakedns") })
                        put("routeOnly", true)
                    })
                })
            })

            // Allow-list mode: direct goes first so only the listed processes use the proxy
            val allowListOnly = appSettings.processRoutingEnabled && appSettings.processList.isNotEmpty() && appSettings.processMode == "proxy"
            put("outbounds", JSONArray().apply {
                // The direct outbound is built once, so the two branches below differ only in its
                // position. Its sockopt comes from buildSockoptOrNull and is left out when there
                // is neither a bind interface nor a positive route mark.
                val directOutbound = JSONObject().apply {
                    put("tag", "direct"); put("protocol", "freedom"); put("settings", JSONObject().apply { put("ipsBlocked", JSONArray()) })
                    buildSockoptOrNull(appSettings)?.let { sockopt -> put("streamSettings", JSONObject().apply { put("sockopt", sockopt) }) }
                }
                // In allow-list mode the process rule under routing sends the listed processes to
                // the proxy tag. In every other mode the proxy outbound is first in the list.
                if (allowListOnly) {
                    put(directOutbound)
                    put(buildProxyOutbound(config, appSettings))
                } else {
                    put(buildProxyOutbound(config, appSettings))
                    put(directOutbound)
                }
                // block and dns-out have fixed tags because rules below target them by name: the
                // multicast rule uses block, and the port 53, DoT and DNS-address rules use
                // dns-out.
                put(JSONObject().apply { put("tag", "block"); put("protocol", "blackhole"); put("settings", JSONObject()) })
                put(JSONObject().apply { put("tag", "dns-out"); put("protocol", "dns"); buildSockoptOrNull(appSettings)?.let { sockopt -> put("streamSettings", JSONObject().apply { put("sockopt", sockopt) }) } })
                // Fragment outbound: use config params if specified, then premium settings, otherwise global app settings.
                // Skipped for Hysteria2, SOCKS, HTTP and WireGuard.
                val fragmentUnsupportedProtocols = listOf(ProxyProtocol.HYSTERIA2, ProxyProtocol.SOCKS, ProxyProtocol.HTTP, ProxyProtocol.WIREGUARD)
                // The fragment outbound is added under the same fragmentEnabled and tls/reality
                // test that buildStreamSettings uses when it points the proxy's sockopt
                // dialerProxy at "fragment". That pointer is written only for the protocols that
                // reach buildStreamSettings: VLESS, VMess and Trojan.
                if (appSettings.fragmentEnabled && (config.security == "tls" || config.security == "reality") && config.protocol !in fragmentUnsupportedProtocols) {
                    put(JSONObject().apply {
                        put("tag", "fragment")
                        put("protocol", "freedom")
                        put("settings", JSONObject().apply {
                            put("ipsBlocked", JSONArray())
                            put("fragment", JSONObject().apply {
                                // Each fragment field takes the first non-empty value from the
                                // config, then the premium settings, then app settings. Example:
                                // config.fragmentPackets "" and premium "1-3" give "1-3", whatever
                                // the app value is. Null and empty count alike at the first two
                                // levels, and the app value is used as given.
                                put("packets", config.fragmentPackets?.takeIf { it.isNotEmpty() } ?: premiumSettings?.fragmentPackets?.takeIf { it.isNotEmpty() } ?: appSettings.fragmentPackets)
                                put("length",  config.fragmentLength?.takeIf  { it.isNotEmpty() } ?: premiumSettings?.fragmentLength?.takeIf { it.isNotEmpty() } ?: appSettings.fragmentLength)
                                put("interval",config.fragmentInterval?.takeIf{ it.isNotEmpty() } ?: premiumSettings?.fragmentInterval?.takeIf { it.isNotEmpty() } ?: appSettings.fragmentInterval)
                            })
                            val rawNoises = config.noises
                            // Noise entries from the config win over the app's single noise entry.
                            // The app entry is used only when the config has none and noiseEnabled
                            // is set. Config noises leave out delay when it is empty, while the
                            // app entry always writes noiseDelay.
                            if (!rawNoises.isNullOrEmpty() || appSettings.noiseEnabled) {
                                put("noises", JSONArray().apply {
                                    if (!rawNoises.isNullOrEmpty()) {
                                        rawNoises.forEach { n -> put(JSONObject().apply { put("type", n.type); put("packet", n.packet); if (n.delay.isNotEmpty()) put("delay", n.delay) }) }
                                    } else {
                                        put(JSONObject().apply { put("type", appSettings.noiseType); put("packet", appSettings.noisePacket); put("delay", appSettings.noiseDelay) })
                                    }
                                })
                            }
                        })
                        // The fragment outbound opens its own connections, so it carries the same
                        // interface and mark sockopt as the other outbounds, built inline here.
                        if (appSettings.bindInterface != null || appSettings.routeMark > 0) {
                            put("streamSettings", JSONObject().apply {
                                put("sockopt", JSONObject().apply {
                                    appSettings.bindInterface?.let { put("interface", it) }
                                    if (appSettings.routeMark > 0) put("mark", appSettings.routeMark)
                                })
                            })
                        }
                    })
                }
            })

            // An empty stats object plus the api block with StatsService exposes the traffic
            // counters that the system policy at the end turns on.
            put("stats", JSONObject())
            put("api", JSONObject().apply { put("tag", "api"); put("services", JSONArray().apply { put("StatsService") }) })
            // Add api-in inbound to proxy inbounds list
            getJSONArray("inbounds").put(JSONObject().apply {
                put("tag", "api-in"); put("port", 10813); put("listen", "127.0.0.1")
                put("protocol", "dokodemo-door")
                put("settings", JSONObject().apply { put("address", "127.0.0.1") })
            })

            // skipGeo is passed to filterGeoEntries as skipFilter, so on this path filterGeo=true
            // keeps geosite: and geoip: entries, and false drops them.
            val skipGeo = appSettings.filterGeo
            put("routing", JSONObject().apply {
                // A null profile writes "AsIs", the same value as DomainStrategy.AS_IS.
                put("domainStrategy", when (profile?.domainStrategy) { DomainStrategy.AS_IS -> "AsIs"; DomainStrategy.IP_IF_NON_MATCH -> "IPIfNonMatch"; DomainStrategy.IP_ON_DEMAND -> "IPOnDemand"; null -> "AsIs" })
                put("rules", JSONArray().apply {
                    put(JSONObject().apply { put("inboundTag", JSONArray().apply { put("api-in") }); put("outboundTag", "api") })
                    // Extract bare process names — strip directory path and file extension
                    val processNames = appSettings.processList
                        .mapNotNull { raw ->
                            raw.substringAfterLast("/").substringAfterLast("\\")
                                .trim().removeSuffix(".exe").removeSuffix(".EXE")
                                .takeIf { it.isNotBlank() }
                        }
                        .distinct()
                    // processNames strips the directory and a trailing .exe or .EXE, drops blanks
                    // and merges duplicates. Example: "C:\Apps\foo.exe", "/usr/bin/foo" and " foo
                    // " all become one "foo"; a suffix such as ".Exe" is kept. A processMode other
                    // than bypass or proxy adds no rule.
                    if (appSettings.processRoutingEnabled && appSettings.processList.isNotEmpty() && processNames.isNotEmpty()) {
                        val outTag = when (appSettings.processMode) { "bypass" -> "direct"; "proxy" -> "proxy"; else -> null }
                        if (outTag != null) put(JSONObject().apply {
                            put("type", "field")
                            put("outboundTag", outTag)
                            put("process", JSONArray().apply { processNames.forEach { put(it) } })
                        })
                    }
                    // Build routing rules from ordered categories (profile null → no custom rules, only defaults)
                    if (profile != null) {
                        // Categories follow profile.routeOrder, or BLOCK_PROXY_DIRECT when it is
                        // unset. Rules are written in that order, so with first-match routing the
                        // earlier category wins when an entry appears in two lists. Tag strings
                        // other than block, proxy and direct are skipped by the continue.
                        val order = profile.routeOrder ?: RouteOrder.BLOCK_PROXY_DIRECT
                        for (cat in order.tags) {
                            // Entries are trimmed, empties are dropped, and geo entries are
                            // filtered under the skipGeo rule. Each category gives at most two
                            // rules, one for domains and one for IPs, and both use the category
                            // name as the outbound tag.
                            fun normalize(list: List<String>) = filterGeoEntries(list.map { it.trim() }.filter { it.isNotEmpty() }, skipGeo)
                            val (domains, ips) = when (cat) {
                                "block"  -> normalize(profile.blockDomains)  to normalize(profile.blockIps)
                                "proxy"  -> normalize(profile.proxyDomains)  to normalize(profile.proxyIps)
                                "direct" -> normalize(profile.directDomains) to normalize(profile.directIps)
                                else     -> continue
                            }

                            if (domains.isNotEmpty()) put(JSONObject().apply { put("outboundTag", cat); put("domain", JSONArray().apply { domains.forEach { put(it) } }) })
                            if (ips.isNotEmpty()) put(JSONObject().apply { put("outboundTag", cat); put("ip", JSONArray().apply { ips.forEach { put(it) } }) })
                        }
                        // Port 443 traffic to dns1 goes through proxy and port 443 traffic to dns2
                        // goes direct. This matches buildDnsConfig, where dns2 serves only the
                        // directly routed domains.
                        if (profile.dns1.isNotBlank()) put(JSONObject().apply {
                            put("ip", JSONArray().apply { put(profile.dns1) }); put("port", "443"); put("outboundTag", "proxy"); put("type", "field")
                        })
                        if (profile.dns2.isNotBlank()) put(JSONObject().apply {
                            put("ip", JSONArray().apply { put(profile.dns2) }); put("port", "443"); put("outboundTag", "direct"); put("type", "field")
                        })
                    }
                    // Block multicast unconditionally
                    put(JSONObject().apply { put("type", "field"); put("outboundTag", "block"); put("ip", JSONArray().apply { put("224.0.0.0/4") }) })
                    // DNS rules: port 53, DNS IPs, DoT, bootstrap and tagged DNS servers
                    put(JSONObject().apply { put("type", "field"); put("port", "53"); put("outboundTag", "dns-out") })
                    // Two fixed DNS addresses are sent to dns-out alongside the port 53 rule and
                    // the TCP 853 rule below, so DNS, including DNS over TLS, is handled by the
                    // dns outbound whether it is matched by port or by address.
                    put(JSONObject().apply { put("type", "field"); put("ip", JSONArray().apply { put("198.18.0.2"); put("10.0.0.2") }); put("outboundTag", "dns-out") })
                    put(JSONObject().apply { put("type", "field"); put("network", "tcp"); put("port", "853"); put("outboundTag", "dns-out") })
                    // These three inboundTag rules pair with tags set in buildDnsConfig. The DNS
                    // module is tagged dns and goes through proxy. Servers tagged domestic_dns and
                    // wg_bootstrap_dns go direct, so a WireGuard endpoint name is looked up
                    // without going through the proxy.
                    put(JSONObject().apply { put("type", "field"); put("inboundTag", JSONArray().apply { put("wg_bootstrap_dns") }); put("outboundTag", "direct") })
                    put(JSONObject().apply { put("type", "field"); put("inboundTag", JSONArray().apply { put("dns") }); put("outboundTag", "proxy") })
                    put(JSONObject().apply { put("type", "field"); put("inboundTag", JSONArray().apply { put("domestic_dns") }); put("outboundTag", "direct") })
                    // Direct IP rules
                    val directIpList = appSettings.directIpList
                    // directIpList entries are written as given, in one rule after the DNS rules,
                    // so a DNS address listed there still goes to dns-out first.
                    if (directIpList.isNotEmpty()) {
                        put(JSONObject().apply {
                            put("type", "field")
                            put("outboundTag", "direct")
                            put("ip", JSONArray().apply { directIpList.forEach { put(it) } })
                        })
                    }
                    // Remaining traffic goes direct when the profile does not default to proxy
                    if (profile != null && !profile.defaultProxy) {
                        // With defaultProxy false, this rule sends all remaining TCP and UDP
                        // traffic direct. With defaultProxy true, or with no profile, no catch-all
                        // is written, and unmatched traffic falls to the first outbound, which is
                        // proxy except in allow-list mode.
                        put(JSONObject().apply { put("type", "field"); put("network", "tcp,udp"); put("outboundTag", "direct") })
                    }
                })
            })

            // buildDnsConfig produces the server entries tagged dns, domestic_dns and
            // wg_bootstrap_dns that the inboundTag rules above route.
            put("dns", buildDnsConfig(config, profile, appSettings))
            put("policy", JSONObject().apply {
                put("levels", JSONObject().apply {
                    put("8", JSONObject().apply {
                        // Level 8 matches the "level": 8 that the VLESS, VMess, Trojan and
                        // Shadowsocks builders give their users and servers. connIdle is capped at
                        // 300: a setting of 600 is written as 300, and 120 stays 120.
                        put("connIdle", minOf(appSettings.connIdleTimeout, 300))
                        put("downlinkOnly", 3); put("handshake", 4); put("uplinkOnly", 3)
                        put("statsUserDownlink", false); put("statsUserUplink", false); put("statsUserOnline", false)
                    })
                })
                put("system", JSONObject().apply {
                    put("statsInboundDownlink", true); put("statsInboundUplink", true)
                    put("statsOutboundDownlink", true); put("statsOutboundUplink", true)
                })
            })
        }
        // Returned with two-space indentation, while patchConfig returns compact JSON.
        return root.toString(2)
    }

    /** Returns the list as is when skipFilter is set, otherwise drops geosite:/geoip: entries (case-insensitive). */
    private fun filterGeoEntries(list: List<String>, skipFilter: Boolean): List<String> =
        if (skipFilter) list
        else list.filter { !it.startsWith("geosite:", ignoreCase = true) && !it.startsWith("geoip:", ignoreCase = true) }

    /**
     * Trims entries and drops empties. Unlike filterGeoEntries, it removes geosite: and geoip:
     * entries when its flag is true, and it matches those prefixes case-sensitively, so "GeoIP:cn"
     * survives. It serves patchConfig through buildRouteRules.
     */
    private fun normalizeEntries(filterGeo: Boolean, list: List<String>) =
        list.map { it.trim() }.filter { it.isNotEmpty() }
            .let { if (filterGeo) it.filter { e -> !e.startsWith("geosite:") && !e.startsWith("geoip:") } else it }

    /**
     * Returns zero, one or two field rules for one profile category: a domain rule and an IP rule.
     * Only proxy rules use tagKey, which patchConfig sets to balancerTag when the raw config has a
     * balancer. Example: cat "proxy", tagKey "balancerTag", proxyTag "bal" and two domains give
     * {type: field, domain: [...], balancerTag: "bal"}. An unknown cat gives an empty list.
     */
    private fun buildRouteRules(profile: RoutingProfile, tagKey: String, proxyTag: String, filterGeo: Boolean, cat: String) = buildList<JSONObject> {
        val (domains, ips, tag) = when (cat) {
            "direct" -> Triple(profile.directDomains, profile.directIps, "direct")
            "block"  -> Triple(profile.blockDomains,  profile.blockIps,  "block")
            "proxy"  -> Triple(profile.proxyDomains,  profile.proxyIps,  proxyTag)
            else     -> return@buildList
        }
        // Only proxy rules may target a balancer; direct and block always use outboundTag
        val key = if (cat == "proxy") tagKey else "outboundTag"
        // The two lists are normalized separately, so a category with domains but no IPs yields
        // just the domain rule.
        val d = normalizeEntries(filterGeo, domains); val i = normalizeEntries(filterGeo, ips)
        if (d.isNotEmpty()) add(JSONObject().apply { put("type", "field"); put("domain", JSONArray(d)); put(key, tag) })
        if (i.isNotEmpty()) add(JSONObject().apply { put("type", "field"); put("ip",     JSONArray(i)); put(key, tag) })
    }

    /**
     * Patch an existing raw Xray JSON config with app runtime settings.
     * Null values are skipped (no override).
     */
    private fun patchConfig(
        json: String,
        port: Int = 10808,
        logLevel: String?,
        errorLogPath: String?,
        profile: RoutingProfile?,
        ipMode: String,
        bindInterface: String?,
        sniffingEnabled: Boolean,
        socksAuth: Boolean,
        authUser: String?,
        authPass: String?,
        udpDisabled: Boolean,
        httpAuth: Boolean,
        filterGeo: Boolean,
        tunEnabled: Boolean,
        appSettings: AppSettings?
    ): String {
        // Edits run in a fixed order: log, rule scan, inbound patch, fallback inbound, stats and
        // api, policy, observatory DNS pinning, profile rules, interface binding, then tun. A
        // config with no inbounds array is returned untouched. Any exception discards the partly
        // edited tree and returns the input string.
        return try {
            val root = JSONObject(json)
            val inbounds = root.optJSONArray("inbounds") ?: return json

            // Log edits happen only when a level or a path is given. With only a path, the access
            // decision uses the config's own loglevel, or warning if it has none. Example: path
            // set, level null, config loglevel "Info" is lowercased to "info", so access goes to
            // the path and dnsLog is set to false.
            if (logLevel != null || errorLogPath != null) {
                val logObj = root.optJSONObject("log") ?: JSONObject()
                if (logLevel != null) logObj.put("loglevel", logLevel)
                // dnsLog: false unless level is debug
                if (errorLogPath != null) {
                    logObj.put("error", errorLogPath)
                    val level = (logLevel ?: logObj.optString("loglevel", "warning")).lowercase()
                    if (level == "debug" || level == "info") logObj.put("access", errorLogPath) else logObj.put("access", "none")
                    if (level != "debug") logObj.put("dnsLog", false)
                }
                root.put("log", logObj)
            }

            // Each auth state needs its flag plus a non-empty user and pass. Because buildConfig
            // passes authEnabled for both flags, the two differ only if a caller passes different
            // values.
            val socksAuthActive = socksAuth && !authUser.isNullOrEmpty() && !authPass.isNullOrEmpty()
            val httpAuthActive  = httpAuth  && !authUser.isNullOrEmpty() && !authPass.isNullOrEmpty()

            // Collect inbound tags referenced by source routing rules; wildcard domains become regexp rules
            val sourceTags = mutableSetOf<String>()
            // Rules are scanned before any inbound is touched, so Step 1 knows which inbound tags
            // the rules refer to. Empty tag strings are skipped by the continue.
            root.optJSONObject("routing")?.optJSONArray("rules")?.let { rules ->
                for (i in 0 until rules.length()) {
                    val rule = rules.optJSONObject(i) ?: continue
                    rule.optJSONArray("inboundTag")?.let { arr ->
                        for (j in 0 until arr.length()) sourceTags.add(arr.optString(j).takeIf { it.isNotEmpty() } ?: continue)
                    }
                    rule.optJSONArray("domain")?.let { arr ->
                        for (j in 0 until arr.length()) {
                            val d = arr.optString(j)
                            // A domain containing * becomes a regexp rule, edited in place.
                            // Example: "domain:*.example.com" loses its prefix, its dots are
                            // escaped before * becomes .*, and it ends as
                            // "regexp:.*\.example\.com", which is not anchored.
                            if (d.contains("*")) {
                                val pattern = if (d.startsWith("domain:")) d.removePrefix("domain:") else d
                                arr.put(j, "regexp:${pattern.replace(".", "\\.").replace("*", ".*")}")
                            }
                        }
                    }
                }
            }

            // Step 1: single pass — patch authority and sniffing
            var hasSocks = false
            for (i in 0 until inbounds.length()) {
                // getJSONObject throws on an inbound entry that is not an object, which sends the
                // whole patch to the catch, and the input is returned unchanged.
                val inbound  = inbounds.getJSONObject(i)
                val protocol = inbound.optString("protocol", "")
                val tag      = inbound.optString("tag", "")
                // mixed counts as SOCKS, so it gets the SOCKS auth and udp handling. http inbounds
                // get only accounts, with no auth field.
                val isSocks  = protocol == "socks" || protocol == "mixed"
                val isHttp   = protocol == "http"

                if (isSocks || isHttp) {
                    val fromSource   = tag.isNotEmpty() && tag in sourceTags
                    val hasExplicitPort = inbound.optInt("port", 0) != 0
                    val hasExplicitListen = inbound.optString("listen", "").isNotEmpty()
                    // Source-referenced inbounds lacking an explicit port or listen address are left as they are
                    val isUntouched  = fromSource && (!hasExplicitPort || !hasExplicitListen)
                    if (!isUntouched) inbound.put("listen", "127.0.0.1")
                    // Only a patched SOCKS or mixed inbound counts. A config whose only SOCKS
                    // inbound is left untouched still gets the fallback mixed-in in Step 2.
                    if (isSocks && !isUntouched) hasSocks = true

                    if (!isUntouched) {
                    val settings = inbound.optJSONObject("settings") ?: JSONObject().also { inbound.put("settings", it) }

                    val accounts = settings.optJSONArray("accounts")
                    // An inbound that already has auth=password or any account keeps its own
                    // credentials. The app's account is written only where none exist.
                    val hasAuth  = settings.optString("auth", "") == "password" || (accounts != null && accounts.length() > 0)

                    if ((isSocks && socksAuthActive || isHttp && httpAuthActive) && !hasAuth) {
                        if (isSocks) settings.put("auth", "password")
                        settings.put("accounts", JSONArray().apply {
                            put(JSONObject().apply { put("user", authUser); put("pass", authPass) })
                        })
                    }

                    // udp is forced to false when disabled but never turned on here, so a raw
                    // inbound with udp off stays off.
                    if (isSocks && udpDisabled) settings.put("udp", false)

                    // An existing sniffing block only has enabled changed and keeps its own
                    // destOverride. A new block is added only when sniffing is on.
                    val sniffing = inbound.optJSONObject("sniffing")
                    if (sniffing != null) {
                        sniffing.put("enabled", sniffingEnabled)
                    } else if (sniffingEnabled) {
                        inbound.put("sniffing", JSONObject().apply {
                            put("enabled", true)
                            put("destOverride", JSONArray().apply { put("http"); put("tls"); put("quic"); put("fakedns") })
                            put("routeOnly", true)
                        })
                    }
                    } // end if (!isUntouched)
                }
            }

            // Step 2: append a fallback mixed-in inbound if no socks/mixed inbound was patched
            if (!hasSocks) {
                // The fallback uses the port argument, which buildConfig fills from
                // appSettings.inboundPort; 10808 applies only when a caller leaves it out. It
                // mirrors the mixed inbound that buildConfig writes, with the tag mixed-in.
                inbounds.put(JSONObject().apply {
                    put("tag", "mixed-in")
                    put("port", port)
                    put("listen", "127.0.0.1")
                    put("protocol", "mixed")
                    put("settings", JSONObject().apply {
                        if (socksAuthActive) {
                            put("auth", "password")
                            put("accounts", JSONArray().apply {
                                put(JSONObject().apply { put("user", authUser); put("pass", authPass) })
                            })
                        } else {
                            put("auth", "noauth")
                        }
                        put("udp", !udpDisabled)
                    })
                    put("sniffing", JSONObject().apply {
                        put("enabled", sniffingEnabled)
                        put("destOverride", JSONArray().apply { put("http"); put("tls"); put("quic"); put("fakedns") })
                        put("routeOnly", true)
                    })
                })
            }

            // Stats + policy
            if (!root.has("stats")) root.put("stats", JSONObject())
            // Step: add api-in inbound + api outbound rule if not already present
            if (!root.has("api")) {
                // The api block, its api-in inbound and the api rule are added together, and only
                // when the config has no api key, so a config that defines api keeps its own
                // setup. The api rule goes at the head of the rules so no earlier rule can capture
                // api-in traffic. Without a routing object, no rule is added.
                root.put("api", JSONObject().apply { put("tag", "api"); put("services", JSONArray().apply { put("StatsService") }) })
                inbounds.put(JSONObject().apply {
                    put("tag", "api-in"); put("port", 10813); put("listen", "127.0.0.1")
                    put("protocol", "dokodemo-door"); put("settings", JSONObject().apply { put("address", "127.0.0.1") })
                })
                root.optJSONObject("routing")?.let { routing ->
                    val rules = routing.optJSONArray("rules") ?: JSONArray()
                    val newRules = JSONArray()
                    newRules.put(JSONObject().apply { put("inboundTag", JSONArray().apply { put("api-in") }); put("outboundTag", "api") })
                    for (i in 0 until rules.length()) newRules.put(rules.get(i))
                    routing.put("rules", newRules)
                }
            }
            // Other policy keys are kept, but the four inbound and outbound stats counters are
            // always turned on, whatever the config had.
            val policy = root.optJSONObject("policy") ?: JSONObject()
            val system = policy.optJSONObject("system") ?: JSONObject()
            system.put("statsOutboundDownlink", true); system.put("statsOutboundUplink", true)
            system.put("statsInboundDownlink",  true); system.put("statsInboundUplink",  true)
            policy.put("system", system)
            root.put("policy", policy)

            // Pin IP DNS servers to the direct outbound when an observatory with balancers is configured
            if (root.has("burstObservatory") || root.has("observatory")) {
                val routing = root.optJSONObject("routing")
                if (routing?.has("balancers") == true) {
                    val ips = linkedSetOf<String>()
                    val ipv4 = Regex("""^\d+\.\d+\.\d+\.\d+$""")
                    val ipv6 = Regex("""^[0-9a-fA-F:]+$""")

                    fun isIpLiteral(value: String?): Boolean {
                        if (value.isNullOrEmpty()) return false
                        return ipv4.matches(value) ||
                            (value.contains(':') && ipv6.matches(value))
                    }

                    root.optJSONObject("dns")?.optJSONArray("servers")?.let { arr ->
                        for (i in 0 until arr.length()) {
                            if (arr.optString(i, "").isNotEmpty() && isIpLiteral(arr.optString(i, ""))) {
                                ips.add(arr.optString(i, ""))
                            }
                            arr.optJSONObject(i)?.optString("address", "")?.takeIf { it.isNotEmpty() && isIpLiteral(it) }?.let { ips.add(it) }
                        }
                    }

                    if (ips.isNotEmpty()) {
                        val outbounds = root.optJSONArray("outbounds") ?: JSONArray()
                        // Any outbound tagged direct, or any freedom outbound, counts as present.
                        // A bare direct freedom outbound with no settings is appended only when
                        // neither exists.
                        val directExists = (0 until outbounds.length()).any { i ->
                            val outbound = outbounds.getJSONObject(i)
                            outbound.optString("tag", "") == "direct" || outbound.optString("protocol", "") == "freedom"
                        }
                        if (!directExists) {
                            outbounds.put(JSONObject().apply { put("tag", "direct"); put("protocol", "freedom") })
                            root.put("outbounds", outbounds)
                        }

                        val oldRules = routing.optJSONArray("rules") ?: JSONArray()
                        val directIpRule = JSONObject().apply {
                            put("ip", JSONArray().apply { ips.forEach { put(it) } })
                            put("outboundTag", "direct")
                        }
                        val newRules = JSONArray().apply {
                            put(directIpRule)
                            for (i in 0 until oldRules.length()) put(oldRules.get(i))
                        }
                        // The pinning rule has no type field and is put at index 0, ahead of the
                        // api rule added above.
                        routing.put("rules", newRules)
                    }
                }
            }

            // Profile: dns + routing rules + direct/block outbounds
            if (profile != null) {
                root.put("dns", (root.optJSONObject("dns") ?: JSONObject()).apply {
                    put("queryStrategy", when (ipMode) { "ipv6" -> "UseIPv6"; "auto" -> "UseIP"; else -> "UseIPv4" })

                    put("hosts", (optJSONObject("hosts") ?: JSONObject()).apply {
                        put("198.18.0.2", "198.18.0.2")
                        // Пробрасываем ключи из профиля
                        profile.hostsMap.forEach { (k, v) -> put(k, v) }
                    })
                })

                root.optJSONArray("fakedns")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        arr.optJSONObject(i)?.let { pool ->
                            if (pool.optString("ipPool", "") in listOf("198.18.0.0/15", "198.18.0.0/16")) pool.put("ipPool", "198.19.0.0/16")
                        }
                    }
                }
                val routing = root.optJSONObject("routing") ?: JSONObject().also { root.put("routing", it) }
                val existingRules = routing.optJSONArray("rules") ?: JSONArray()
                // The proxy target is the first balancer's tag when it is non-empty. Otherwise it
                // is the tag of the first outbound whose protocol is not freedom, blackhole, dns
                // or loopback, and otherwise "proxy". Example: no balancers and outbounds
                // [direct/freedom, node1/vless] give "node1" under outboundTag.
                val balancerTag = routing.optJSONArray("balancers")?.optJSONObject(0)?.optString("tag", "")?.takeIf { it.isNotEmpty() }
                val defaultTag = balancerTag
                    ?: root.optJSONArray("outbounds")?.let { arr ->
                        // Find first proxy outbound (skip freedom, blackhole, dns, loopback)
                        val skipProto = setOf("freedom", "blackhole", "dns", "loopback")
                        (0 until arr.length()).firstNotNullOfOrNull { i ->
                            arr.optJSONObject(i)?.takeIf { it.optString("protocol", "").lowercase() !in skipProto }?.optString("tag", "")?.takeIf { it.isNotEmpty() }
                        }
                    } ?: "proxy"
                val tagKey = if (balancerTag != null) "balancerTag" else "outboundTag"

                val outbounds = root.optJSONArray("outbounds") ?: JSONArray().also { root.put("outbounds", it) }
                var hasDirect = false
                var hasBlackhole = false
                for (i in 0 until outbounds.length()) {
                    val out = outbounds.optJSONObject(i) ?: continue
                    // A direct outbound counts only with tag direct and protocol freedom, while
                    // any blackhole counts whatever its tag. Missing ones are appended so the
                    // profile's direct and block rules have targets.
                    if (out.optString("tag") == "direct" && out.optString("protocol") == "freedom") hasDirect = true
                    if (out.optString("protocol") == "blackhole") hasBlackhole = true
                }
                if (!hasDirect) outbounds.put(JSONObject().apply { put("tag", "direct"); put("protocol", "freedom"); put("settings", JSONObject().apply { put("ipsBlocked", JSONArray()) }) })
                if (!hasBlackhole) outbounds.put(JSONObject().apply { put("tag", "block"); put("protocol", "blackhole") })

                val blockRules = buildRouteRules(profile, tagKey, defaultTag, filterGeo, "block")
                val proxyRules = buildRouteRules(profile, tagKey, defaultTag, filterGeo, "proxy")
                val directRules = buildRouteRules(profile, tagKey, defaultTag, filterGeo, "direct")
                // The new order is: profile block rules, then profile proxy rules, then every
                // existing rule (including the api and pinning rules added above), then profile
                // direct rules. Block and proxy entries therefore take precedence over the raw
                // config's rules, while direct entries apply only to traffic that nothing earlier
                // matched.
                routing.put("rules", JSONArray().apply {
                    blockRules.forEach { put(it) }
                    proxyRules.forEach { put(it) }
                    for (i in 0 until existingRules.length()) put(existingRules.get(i))
                    directRules.forEach { put(it) }
                })
            }

            // Bind to interface (skip blackhole and loopback outbounds)
            if (bindInterface != null) {
                // Every outbound gets sockopt.interface, merged into any existing streamSettings
                // and sockopt. Blackhole and loopback outbounds are skipped, and so are SOCKS and
                // HTTP outbounds whose first server is localhost, ::1 or 127.0.0.1. Unlike
                // buildConfig, this path does not apply the route mark.
                root.optJSONArray("outbounds")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val out = arr.getJSONObject(i)
                        val protocol = out.optString("protocol", "")
                        if (protocol in listOf("blackhole", "loopback")) continue
                        // Skip local SOCKS/HTTP outbounds
                        if (protocol in listOf("socks", "http")) {
                            val servers = out.optJSONObject("settings")?.optJSONArray("servers")
                            if (servers != null && servers.length() > 0) {
                                val address = servers.getJSONObject(0).optString("address", "")
                                if (address in listOf("localhost", "::1", "127.0.0.1")) continue
                            }
                        }
                        val streamSettings = out.optJSONObject("streamSettings") ?: JSONObject()
                        val sockopt = streamSettings.optJSONObject("sockopt") ?: JSONObject()
                        sockopt.put("interface", bindInterface)
                        streamSettings.put("sockopt", sockopt)
                        out.put("streamSettings", streamSettings)
                    }
                }
            }

            // Prepend tun-in inbound with user-defined settings
            if (tunEnabled && appSettings != null) {
                // This step must stay last because it puts a new array into root, while the local
                // inbounds variable still points at the old one, so anything added through it
                // afterwards would not reach the output. The tun inbound comes first, followed by
                // the existing inbounds in order.
                val arr = JSONArray()
                arr.put(buildTunInbound(appSettings))
                for (i in 0 until inbounds.length()) arr.put(inbounds.getJSONObject(i))
                root.put("inbounds", arr)
            }

            root.toString()
        } catch (_: Exception) {
            json
        }
    }

    /**
     * One server with one user. flow is written only when non-empty, which is also the test
     * buildProxyOutbound uses to allow mux.
     */
    private fun buildVlessSettings(config: VLESSConfig) = JSONObject().apply {
        put("vnext", JSONArray().apply {
            put(JSONObject().apply {
                put("address", config.address)
                put("port", config.port)
                put("users", JSONArray().apply {
                    put(JSONObject().apply {
                        put("id", config.id)
                        put("encryption", config.encryption)
                        put("level", 8)
                        config.flow?.let { if (it.isNotEmpty()) put("flow", it) }
                    })
                })
            })
        })
    }

    /**
     * alterId defaults to 0, and an empty encryption becomes "auto" as the VMess security value.
     */
    private fun buildVmessSettings(config: VLESSConfig) = JSONObject().apply {
        put("vnext", JSONArray().apply {
            put(JSONObject().apply {
                put("address", config.address)
                put("port", config.port)
                put("users", JSONArray().apply {
                    put(JSONObject().apply {
                        put("id", config.id)
                        put("alterId", config.alterId ?: 0)
                        put("security", config.encryption.ifEmpty { "auto" })
                        put("level", 8)
                    })
                })
            })
        })
    }

    /**
     * The password falls back to config.id when it is null.
     */
    private fun buildTrojanSettings(config: VLESSConfig) = JSONObject().apply {
        put("servers", JSONArray().apply {
            put(JSONObject().apply {
                put("address", config.address)
                put("port", config.port)
                put("password", config.password ?: config.id)
                put("level", 8)
            })
        })
    }

    /**
     * The method defaults to aes-256-gcm and a missing password to an empty string.
     */
    private fun buildShadowsocksSettings(config: VLESSConfig) = JSONObject().apply {
        put("servers", JSONArray().apply {
            put(JSONObject().apply {
                put("address", config.address)
                put("port", config.port)
                put("method", config.method ?: "aes-256-gcm")
                put("password", config.password ?: "")
                put("level", 8)
            })
        })
    }

    /**
     * Only version, address and port go here. Auth, obfs and TLS go in
     * buildHysteriaStreamSettings.
     */
    private fun buildHysteria2Settings(config: VLESSConfig) = JSONObject().apply {
        put("version", 2)
        put("address", config.address)
        put("port", config.port)
    }

    /**
     * Always uses TLS, with ALPN defaulting to h3 and allowInsecure written explicitly (false when
     * null). obfs is added only with an obfsType, and its password only when set.
     * pinnedPeerCertSha256 is split on commas without trimming: "AA,BB" gives ["AA","BB"], and
     * spaces after commas are kept.
     */
    private fun buildHysteriaStreamSettings(config: VLESSConfig) = JSONObject().apply {
        put("network", "hysteria")
        put("security", "tls")
        put("hysteriaSettings", JSONObject().apply {
            put("version", 2)
            put("auth", config.password ?: "")
            config.obfsType?.let { obfsType ->
                put("obfs", JSONObject().apply {
                    put("type", obfsType)
                    config.obfsPassword?.let { put("password", it) }
                })
            }
        })
        put("tlsSettings", JSONObject().apply {
            put("serverName", config.serverName ?: config.address)
            put("allowInsecure", config.allowInsecure == true)
            put("alpn", JSONArray().apply { (config.alpn ?: listOf("h3")).forEach { put(it) } })
            config.fingerprint?.let { put("fingerprint", it) }
            config.pinnedPeerCertSha256?.let { put("pinnedPeerCertSha256", JSONArray(it.split(","))) }
        })
    }

    /**
     * config.id is the user name, and a user entry is written only when it is non-empty. pass
     * defaults to "".
     */
    private fun buildSocksSettings(config: VLESSConfig) = JSONObject().apply {
        put("servers", JSONArray().apply {
            put(JSONObject().apply {
                put("address", config.address)
                put("port", config.port)
                if (config.id.isNotEmpty()) put("users", JSONArray().apply {
                    put(JSONObject().apply { put("user", config.id); put("pass", config.password ?: "") })
                })
            })
        })
    }

    /**
     * Same shape as the SOCKS builder: id as user, the password or "" as pass, and no user entry
     * when id is empty.
     */
    private fun buildHttpSettings(config: VLESSConfig) = JSONObject().apply {
        put("servers", JSONArray().apply {
            put(JSONObject().apply {
                put("address", config.address)
                put("port", config.port)
                if (config.id.isNotEmpty()) put("users", JSONArray().apply {
                    put(JSONObject().apply { put("user", config.id); put("pass", config.password ?: "") })
                })
            })
        })
    }

    /** Converts "1.2.3.4" → "1.2.3.4/32" and "[2001:db8::1]" or "2001:db8::1" → "2001:db8::1/128".
     *  Any existing prefix length is replaced. */
    private fun toHostCidr(input: String): String {
        val s = input.trim()
        if (s.isEmpty()) return s
        val host = if (s.startsWith("[")) {
            val close = s.indexOf(']')
            // Without a closing bracket the whole string is kept as the host. Example: "[fe80::1"
            // contains ':' and becomes "[fe80::1/128".
            if (close > 0) s.substring(1, close) else s
        } else s.substringBefore('/')
        val prefix = if (host.contains(':')) 128 else 32
        return "$host/$prefix"
    }

    /**
     * The private key is taken from config.password. Local addresses are split on commas and each
     * is turned into a host-only CIDR by toHostCidr. The single peer's endpoint is address:port
     * after AddressResolver has run in buildProxyOutbound.
     */
    private fun buildWireguardSettings(config: VLESSConfig) = JSONObject().apply {
        put("secretKey", config.password ?: "")
        config.localAddresses?.takeIf { it.isNotEmpty() }?.let { addrs ->
            put("address", JSONArray().apply {
                addrs.split(",").forEach { put(toHostCidr(it.trim())) }
            })
        }
        put("peers", JSONArray().apply {
            put(JSONObject().apply {
                config.publicKey?.let { put("publicKey", it) }
                put("allowedIPs", JSONArray().apply {
                    val raw = config.allowedIps
                    // With no allowedIps the peer takes all IPv4 and IPv6 traffic. Given entries
                    // are only split and trimmed, not checked.
                    if (!raw.isNullOrEmpty()) {
                        raw.split(",").forEach { put(it.trim()) }
                    } else {
                        put("0.0.0.0/0")
                        put("::/0")
                    }
                })
                put("endpoint", "${config.address}:${config.port}")
                config.preSharedKey?.takeIf { it.isNotEmpty() }?.let { put("preSharedKey", it) }
                config.keepAlive?.let { if (it > 0) put("keepAlive", it) }
            })
        })
        // Example: reserved "1, 2, x" becomes [1, 2, 0], because each part is trimmed and any part
        // that is not an integer is written as 0.
        config.reserved?.takeIf { it.isNotEmpty() }?.let { r ->
            put("reserved", JSONArray().apply {
                r.split(",").forEach { put(it.trim().toIntOrNull() ?: 0) }
            })
        }
        config.mtu?.let { put("mtu", it) }
    }

    private fun buildProxyOutbound(config: VLESSConfig, appSettings: AppSettings) = JSONObject().apply {
        // The outbound is built from a copy whose address has gone through
        // AddressResolver.resolveAddress, so the caller's config keeps its own address. The tag is
        // always "proxy", which the routing rules and the fragment sockopt refer to.
        val resolvedConfig = config.copy(address = AddressResolver.resolveAddress(config.address))
        put("tag", "proxy")
        // The protocol is the enum name lowercased, for example SHADOWSOCKS gives "shadowsocks".
        // HYSTERIA2 is the exception and is written as "hysteria".
        put("protocol", if (resolvedConfig.protocol == ProxyProtocol.HYSTERIA2) "hysteria" else resolvedConfig.protocol.name.lowercase())
        put("settings", when (resolvedConfig.protocol) {
            ProxyProtocol.VLESS -> buildVlessSettings(resolvedConfig)
            ProxyProtocol.VMESS -> buildVmessSettings(resolvedConfig)
            ProxyProtocol.TROJAN -> buildTrojanSettings(resolvedConfig)
            ProxyProtocol.SHADOWSOCKS -> buildShadowsocksSettings(resolvedConfig)
            ProxyProtocol.HYSTERIA2 -> buildHysteria2Settings(resolvedConfig)
            ProxyProtocol.SOCKS -> buildSocksSettings(resolvedConfig)
            ProxyProtocol.HTTP -> buildHttpSettings(resolvedConfig)
            ProxyProtocol.WIREGUARD -> buildWireguardSettings(resolvedConfig)
        })
        // Only VLESS, VMess and Trojan reach buildStreamSettings, so fragment dialerProxy,
        // TLS/REALITY and transport settings apply to them alone. Hysteria2 gets its own TLS
        // stream settings, with sockopt added into them.
        when (resolvedConfig.protocol) {
            ProxyProtocol.HYSTERIA2 -> {
                put("streamSettings", buildHysteriaStreamSettings(resolvedConfig).apply {
                    if (appSettings.bindInterface != null || appSettings.routeMark > 0) {
                        put("sockopt", JSONObject().apply {
                            appSettings.bindInterface?.let { put("interface", it) }
                            if (appSettings.routeMark > 0) put("mark", appSettings.routeMark)
                        })
                    }
                })
            }
            // Shadowsocks, SOCKS, HTTP and WireGuard: only bind interface/route mark
            ProxyProtocol.SHADOWSOCKS, ProxyProtocol.SOCKS, ProxyProtocol.HTTP, ProxyProtocol.WIREGUARD -> {
                if (appSettings.bindInterface != null || appSettings.routeMark > 0) {
                    put("streamSettings", JSONObject().apply {
                        put("sockopt", JSONObject().apply {
                            appSettings.bindInterface?.let { put("interface", it) }
                            if (appSettings.routeMark > 0) put("mark", appSettings.routeMark)
                        })
                    })
                }
            }
            else -> put("streamSettings", buildStreamSettings(resolvedConfig, appSettings))
        }
        // Mux is written only when it is enabled, the config has no flow, and the protocol is
        // VLESS, VMess or Trojan. A VLESS link with a flow value gets no mux block.
        if (appSettings.muxEnabled && resolvedConfig.flow.isNullOrEmpty() && resolvedConfig.protocol !in listOf(ProxyProtocol.SHADOWSOCKS, ProxyProtocol.HYSTERIA2, ProxyProtocol.SOCKS, ProxyProtocol.HTTP, ProxyProtocol.WIREGUARD)) {
            put("mux", JSONObject().apply {
                put("enabled", true)
                put("concurrency", appSettings.muxConcurrency)
                put("xudpConcurrency", appSettings.xudpConcurrency)
                put("xudpProxyUDP443", appSettings.xudpProxyUdp443)
            })
        }
    }

    /**
     * Writes network and security as the config gives them, then the sockopt, security and
     * transport blocks that match.
     */
    private fun buildStreamSettings(config: VLESSConfig, appSettings: AppSettings) = JSONObject().apply {
        put("network", config.network)
        put("security", config.security)
        val needsFragment = appSettings.fragmentEnabled && (config.security == "tls" || config.security == "reality")
        // sockopt is written when fragmenting, binding to an interface or marking. dialerProxy
        // "fragment" points at the outbound that buildConfig adds under the same test. Example:
        // fragmentEnabled with security "none" writes no dialerProxy.
        if (needsFragment || appSettings.bindInterface != null || appSettings.routeMark > 0) {
            put("sockopt", JSONObject().apply {
                if (needsFragment) put("dialerProxy", "fragment")
                appSettings.bindInterface?.let { put("interface", it) }
                if (appSettings.routeMark > 0) put("mark", appSettings.routeMark)
            })
        }

        if (config.security == "tls") {
            put("tlsSettings", JSONObject().apply {
                // serverName falls back to the server address. Optional TLS fields are written
                // only when present and non-empty, and allowInsecure only when true.
                put("serverName", config.serverName ?: config.address)
                if (config.allowInsecure == true) put("allowInsecure", true)
                config.fingerprint?.let { put("fingerprint", it) }
                config.alpn?.let { put("alpn", JSONArray(it)) }
                config.pinnedPeerCertSha256?.takeIf { it.isNotEmpty() }?.let { put("pinnedPeerCertSha256", it) }
                config.verifyPeerCertByName?.takeIf { it.isNotEmpty() }?.let { put("verifyPeerCertByName", it) }
                config.echConfigList?.takeIf { it.isNotEmpty() }?.let { put("echConfigList", it) }
            })
        }

        if (config.security == "reality") {
            put("realitySettings", JSONObject().apply {
                put("show", false)
                // REALITY defaults fingerprint to chrome, shortId to "" and spiderX to "/". A
                // given spiderX is URL-decoded, so "%2Fsearch%3Fq" becomes "/search?q", and it is
                // kept raw if decoding throws. The public key is written under both password and
                // publicKey.
                put("fingerprint", config.fingerprint ?: "chrome")
                put("serverName", config.serverName ?: config.address)
                put("shortId", config.shortId ?: "")
                val spiderValue = config.spiderX?.takeIf { it.isNotEmpty() }?.let {
                    try { URLDecoder.decode(it, "UTF-8") } catch (_: Exception) { it }
                } ?: "/"
                put("spiderX", spiderValue)
                config.publicKey?.takeIf { it.isNotEmpty() }?.let {
                    put("password", it)
                    put("publicKey", it)
                }
                config.mldsa65Verify?.takeIf { it.isNotEmpty() }?.let { put("mldsa65Verify", it) }
            })
        }

        // finalMask must parse as a JSON object. Text that does not parse is dropped silently and
        // no finalmask key is written.
        config.finalMask?.takeIf { it.isNotEmpty() }?.let { mask ->
            try { put("finalmask", JSONObject(mask)) } catch (_: Exception) {}
        }

        // The network is matched in lower case. Any network not listed here, including an empty
        // one, gets no transport settings object.
        when (config.network.lowercase()) {
            "ws" -> put("wsSettings", JSONObject().apply {
                config.path?.let { put("path", it) }
                config.host?.let { put("headers", JSONObject().apply { put("Host", it) }) }
            })
            "tcp" -> {
                // tcp gets tcpSettings only with an http header; headerType none or empty writes
                // nothing. The HTTP request uses config.host (or the address) as Host and
                // config.path (or "/") as its path.
                val headerType = config.headerType?.takeIf { it.isNotEmpty() } ?: "none"
                if (headerType == "http") {
                    put("tcpSettings", JSONObject().apply {
                        put("header", JSONObject().apply {
                            put("type", "http")
                            put("request", JSONObject().apply {
                                put("version", "1.1")
                                put("method", "GET")
                                put("path", JSONArray().apply { put(config.path ?: "/") })
                                put("headers", JSONObject().apply {
                                    put("Host", JSONArray().apply { put(config.host ?: config.address) })
                                    put("User-Agent", JSONArray().apply { put("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36") })
                                    put("Accept-Encoding", JSONArray().apply { put("gzip, deflate") })
                                    put("Connection", JSONArray().apply { put("keep-alive") })
                                    put("Pragma", "no-cache")
                                })
                            })
                        })
                    })
                }
            }
            "grpc" -> put("grpcSettings", JSONObject().apply {
                config.serviceName?.let { put("serviceName", it) }
                // Only add authority if explicitly set
                config.authority?.takeIf { it.isNotEmpty() }?.let { put("authority", it) }
            })
            "kcp" -> put("kcpSettings", JSONObject().apply {
                // The MTU and TTI come from the config, defaulting to 1350 and 50, next to fixed
                // capacity and buffer values. A header object is added only when headerType is set
                // and not none.
                put("mtu", config.kcpMtu ?: 1350)
                put("tti", config.kcpTti ?: 50)
                put("uplinkCapacity", 12)
                put("downlinkCapacity", 100)
                put("congestion", false)
                put("readBufferSize", 2)
                put("writeBufferSize", 2)
                val headerType = config.headerType?.takeIf { it.isNotEmpty() } ?: "none"
                if (headerType.isNotEmpty() && headerType != "none") {
                    put("header", JSONObject().apply { put("type", headerType) })
                }
                config.seed?.takeIf { it.isNotEmpty() }?.let { put("seed", it) }
            })
            "quic" -> put("quicSettings", JSONObject().apply {
                // The QUIC security defaults to none and the key to "", with the same header rule
                // as kcp.
                put("security", config.quicSecurity ?: "none")
                put("key", config.quicKey ?: "")
                val headerType = config.headerType?.takeIf { it.isNotEmpty() } ?: "none"
                if (headerType.isNotEmpty() && headerType != "none") {
                    put("header", JSONObject().apply { put("type", headerType) })
                }
            })
            "h2", "http" -> put("httpSettings", JSONObject().apply {
                // host is written as a one-element array, and path defaults to "/" only when null.
                // An empty path string is kept here, unlike httpupgrade and xhttp.
                config.host?.let { put("host", JSONArray().apply { put(it) }) }
                put("path", config.path ?: "/")
            })
            "httpupgrade" -> put("httpupgradeSettings", JSONObject().apply {
                put("path", config.path?.takeIf { it.isNotEmpty() } ?: "/")
                config.host?.takeIf { it.isNotEmpty() }?.let { put("host", it) }
            })
            "xhttp", "splithttp" -> put("xhttpSettings", JSONObject().apply {
                // xhttp and splithttp share xhttpSettings. extra must parse as a JSON object, or
                // it is dropped.
                put("path", config.path?.takeIf { it.isNotEmpty() } ?: "/")
                config.host?.takeIf { it.isNotEmpty() }?.let { put("host", it) }
                config.mode?.takeIf { it.isNotEmpty() }?.let { put("mode", it) }
                config.extra?.takeIf { it.isNotEmpty() }?.let { extra ->
                    try { put("extra", JSONObject(extra)) } catch (_: Exception) {}
                }
            })
        }
    }

    /**
     * The tun inbound's interface name. Every platform that is not macOS, Windows included, uses
     * "wwan99".
     */
    internal val tunInterfaceName: String get() = if (Os.isMac) "utun244" else "wwan99"

    private fun buildTunInbound(appSettings: AppSettings): JSONObject {
        // The interface name comes from tunInterfaceName and depends only on the OS.
        val ifname = tunInterfaceName
        return JSONObject().apply {
            put("tag", "tun-in")
            put("protocol", "tun")
            put("settings", JSONObject().apply {
                put("name", ifname)
                put("mtu", appSettings.tunMtu)
                // gateway: list of CIDRs assigned to the TUN interface
                put("gateway", JSONArray().apply { put(appSettings.tunAddress4); if (appSettings.ipMode == "ipv6" && appSettings.tunAddress6 != null) put(appSettings.tunAddress6) })
                // dns: list of upstream DNS servers for the interface
                put("dns", JSONArray().apply { resolveDnsServers(appSettings).forEach { put(it) } })
                if (Os.isWindows) {
                    // Windows only: default routes for the system routing table
                    put("autoSystemRoutingTable", JSONArray().apply {
                        put("0.0.0.0/0")
                        if (appSettings.ipMode == "ipv6") put("::/0")
                    })
                }
                // autoOutboundsInterface is set to auto on every OS.
                put("autoOutboundsInterface", "auto")
            })
            // The sniffing block matches the mixed inbound's destOverride list, in a different
            // order, and adds metadataOnly=false.
            put("sniffing", JSONObject().apply {
                put("enabled", appSettings.sniffingEnabled)
                put("destOverride", JSONArray().apply { put("quic"); put("tls"); put("http"); put("fakedns") })
                put("metadataOnly", false)
                put("routeOnly", true)
            })
        }
    }

    private fun resolveDnsServers(appSettings: AppSettings): List<String> =
        buildList {
            parseIpOrHost(appSettings.dns1)?.let { add(it) }
            parseIpOrHost(appSettings.dns2)?.let { add(it) }
            if (isEmpty()) { add("1.1.1.1"); add("8.8.8.8") }
        }

    private fun buildDnsConfig(config: VLESSConfig, profile: RoutingProfile?, appSettings: AppSettings): JSONObject {
        val skipGeo = appSettings.filterGeo
        val dns = JSONObject()
        // queryStrategy follows the same ipMode mapping as patchConfig and is written before the
        // profile check, so it is present in both outcomes.
        dns.put("queryStrategy", when (appSettings.ipMode) {
            "ipv6" -> "UseIPv6"
            "auto" -> "UseIP"
            else -> "UseIPv4"
        })

        // If no profile, basic DNS with Cloudflare/Google as plain network servers
        if (profile == null) {
            // Without a profile the DNS section has no tag, no hosts and plain server strings, so
            // the dns and domestic_dns routing rules in buildConfig match nothing.
            dns.put("servers", JSONArray().apply {
                put("1.1.1.1")
                put("8.8.8.8")
            })
            return dns
        }

        dns.put("hosts", JSONObject().apply {
            if (profile.dns1.isNotBlank()) put(profile.dns1, profile.dns1)
            if (profile.dns2.isNotBlank()) put(profile.dns2, profile.dns2)

            // DoH-хосты отображаются на IP-адрес DNS-сервера
            if (profile.dns1Type == DNSType.DOH && profile.dns1.isNotBlank()) {
                val origin = profile.dns1Url.ifEmpty { "https://${profile.dns1}/dns-query" }
                extractHostname(origin)?.let { put(it, profile.dns1) }
            }
            if (profile.dns2Type == DNSType.DOH && profile.dns2.isNotBlank()) {
                val origin = profile.dns2Url.ifEmpty { "https://${profile.dns2}/dns-query" }
                extractHostname(origin)?.let { put(it, profile.dns2) }
            }
            // Блокируемые домены разрешаются в 127.0.0.1
            filterGeoEntries(profile.blockDomains.map { it.trim() }.filter { it.isNotEmpty() }, skipGeo).forEach { put(it, "127.0.0.1") }
            // Пробрасываем ключи из профиля
            profile.hostsMap.forEach { (k, v) -> put(k, v) }
        })
        // Queries made by this DNS module carry the tag dns, which buildConfig's inboundTag rule
        // sends through proxy.
        dns.put("tag", "dns")

        // Адрес сервера в зависимости от типа DNS
        fun getServerAddr(type: DNSType, url: String, ip: String): String = when (type) {
            DNSType.DOH -> url.ifEmpty { "https://${ip}/dns-query" }
            DNSType.DOT -> "tls://${ip}"
            else -> ip
        }

        // A blank primary falls back to 1.1.1.1. server2 has no fallback because it is used only
        // when dns2 is not blank.
        val server1 = getServerAddr(profile.dns1Type, profile.dns1Url, profile.dns1.ifBlank { "1.1.1.1" })
        val server2 = getServerAddr(profile.dns2Type, profile.dns2Url, profile.dns2)

        // Список серверов с правилами маршрутизации
        val serversArray = JSONArray().apply {
            // Основной сервер по умолчанию
            put(server1)

            // Правила для доменов, которые ДОЛЖНЫ идти через прокси
            val dnsProxyDomains = filterGeoEntries(profile.proxyDomains.map { it.trim() }.filter { it.isNotEmpty() }, skipGeo)
            // Proxy-listed domains are bound to server1 explicitly. Their queries carry the
            // module's dns tag and are routed through proxy.
            if (dnsProxyDomains.isNotEmpty()) {
                put(JSONObject().apply {
                    put("address", server1)
                    put("domains", JSONArray(dnsProxyDomains))
                })
            }

            // Правила напрямую
            if (profile.dns2.isNotBlank()) {
                val dnsDirDomains = filterGeoEntries(profile.directDomains.map { it.trim() }.filter { it.isNotEmpty() }, skipGeo)
                if (dnsDirDomains.isNotEmpty()) {
                    put(JSONObject().apply {
                        put("address", server2)
                        put("domains", JSONArray(dnsDirDomains))
                        put("skipFallback", true)
                        put("tag", "domestic_dns")
                    })
                }
            }

            // WireGuard bootstrap DNS — напрямую, не через прокси
            val endpointDomain = if (config.protocol == ProxyProtocol.WIREGUARD) toDomainOrNull(config.address) else null
            if (endpointDomain != null) {
                put(JSONObject().apply {
                    put("address", "1.1.1.1")
                    put("port", 53)
                    put("domains", JSONArray().apply { put("full:$endpointDomain") })
                    put("skipFallback", true)
                    put("tag", "wg_bootstrap_dns")
                })
            }
        }

        dns.put("servers", serversArray)

        return dns
    }

    /**
     * Разбивает raw Xray JSON на отдельные конфиги (не более десяти),
     * каждый содержит ровно один прокси-outbound.
     */
    fun splitIntoSingleConfigs(json: String): List<String> {
        // Returns one compact config per chosen proxy outbound. Any parse or build exception falls
        // back to the single config from extractSingleProxyConfig.
        return try {
            val root = JSONObject(json)
            // With no outbounds array, or with at most one proxy outbound, the single-config path
            // is used instead of splitting.
            val outbounds = root.optJSONArray("outbounds") ?: return listOf(extractSingleProxyConfig(json))
            val secureProtocols = setOf("vless", "vmess", "trojan", "shadowsocks", "ss")
            val skipProtocols = setOf("freedom", "blackhole", "dns", "loopback")

            // Собираем прокси-outbounds (не freedom/blackhole/dns/loopback)
            val proxyOutbounds = mutableListOf<Pair<JSONObject, String>>()
            for (i in 0 until outbounds.length()) {
                val out = outbounds.getJSONObject(i)
                val protocol = out.optString("protocol", "").lowercase()
                if (protocol !in skipProtocols) {
                    // An untagged outbound is named "proxy-<index>", so the fourth entry becomes
                    // "proxy-3". The name is used only as the routing target and is not written
                    // into the outbound.
                    val tag = out.optString("tag").takeIf { it.isNotEmpty() } ?: "proxy-$i"
                    proxyOutbounds.add(out to tag)
                }
            }
            if (proxyOutbounds.size <= 1) return listOf(extractSingleProxyConfig(json))

            // Предпочитаем tls/reality, но берём все, если таких нет
            val secureOutbounds = proxyOutbounds.filter { (out, _) ->
                val protocol = out.optString("protocol", "").lowercase()
                val streamSettings = out.optJSONObject("streamSettings")
                val security = streamSettings?.optString("security", "")?.lowercase() ?: ""
                // Secure means vless, vmess, trojan, shadowsocks or ss combined with tls or
                // reality. If none qualify, every proxy outbound is a candidate.
                protocol in secureProtocols && security in listOf("tls", "reality")
            }
            val targetOutbounds = if (secureOutbounds.isNotEmpty()) secureOutbounds else proxyOutbounds

            // Не более 10 — равномерно по списку
            val selectedOutbounds = if (targetOutbounds.size <= 10) {
                targetOutbounds
            } else {
                // More than ten candidates are sampled at even steps. Example: 25 candidates give
                // step 2.5 and indices 0, 2, 5, 7, 10, 12, 15, 17, 20, 22.
                val step = targetOutbounds.size / 10.0
                (0 until 10).map { targetOutbounds[(it * step).toInt()] }
            }

            selectedOutbounds.map { (outbound, outboundTag) ->
                JSONObject().apply {
                    // Logging is off in these minimal configs.
                    put("log", JSONObject().apply { put("loglevel", "none") })
                    put("inbounds", JSONArray().apply {
                        put(JSONObject().apply {
                            put("tag", "mixed-in")
                            // The port is 10000 plus the current time in milliseconds modulo
                            // 50000, so it falls within 10000..59999.
                            put("port", 10000 + (System.currentTimeMillis() % 50000).toInt())
                            put("listen", "127.0.0.1")
                            put("protocol", "mixed")
                            put("settings", JSONObject().apply {
                                put("auth", "noauth")
                                put("udp", true)
                            })
                        })
                    })
                    put("outbounds", JSONArray().apply {
                        put(outbound)
                        // The outbounds its sockopt dialerProxy names (a fragment, or a chain) go with it.
                        generateSequence(outbound) { from ->
                            val dialer = from.optJSONObject("streamSettings")?.optJSONObject("sockopt")?.optString("dialerProxy").orEmpty()
                            (0 until outbounds.length()).map(outbounds::getJSONObject).firstOrNull { dialer.isNotEmpty() && it.optString("tag") == dialer }
                        }.drop(1).take(outbounds.length()).forEach { put(it) }
                        // Each split config carries its own direct and dns-out outbounds. It
                        // routes port 53 to dns-out and everything from mixed-in to the chosen
                        // tag.
                        put(JSONObject().apply {
                            put("tag", "direct")
                            put("protocol", "freedom")
                            put("settings", JSONObject().apply { put("ipsBlocked", JSONArray()) })
                        })
                        put(JSONObject().apply {
                            put("tag", "dns-out")
                            put("protocol", "dns")
                        })
                    })
                    put("dns", JSONObject().apply {
                        put("servers", JSONArray().apply {
                            put("1.1.1.1")
                            put("8.8.8.8")
                        })
                        put("queryStrategy", "UseIPv4")
                    })
                    put("routing", JSONObject().apply {
                        put("rules", JSONArray().apply {
                            put(JSONObject().apply {
                                put("type", "field")
                                put("port", "53")
                                put("outboundTag", "dns-out")
                            })
                            put(JSONObject().apply {
                                put("inboundTag", JSONArray().apply { put("mixed-in") })
                                put("outboundTag", outboundTag)
                            })
                        })
                    })
                }.toString()
            }
        } catch (_: Exception) {
            listOf(extractSingleProxyConfig(json))
        }
    }

    /**
     * Строит минимальный config с одним proxy outbound для health check.
     * Предпочитает VLESS/VMESS/Trojan/SS с tls/reality, fallback — первый proxy outbound.
     */
    fun extractSingleProxyConfig(json: String): String {
        // The input json is returned when it has no outbounds, no proxy outbound, or an empty tag
        // on the chosen one, and also on any exception.
        return try {
            val root = JSONObject(json)
            val outbounds = root.optJSONArray("outbounds") ?: return json
            val secureProtocols = setOf("vless", "vmess", "trojan", "shadowsocks", "ss")
            val skipProtocols = setOf("freedom", "blackhole", "dns", "loopback")

            var selectedOutbound: JSONObject? = null
            var selectedTag: String? = null

            // Ищем tls/reality с VLESS/VMESS/Trojan/SS
            for (i in 0 until outbounds.length()) {
                val out = outbounds.getJSONObject(i)
                val protocol = out.optString("protocol").lowercase()
                if (protocol in skipProtocols) continue
                // The first non-skipped outbound is kept as a fallback, and the loop stops at the
                // first secure one. Example: [freedom, vless/none "a", trojan/tls "b",
                // vless/reality "c"] gives "b".
                if (selectedOutbound == null) {
                    selectedOutbound = out
                    selectedTag = out.optString("tag")
                }
                val streamSettings = out.optJSONObject("streamSettings")
                val security = streamSettings?.optString("security", "")?.lowercase() ?: ""
                if (protocol in secureProtocols && security in listOf("tls", "reality")) {
                    selectedOutbound = out
                    selectedTag = out.optString("tag")
                    break
                }
            }
            // The routing rule needs a tag to point at, so a chosen outbound without one gives
            // back the input json.
            if (selectedOutbound == null || selectedTag.isNullOrEmpty()) return json

            // Удаляем fragment dialerProxy из sockopt
            val streamSettings = selectedOutbound.optJSONObject("streamSettings")
            val sockopt = streamSettings?.optJSONObject("sockopt")
            // dialerProxy is removed because the outbound it names is not copied into this minimal
            // config. The edit is made on the tree parsed here.
            sockopt?.remove("dialerProxy")

            // Строим чистый config для health check
            JSONObject().apply {
                put("log", JSONObject().apply { put("loglevel", "none") })
                put("inbounds", JSONArray().apply {
                    put(JSONObject().apply {
                        put("tag", "mixed-in")
                        // The port is drawn from the clock the same way as in
                        // splitIntoSingleConfigs, within 10000..59999.
                        put("port", 10000 + (System.currentTimeMillis() % 50000).toInt())
                        put("listen", "127.0.0.1")
                        put("protocol", "mixed")
                        put("settings", JSONObject().apply {
                            put("auth", "noauth")
                            put("udp", true)
                        })
                    })
                })
                put("outbounds", JSONArray().apply {
                    put(selectedOutbound)
                    put(JSONObject().apply {
                        put("tag", "direct")
                        put("protocol", "freedom")
                        put("settings", JSONObject().apply { put("ipsBlocked", JSONArray()) })
                    })
                    put(JSONObject().apply {
                        put("tag", "dns-out")
                        put("protocol", "dns")
                    })
                })
                put("dns", JSONObject().apply {
                    put("servers", JSONArray().apply {
                        put("1.1.1.1")
                        put("8.8.8.8")
                    })
                    put("queryStrategy", "UseIPv4")
                })
                put("routing", JSONObject().apply {
                    put("rules", JSONArray().apply {
                        put(JSONObject().apply {
                            put("type", "field")
                            put("port", "53")
                            put("outboundTag", "dns-out")
                        })
                        put(JSONObject().apply {
                            put("inboundTag", JSONArray().apply { put("mixed-in") })
                            // The tag is non-empty at this point because of the check above.
                            put("outboundTag", selectedTag)
                        })
                    })
                })
            }.toString()
        } catch (_: Exception) { json }
    }

    // Возвращает доменное имя для WG endpoint, или null, если пришел IP
    private fun toDomainOrNull(input: String): String? {
        val s = input.trim()
        if (s.isEmpty()) return null
        if (s.matches(Regex("""^\d+\.\d+\.\d+\.\d+$"""))) return null // IPv4
        if (s.contains(':')) return null // IPv6
        return s
    }

    private fun isIpAddress(s: String): Boolean = if (s.isEmpty()) false else try {
        InetAddress.getByName(s); s.all { it.isDigit() || it == '.' || it == ':' || it in 'a'..'f' || it in 'A'..'F' }
    } catch (_: Exception) { false }

    private fun extractHostname(url: String): String? = try {
        URI(url).host?.let { h -> if (h.matches(Regex("""^\d+\.\d+\.\d+\.\d+$"""))) null else h }
    } catch (_: Exception) { null }

    private fun parseIpOrHost(s: String?): String? {
        if (s.isNullOrBlank()) return null
        val t = s.trim(); if (isIpAddress(t)) return t
        val h = t.substringAfter("//", t).substringBefore("/").substringBefore(":"); if (isIpAddress(h)) return h
        return null
    }

    private fun buildSockoptOrNull(appSettings: AppSettings): JSONObject? {
        // Used for the direct and dns-out outbounds. It returns null when there is no interface
        // and the mark is not positive. Example: interface "eth0" with routeMark 0 gives
        // {interface: "eth0"}.
        if (appSettings.bindInterface == null && appSettings.routeMark <= 0) return null
        return JSONObject().apply {
            appSettings.bindInterface?.let { put("interface", it) }
            if (appSettings.routeMark > 0) put("mark", appSettings.routeMark)
        }
    }
}
