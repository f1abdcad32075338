/*
 * Runs the core as root through a helper called with sudo, passing its config as a file path
 * instead of on the command line. start finds the TUN inbound's name, writes the JSON to the cache
 * directory and runs the helper's start command. The shared started flag makes stop and kill call
 * the helper only after a start has been attempted. Both then clear the flag, so a second call
 * does nothing.
 */
package llc.itdev.incy.service

import llc.itdev.incy.platform.PlatformDirs
import llc.itdev.incy.platform.runCommand
import llc.itdev.incy.service.logging.AppLogger
import org.json.JSONObject
import java.io.File

/** Runs the core as root through the installed incy-helper (sudo, no password: MacHelperInstaller). */
object XrayHelperRuntime {
    private var started = false

    /** Starts the core on [json]; the result is the name of the config's TUN interface. */
    fun start(json: String, serverAddress: String): Result<String> = runCatching {
        // The first inbound whose protocol is "tun" gives the name from its settings. A config
        // with no inbounds, no tun inbound or no settings throws here, and runCatching turns that
        // into a failure before any file is written.
        val tunName = JSONObject(json).optJSONArray("inbounds")?.let { inbounds ->
            (0 until inbounds.length()).map { inbounds.getJSONObject(it) }.firstOrNull { it.optString("protocol") == "tun" }
        }?.optJSONObject("settings")?.optString("name") ?: throw IllegalArgumentException("config has no tun inbound")
        val file = File(PlatformDirs.cacheDir, "helper-config.json")
        file.parentFile.mkdirs()
        file.writeText(json)
        AppLogger.info("Helper", "starting core for $serverAddress")
        // Set before the helper runs, so stop or kill still reach the helper when start fails
        // partway.
        started = true
        val (code, out) = helper("start", file.absolutePath)
        // A nonzero exit becomes a failure whose message is the helper's output, or the exit code
        // when the output is blank.
        check(code == 0) { out.ifBlank { "incy-helper exited with $code" } }
        tunName
    }

    fun stop() {
        if (started) helper("stop")
        started = false
    }

    fun kill() {
        if (started) helper("kill")
        started = false
    }

    /**
     * With -n, sudo fails at once instead of asking for a password, so a missing sudo rule shows
     * up as a nonzero exit.
     */
    private fun helper(vararg args: String): Pair<Int, String> = runCommand(listOf("sudo", "-n", MacHelperInstaller.HELPER_PATH, *args))
}
