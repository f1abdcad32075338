package llc.itdev.incy

/** One row of the `subscriptions` table, as SubscriptionQueries reads and binds it. */
data class Subscriptions(
    val id: String,
    val name: String,
    val customName: String?,
    val profileName: String?,
    val routingProfileName: String?,
    val url: String,
    val hwid: String?,
    val isEnabled: Long,
    val lastUpdated: Long?,
    val updateInterval: Long?,
    val serversCount: Long,
    val supportURL: String?,
    val webPageURL: String?,
    val announceURL: String?,
    val announce: String?,
    val userInfoUpload: Long?,
    val userInfoDownload: Long?,
    val userInfoTotal: Long?,
    val userInfoExpire: Long?,
    val createdAt: Long,
    val orderIndex: Long,
    val showOnHome: Long?
)
