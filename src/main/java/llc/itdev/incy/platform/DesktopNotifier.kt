package llc.itdev.incy.platform

import java.awt.SystemTray
import java.awt.TrayIcon

/**
 * Desktop notification implementation.
 *
 * Uses [java.awt.SystemTray] when available. Falls back to [System.err]
 * logging when the system tray is not supported or has no icons
 * (e.g. headless environments).
 */
object DesktopNotifier : Notifier {

    /**
     * Never throws: any tray failure falls back to the same stderr line.
     */
    override fun showNotification(title: String, message: String, urgency: String) {
        try {
            if (SystemTray.isSupported()) {
                val tray = SystemTray.getSystemTray()
                val icons = tray.trayIcons
                if (icons.isNotEmpty()) {
                    // Any urgency other than "critical" or "low" maps to NONE.
                    val messageType = when (urgency) {
                        "critical" -> TrayIcon.MessageType.ERROR
                        "low" -> TrayIcon.MessageType.INFO
                        else -> TrayIcon.MessageType.NONE
                    }
                    // Only the first tray icon is used. This object never adds an icon itself, so
                    // with none present the message goes to stderr.
                    icons[0].displayMessage(title, message, messageType)
                    return
                }
            }
            // Fallback: log to stderr so the user at least sees it in terminal
            System.err.println("[Notification] $title: $message")
        } catch (e: Exception) {
            System.err.println("[Notification] $title: $message")
        }
    }

    override fun showConnected(serverName: String) {
        showNotification("INCY Connected", "Connected to $serverName")
    }

    override fun showDisconnected() {
        showNotification("INCY Disconnected", "VPN connection stopped")
    }

    override fun showError(message: String) {
        showNotification("INCY Error", message, "critical")
    }
}
