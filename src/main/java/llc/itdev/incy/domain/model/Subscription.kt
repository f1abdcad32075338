/*
 * Serializable record of one subscription, with values derived from it for display and update
 * scheduling. The display name falls back from the custom name to the profile name, then the plain
 * name, then a shortened URL. Update timing combines the last update time with the subscription's
 * own interval or a given default. The URL helpers separate the part after the first '#'.
 * premiumConfig is left out of serialization, so a decoded copy gets null there.
 */
package llc.itdev.incy.domain.model

import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Subscription(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val customName: String? = null,
    val profileName: String? = null,
    val routingProfileName: String? = null,
    val url: String,
    val hwid: String? = null,
    val isEnabled: Boolean = true,
    val lastUpdated: Long? = null,
    val updateInterval: Long? = null,
    val serversCount: Int = 0,
    val userInfo: SubscriptionUserInfo? = null,
    val supportURL: String? = null,
    val webPageURL: String? = null,
    val announceURL: String? = null,
    val announce: String? = null,
    val premiumUrl: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val orderIndex: Int = 0,
    val showOnHome: Boolean? = null,
    @Transient val premiumConfig: SubscriptionConfig? = null
) {
    /**
     * A null showOnHome counts as true.
     */
    val isShowOnHome: Boolean get() = showOnHome ?: true
    val displayName: String
        get() = customName?.takeIf { it.isNotEmpty() }
            ?: profileName?.takeIf { it.isNotEmpty() }
            ?: name.takeIf { it.isNotEmpty() }
            ?: (url.take(30) + "...")

    val hasUpdateInterval: Boolean
        get() = updateInterval != null && updateInterval > 0

    val updateIntervalText: String?
        get() = updateInterval?.let { millis ->
            val hours = millis / 3_600_000L
            when {
                // Whole hours are shown as days, hours or minutes: 90,000,000 ms is 25 hours and
                // shows "1 д", 7,200,000 ms shows "2 ч", and 1,800,000 ms is under an hour and
                // shows "30 мин".
                hours >= 24 -> "${hours / 24} д"
                hours > 0 -> "$hours ч"
                else -> "${millis / 60_000L} мин"
            }
        }

    // Never updated subscriptions are always due; otherwise the own interval wins over the given default.
    fun isUpdateDue(defaultIntervalMillis: Long): Boolean {
        val lastUpdated = lastUpdated ?: return true
        val interval = updateInterval ?: defaultIntervalMillis
        return System.currentTimeMillis() - lastUpdated >= interval
    }

    /**
     * Cuts at the first '#', so a URL without one is returned unchanged.
     */
    val baseUrl: String get() = url.substringBefore("#")

    companion object {
        // Splits a URL at the first '#' into the base part and a non-empty fragment (or null).
        fun splitFragment(rawUrl: String): Pair<String, String?> {
            val hashIndex = rawUrl.indexOf('#')
            return if (hashIndex < 0) {
                rawUrl to null
            } else {
                // "a#" gives ("a", null), because an empty fragment becomes null, and "a#b#c"
                // gives ("a", "b#c").
                val fragment = rawUrl.substring(hashIndex + 1).takeIf { it.isNotEmpty() }
                rawUrl.substring(0, hashIndex) to fragment
            }
        }
    }
}
