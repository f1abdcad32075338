/*
 * Holds the user-facing texts as a data class whose defaults are English, so another set of texts
 * can be a copy with some fields changed. statusText maps each ConnectionState to its status
 * field. daysLeftFormat carries a %d placeholder for a day count.
 */
package llc.itdev.incy.presentation.localization

import llc.itdev.incy.domain.model.ConnectionState

/** The app's texts. */
data class AppStrings(
    val statusConnected: String = "Connected",
    val statusConnecting: String = "Connecting…",
    val statusDisconnected: String = "Disconnected",
    val statusDisconnecting: String = "Disconnecting…",
    val statusReconnecting: String = "Reconnecting…",
    val statusError: String = "Error",
    val connectLabel: String = "Connect",
    val disconnectLabel: String = "Disconnect",
    val autostartLabel: String = "Start with the system",
    val showLabel: String = "Show window",
    val quitLabel: String = "Quit",
    val sectionTitle: String = "Subscriptions",
    val groupTitle: String = "Servers",
    val subscriptionTitle: String = "Subscription",
    val subscriptionMenuLabel: String = "Manage subscription",
    val refresh: String = "Refresh",
    val speedTest: String = "Latency test",
    val expired: String = "Expired",
    val daysLeftFormat: String = "%d days",
    val channel: String = "Channel",
    val support: String = "Support",
    val addSubscriptionHint: String = "Subscription URL",
    val addLabel: String = "Add",
    val deleteLabel: String = "Delete",
    val copyLinkLabel: String = "Copy link",
    val detailsLabel: String = "Details",
    val closeLabel: String = "Close",
    val elevationNotice: String = "TUN mode needs administrator rights: start the app as root, or choose proxy mode.",
    val failedLabel: String = "failed",
) {
    /**
     * The when has no else branch, so adding a ConnectionState constant will not compile until it
     * gets a text here.
     */
    fun statusText(state: ConnectionState): String = when (state) {
        ConnectionState.CONNECTED -> statusConnected
        ConnectionState.CONNECTING -> statusConnecting
        ConnectionState.DISCONNECTED -> statusDisconnected
        ConnectionState.DISCONNECTING -> statusDisconnecting
        ConnectionState.RECONNECTING -> statusReconnecting
        ConnectionState.ERROR -> statusError
    }
}
