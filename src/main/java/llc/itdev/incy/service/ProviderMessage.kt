/*
 * Immutable data class holding a message's title and body, an optional link and button label (each
 * may be null), and a timer value.
 */
package llc.itdev.incy.service

data class ProviderMessage(
    val title: String,
    val body: String,
    val url: String?,
    val urlButtonName: String?,
    val forceTimer: Int
)
