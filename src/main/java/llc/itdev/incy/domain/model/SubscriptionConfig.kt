package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

/** A provider's extra settings for a subscription: logo, fragment parameters and premium banner. */
@Serializable
data class SubscriptionConfig(
    val logoUrl: String? = null,
    val premiumSettings: PremiumSettings? = null
) {
    @Serializable
    data class PremiumSettings(
        val fragmentPackets: String? = null,
        val fragmentLength: String? = null,
        val fragmentInterval: String? = null,
        val bannerEnabled: Boolean = false,
        val bannerTitle: String? = null,
        val bannerDescription: String? = null,
        val bannerUrl: String? = null,
        val bannerButtonText: String? = null,
        val bannerColor: String? = null,
        val infoText: String? = null
    )
}
