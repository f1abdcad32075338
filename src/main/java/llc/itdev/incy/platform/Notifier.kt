package llc.itdev.incy.platform

/** Tells the user about connection changes. */
interface Notifier {
    fun showNotification(title: String, message: String, urgency: String = "normal")
    fun showConnected(serverName: String)
    fun showDisconnected()
    fun showError(message: String)
}
