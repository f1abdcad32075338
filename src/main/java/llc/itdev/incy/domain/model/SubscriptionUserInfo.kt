package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

/** Traffic and expiry from the provider's `subscription-userinfo` header (bytes, expire in epoch seconds). */
@Serializable
data class SubscriptionUserInfo(
    val upload: Long? = null,
    val download: Long? = null,
    val total: Long? = null,
    val expire: Long? = null
) {
    val usedBytes: Long get() = (upload ?: 0L) + (download ?: 0L)
    val isUnlimited: Boolean get() = total == null || total <= 0L
    val usageFraction: Float get() = if (isUnlimited) 0f else usedBytes.toFloat() / total!!.toFloat()
    val daysLeft: Long? get() = expire?.takeIf { it > 0 }?.let { (it * 1000 - System.currentTimeMillis()) / 86_400_000L }
    val isExpired: Boolean get() = expire != null && expire > 0 && expire * 1000 < System.currentTimeMillis()
    val usedTraffic: String get() = formatBytes(usedBytes)
    val totalTraffic: String get() = formatBytes(total ?: 0L)

    companion object {
        fun formatBytes(bytes: Long): String {
            val units = listOf("B", "KB", "MB", "GB", "TB")
            var value = bytes.toDouble()
            var unit = 0
            while (value >= 1024 && unit < units.lastIndex) { value /= 1024; unit++ }
            return if (unit == 0) "$bytes B" else String.format("%.1f %s", value, units[unit])
        }
    }
}
