package llc.itdev.incy.presentation.viewmodel

import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.VLESSConfig

/** What a server row and a subscription card ask of the screen. */
interface ConfigActions {
    fun select(config: VLESSConfig)
    fun connect(config: VLESSConfig)
    fun delete(config: VLESSConfig)
    fun toggleFavorite(config: VLESSConfig)
    fun refreshSubscription(id: String)
    fun refreshAll()
    fun testSubscription(id: String)
    fun testAll()
}

/** The rest of the list's operations: expanding, sharing, saving, removing a subscription. */
interface ConfigHandler : ConfigActions {
    fun toggleExpanded(id: String)
    /** Copies the server's link, as the subscription gave it, to the clipboard. */
    fun share(config: VLESSConfig)
    fun save(config: VLESSConfig)
    fun hideSource(subscription: Subscription)
}
