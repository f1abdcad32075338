package llc.itdev.incy.service

import llc.itdev.incy.platform.PlatformDirs
import llc.itdev.incy.service.logging.AppLogger
import java.io.File

/** Windows: puts bin/wintun.dll beside the app, where the in-process core loads it for its TUN inbound. */
object WintunSetup {
    fun prepare() {
        val source = File(PlatformDirs.binDir, "wintun.dll")
        val target = File(System.getProperty("user.dir"), "wintun.dll")
        when {
            target.exists() -> Unit
            source.exists() -> source.copyTo(target)
            else -> AppLogger.warn("Wintun", "wintun.dll not found in ${PlatformDirs.binDir}")
        }
    }
}
