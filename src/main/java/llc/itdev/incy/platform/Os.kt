/*
 * Classifies the OS by its os.name prefix, read anew on every access.
 */
package llc.itdev.incy.platform

object Os {
    private val name: String get() = System.getProperty("os.name") ?: ""
    val isWindows: Boolean get() = name.startsWith("Windows")
    val isMac: Boolean get() = name.startsWith("Mac")
}
