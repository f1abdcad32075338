package llc.itdev.incy.platform

/** Blocks all traffic except to the VPN server while engaged. */
interface KillSwitch {
    fun engage(serverIp: String?, serverPort: Int, allowLan: Boolean, dnsServers: List<String>): Result<Unit>
    fun release(): Result<Unit>
    fun isEngaged(): Boolean
}
