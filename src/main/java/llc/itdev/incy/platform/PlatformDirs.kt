package llc.itdev.incy.platform

import java.io.File

/** The app's folders; the system properties incy.dataDir, incy.cacheDir and incy.binDir point each elsewhere. */
object PlatformDirs {
    internal val home = File(System.getProperty("user.home"))
    val dataDir: File get() = System.getProperty("incy.dataDir")?.let(::File) ?: File(home, ".local/share/incy")
    val cacheDir: File get() = System.getProperty("incy.cacheDir")?.let(::File) ?: File(home, ".cache/incy")
    /** Where the app's scripts ship (bin/incy-helper.sh). */
    val binDir: File get() = System.getProperty("incy.binDir")?.let(::File) ?: File(System.getProperty("user.dir"), "bin")
}
