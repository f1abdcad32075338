package llc.itdev.incy.platform

import llc.itdev.incy.service.logging.AppLogger
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

/**
 * Windows kill switch engine using Windows Firewall (netsh advfirewall).
 *
 * Uses the netsh CLI.
 * Rules use the prefix "IncyKillSwitch_" for easy identification and cleanup.
 *
 * Strategy:
 * 1. Block ALL outbound traffic by default
 * 2. Allow loopback (127.0.0.0/8)
 * 3. Allow LAN ranges (private subnets)
 * 4. Allow VPN server IP + port
 * 5. Allow DNS servers (port 53 UDP)
 * 6. Allow TUN interface subnet (198.18.0.0/15)
 */
class WindowsKillSwitch : KillSwitch {

    companion object {
        private const val TAG = "WinKillSw"

        /** All rules created by this engine share this prefix for identification/cleanup. */
        private const val RULE_PREFIX = "IncyKillSwitch_"
        private const val RULE_BLOCK_ALL = RULE_PREFIX + "Block_All"
        private const val RULE_ALLOW_LOOPBACK = RULE_PREFIX + "Allow_Loopback"
        private const val RULE_ALLOW_LAN = RULE_PREFIX + "Allow_LAN"
        /**
         * The VPN rule name is never used alone; engage and removeAllRules both add the "_TCP" and
         * "_UDP" suffixes.
         */
        private const val RULE_ALLOW_VPN = RULE_PREFIX + "Allow_VPN"
        private const val RULE_ALLOW_DNS = RULE_PREFIX + "Allow_DNS"
        private const val RULE_ALLOW_TUN = RULE_PREFIX + "Allow_TUN"

        /** RFC 1918 + link-local private ranges. */
        private const val LAN_RANGES = "10.0.0.0/8,172.16.0.0/12,192.168.0.0/16,169.254.0.0/16"
        private const val TUN_RANGE = "198.18.0.0/15"
    }

    /**
     * Serializes engage and release so that rule deletion and creation from two calls do not
     * interleave.
     */
    @Synchronized
    override fun engage(
        serverIp: String?,
        serverPort: Int,
        allowLan: Boolean,
        dnsServers: List<String>,
    ): Result<Unit> {
        // Off Windows this does nothing and reports success, so callers need no platform check.
        if (!Os.isWindows) return Result.success(Unit)

        // Existing rules are deleted first, so a repeated engage replaces rules with the same name
        // instead of duplicating them.
        return try {
            // Remove any existing rules first
            removeAllRules()

            // 1. Allow loopback
            addAllowRule(RULE_ALLOW_LOOPBACK, "127.0.0.0/8")

            // 2. Allow LAN
            if (allowLan) {
                addAllowRule(RULE_ALLOW_LAN, LAN_RANGES)
            }

            // 3. Allow TUN subnet
            addAllowRule(RULE_ALLOW_TUN, TUN_RANGE)

            // 4. Allow VPN server
            if (!serverIp.isNullOrBlank()) {
                addAllowRule(RULE_ALLOW_VPN + "_TCP", "$serverIp/32", serverPort.toString(), "TCP")
                addAllowRule(RULE_ALLOW_VPN + "_UDP", "$serverIp/32", serverPort.toString(), "UDP")
            }

            // 5. Allow DNS
            if (dnsServers.isNotEmpty()) {
                addAllowRule(
                    RULE_ALLOW_DNS,
                    dnsServers.joinToString(","),
                    "53",
                    "UDP",
                )
            }

            // 6. Block all outbound (default deny)
            addBlockRule(RULE_BLOCK_ALL)

            // This is reached only after every rule was added, with block-all last. An allow-rule
            // failure throws before the block rule exists.
            AppLogger.info(
                TAG,
                "Kill switch engaged (server=$serverIp:$serverPort, lan=$allowLan, dns=${dnsServers.size})",
            )
            Result.success(Unit)
        } catch (e: Exception) {
            AppLogger.error(TAG, "engage failed: ${e.message}")
            // Best-effort cleanup
            try {
                // Removes any rules added before the failure so no partial set remains. The inner
                // catch keeps a cleanup error from replacing the original exception.
                removeAllRules()
            } catch (_: Exception) {
            }
            Result.failure(e)
        }
    }

    @Synchronized
    override fun release(): Result<Unit> {
        if (!Os.isWindows) return Result.success(Unit)

        return try {
            // Deletes by fixed names, so it succeeds even when nothing is engaged.
            removeAllRules()
            AppLogger.info(TAG, "Kill switch released")
            Result.success(Unit)
        } catch (e: Exception) {
            AppLogger.error(TAG, "release failed: ${e.message}")
            Result.failure(e)
        }
    }

    override fun isEngaged(): Boolean {
        if (!Os.isWindows) return false
        return try {
            // Engagement is judged only by the default outbound block. The output must both
            // succeed and show that policy.
            val result = runNetsh("advfirewall", "show", "currentprofile", "firewallpolicy")
            result.exitCode == 0 && result.output.contains("BlockOutbound", ignoreCase = true)
        } catch (_: Exception) {
            false
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    /**
     * Add an allow outbound firewall rule.
     */
    private fun addAllowRule(
        name: String,
        remoteIp: String,
        remotePort: String? = null,
        protocol: String? = null,
    ) {
        // Arguments go to ProcessBuilder as separate elements, and no shell parses them.
        val args =
            mutableListOf(
                "advfirewall",
                "firewall",
                "add",
                "rule",
                "name=$name",
                "dir=out",
                "action=allow",
                "enable=yes",
                "remoteip=$remoteIp",
            )
        // Callers pass port and protocol together or not at all. Without them the rule covers
        // every port and protocol to remoteIp.
        if (remotePort != null) args.add("remoteport=$remotePort")
        if (protocol != null) args.add("protocol=$protocol")

        val result = runNetsh(*args.toTypedArray())
        if (result.exitCode != 0) {
            // Output is cut to 300 characters to keep the exception message short.
            throw IllegalStateException("netsh add allow rule '$name' failed: ${result.output.take(300)}")
        }
    }

    /**
     * Block all outbound traffic that no allow rule matches. Windows Firewall lets a block rule
     * win over every allow rule, so this is the profiles' default outbound policy, not a rule.
     */
    private fun addBlockRule(name: String) {
        val result = runNetsh("advfirewall", "set", "allprofiles", "firewallpolicy", "blockinbound,blockoutbound")
        if (result.exitCode != 0) {
            throw IllegalStateException("netsh add block rule '$name' failed: ${result.output.take(300)}")
        }
    }

    /**
     * Remove all kill switch firewall rules and the outbound block.
     */
    private fun removeAllRules() {
        // This must list every name engage can create, including the _TCP and _UDP variants. A
        // name missing here would survive release.
        val rules =
            listOf(
                RULE_BLOCK_ALL,
                RULE_ALLOW_LOOPBACK,
                RULE_ALLOW_LAN,
                RULE_ALLOW_TUN,
                RULE_ALLOW_VPN + "_TCP",
                RULE_ALLOW_VPN + "_UDP",
                RULE_ALLOW_DNS,
            )
        for (name in rules) {
            // runNetsh never throws and its result is ignored here, so this loop never fails.
            runNetsh("advfirewall", "firewall", "delete", "rule", "name=$name")
            // Deletion failure is non-fatal — the rule may not exist
        }
        // Back to Windows' default policy: outbound traffic allowed.
        runNetsh("advfirewall", "set", "allprofiles", "firewallpolicy", "blockinbound,allowoutbound")
    }

    /**
     * Run a netsh command and return exit code + output.
     */
    private fun runNetsh(vararg args: String): NetshResult {
        return try {
            val cmd = mutableListOf("netsh")
            cmd.addAll(args)

            val process =
                ProcessBuilder(cmd)
                    .redirectErrorStream(true)
                    .start()
            process.outputStream.close()

            // Output is read to end of stream before waiting, so netsh cannot stall on a full
            // pipe. stderr is merged into the same stream.
            val output =
                BufferedReader(
                    InputStreamReader(process.inputStream, Charsets.UTF_8),
                    8192,
                ).use { it.readText() }

            // The 15 s limit starts only after output reaches end of stream, because readText
            // blocks until then.
            val completed = process.waitFor(15, TimeUnit.SECONDS)
            if (!completed) {
                process.destroyForcibly()
                return NetshResult(-1, "netsh timed out")
            }

            NetshResult(process.exitValue(), output)
        } catch (e: Exception) {
            // -1 marks a launch failure or a timeout, so callers treating any non-zero code as
            // failure also see these cases.
            NetshResult(-1, e.message ?: "unknown error")
        }
    }

    private data class NetshResult(val exitCode: Int, val output: String)
}
