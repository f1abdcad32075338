/*
 * Prints log lines prefixed by level and tag. Info, warnings and successes go to standard output,
 * and errors go to standard error.
 */
package llc.itdev.incy.service.logging

/** Tagged log lines on the console. */
object AppLogger {
    fun info(tag: String, message: String) = println("[INFO] [$tag] $message")
    fun warn(tag: String, message: String) = println("[WARN] [$tag] $message")
    fun error(tag: String, message: String) = System.err.println("[ERROR] [$tag] $message")
    fun success(tag: String, message: String) = println("[OK] [$tag] $message")
}
