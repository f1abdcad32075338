/*
 * Renders one subscription card for a lazy list: a header with an expand arrow, an optional
 * premium logo, the name, the last-update time, a server count and refresh, speed-test and menu
 * buttons, then optional usage, banner and info sections. SubscriptionItem takes every input as a
 * constructor value and, when the list invokes it as an item lambda, forwards to the composable
 * RenderItem. Live values arrive as State objects (subscription, premium, refreshing, testing), so
 * reading them inside RenderItem recomposes the card when they change, while menuExpanded is the
 * only state the card writes. Clicks go through companion helpers to ConfigHandler for expansion,
 * ConfigActions for refresh and testing, or the desktop browser for links.
 */
package llc.itdev.incy.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.awt.Desktop
import java.net.URI
import java.util.Date

import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.presentation.localization.AppStrings
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.presentation.ui.components.StyledText
import llc.itdev.incy.presentation.viewmodel.ConfigActions
import llc.itdev.incy.presentation.viewmodel.ConfigHandler

/**
 * Implements the three-argument item function type so an instance can be passed where a composable
 * LazyItemScope lambda is expected. expanded and configs are plain values fixed at construction,
 * so a change in expansion needs a new instance, whereas the State parameters are read each time
 * the card renders. configs only decides whether the card is drawn as open; servers only supplies
 * the count badge, so the two lists can differ.
 */
internal class SubscriptionItem(
    private val expanded: Boolean,
    private val configs: List<VLESSConfig>,
    private val colors: AppColors,
    private val actions: ConfigHandler,
    private val subscriptionId: String,
    private val servers: List<VLESSConfig>,
    private val subscriptionState: State<Subscription?>,
    private val viewModel: ConfigActions,
    private val premium: State<Boolean>,
    private val strings: AppStrings,
    private val refreshing: State<Boolean>,
    private val testing: State<Boolean>,
    private val menuExpanded: MutableState<Boolean>,
    private val onMore: () -> Unit
) : (LazyItemScope, Composer, Int) -> Unit {

    /**
     * Wraps RenderItem in a composable lambda with a LazyItemScope receiver, built once per
     * instance, so invoke has a composable function to pass the runtime's arguments to.
     */
    private val content: @Composable LazyItemScope.() -> Unit = { RenderItem() }

    /**
     * Called by the lazy list whenever this item composes; scope, composer and the change flags
     * are passed through to content untouched.
     */
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // A composable item lambda is compiled to (scope, composer, changed); call it in that form.
        uncheckedCast<(LazyItemScope, Composer, Int) -> Unit>(content).invoke(scope, composer, changed)
    }

    @Composable
    private fun RenderItem() {
        // The card counts as open only when expanded and at least one config exists: expanded=true
        // with configs=[] gives hasConfigs=false, so the card is drawn closed with four rounded
        // corners.
        val hasConfigs = expanded && configs.isNotEmpty()
        // When open, the bottom corners stay square so the card joins flush with the config list
        // drawn beneath it.
        val shape = if (hasConfigs) {
            RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
        } else {
            RoundedCornerShape(24.dp)
        }
        val connectorColor = colors.border
        // clip comes before background so the fill follows the rounded shape instead of the
        // rectangular bounds.
        val cardModifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.cardBackground)
        // With the config list open, only the top corners and the sides are outlined.
        val outline = if (!hasConfigs) {
            Modifier.border(1.dp, connectorColor, shape)
        } else {
            // drawBehind paints the open outline within the card's own bounds before the children
            // draw, using the companion drawConnector with the same border color as the closed
            // outline.
            Modifier.drawBehind { drawConnector(connectorColor, this) }
        }
        Box(modifier = cardModifier.then(outline)) {
            Column {
                // The whole header row toggles expansion; the three round buttons carry their own
                // clickable, which takes the tap instead of the row.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { toggleFromHeader(actions, subscriptionId) }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The arrow follows the expanded value rather than hasConfigs, so an expanded
                    // card with no configs still points down.
                    Icon(
                        if (expanded) Icons.Default.KeyboardArrowDown else Icons.Default.ChevronRight,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = colors.textSecondary
                    )
                    Spacer(Modifier.width(6.dp))
                    // The logo slot and its trailing spacer appear only for premium with a loaded
                    // subscription; premium with a null subscription shows neither.
                    if (premium.value && subscriptionState.value != null) {
                        val logoUrl = subscriptionState.value?.premiumConfig?.logoUrl
                        // A missing premiumConfig, a missing logoUrl and an empty string all land
                        // here as null-or-empty and fall through to the fixed star badge.
                        if (!logoUrl.isNullOrEmpty()) {
                            // The trailing lambda passes the same star icon used by the badge
                            // below, so both branches offer the same glyph inside a 32dp frame
                            // with 8dp corners.
                            SubscriptionLogo(
                                logoUrl,
                                Modifier
                                    .size(32.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .border(
                                        1.dp,
                                        Color(0xFFC9A84C).copy(alpha = 0.2f),
                                        RoundedCornerShape(8.dp)
                                    )
                            ) {
                                Icon(
                                    Icons.Default.Star,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = Color(0xFFC9A84C)
                                )
                            }
                        } else {
                            // Same 32dp size and 8dp corners as the logo frame, so the header
                            // layout does not shift between the two branches.
                            Box(
                                modifier = Modifier
                                    .size(32.dp)
                                    .background(
                                        Color(0xFFC9A84C).copy(alpha = 0.1f),
                                        RoundedCornerShape(8.dp)
                                    )
                                    .border(
                                        1.dp,
                                        Color(0xFFC9A84C).copy(alpha = 0.2f),
                                        RoundedCornerShape(8.dp)
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    Icons.Default.Star,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = Color(0xFFC9A84C)
                                )
                            }
                        }
                        Spacer(Modifier.width(6.dp))
                    }
                    // weight(1f) gives the title column only the width left after the fixed-size
                    // items to its right, so a long name is cut with an ellipsis instead of
                    // pushing the buttons off the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Premium with a loaded subscription prefixes a star, and a null name
                            // then leaves just the star and a space. Otherwise a null subscription
                            // or null name falls back to subscriptionTitle. For example,
                            // premium=true with name "Main" gives "★ Main"; premium=false with no
                            // subscription gives strings.subscriptionTitle.
                            val selectedText = if (premium.value && subscriptionState.value != null) {
                                "★ ${subscriptionState.value?.name ?: ""}"
                            } else {
                                subscriptionState.value?.name ?: strings.subscriptionTitle
                            }
                            // The color depends on premium alone, so premium with no subscription
                            // shows the fallback title in the premium tint.
                            StyledText(
                                selectedText,
                                13.sp,
                                if (premium.value) Color(0xFFC9A84C) else colors.textPrimary,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        // The profile tag line appears only when profileName is non-null;
                        // otherwise the column holds just the title.
                        subscriptionState.value?.profileName?.let { tag ->
                            Text(
                                tag,
                                color = colors.textSecondary.copy(alpha = 0.5f),
                                fontSize = 9.sp,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                    }
                    // java.util.Date takes milliseconds since the epoch, so lastUpdated must be in
                    // that unit. remember keyed on updatedAt formats once per distinct timestamp
                    // rather than on every recomposition.
                    subscriptionState.value?.lastUpdated?.let { updatedAt ->
                        val formatted = remember(updatedAt) { dateFormat().format(Date(updatedAt)) }
                        Text(
                            formatted,
                            modifier = Modifier.padding(end = 4.dp),
                            color = colors.textSecondary.copy(alpha = 0.35f),
                            fontSize = 9.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                    // Counts servers, not configs, so the badge can differ from the number of
                    // configs listed when the card is open.
                    Text(
                        servers.size.toString(),
                        modifier = Modifier
                            .background(colors.accent.copy(alpha = 0.15f), RoundedCornerShape(10.dp))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        color = colors.accent,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.width(4.dp))
                    // enabled=!refreshing blocks repeat taps while a refresh runs, and the spinner
                    // replaces the icon for the same period, so both follow the one State.
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(colors.surfaceVariant.copy(alpha = 0.6f))
                            .clickable(enabled = !refreshing.value) {
                                // The State itself, not its value, is passed so the helper reads
                                // the subscription at tap time.
                                refreshSubscriptionOrAll(viewModel, subscriptionState)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        if (refreshing.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(13.dp),
                                color = colors.accent,
                                strokeWidth = 1.5.dp
                            )
                        } else {
                            Icon(
                                Icons.Default.Refresh,
                                contentDescription = strings.refresh,
                                modifier = Modifier.size(14.dp),
                                tint = colors.textSecondary
                            )
                        }
                    }
                    Spacer(Modifier.width(4.dp))
                    // Same pattern as the refresh button, driven by the testing state: taps are
                    // disabled and a spinner shows while a test runs.
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(colors.surfaceVariant.copy(alpha = 0.6f))
                            .clickable(enabled = !testing.value) {
                                testSubscriptionOrAll(viewModel, subscriptionState)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        if (testing.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(13.dp),
                                color = colors.accent,
                                strokeWidth = 1.5.dp
                            )
                        } else {
                            Icon(
                                Icons.Default.Speed,
                                contentDescription = strings.speedTest,
                                modifier = Modifier.size(14.dp),
                                tint = colors.textSecondary
                            )
                        }
                    }
                    Spacer(Modifier.width(4.dp))
                    // The outer Box anchors DropdownMenu to the more button so the menu opens
                    // beside it.
                    Box {
                        Box(
                            modifier = Modifier
                                .size(28.dp)
                                .clip(CircleShape)
                                .background(colors.surfaceVariant.copy(alpha = 0.6f))
                                .clickable { openMenu(menuExpanded) },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                Icons.Default.MoreHoriz,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = colors.textSecondary
                            )
                        }
                        // Visibility lives in menuExpanded, which SubscriptionMenuItem also
                        // receives; tapping outside the menu resets it through closeMenu.
                        DropdownMenu(
                            expanded = menuExpanded.value,
                            onDismissRequest = { closeMenu(menuExpanded) }
                        ) {
                            // with makes the new SubscriptionMenuItem the receiver for Content; a
                            // fresh instance is built each time the menu content composes.
                            with(SubscriptionMenuItem(onMore, subscriptionState, strings, menuExpanded)) { Content() }
                        }
                    }
                }
                // The usage row exists only when the subscription carries userInfo; tapping it
                // also toggles expansion.
                val userInfo = subscriptionState.value?.userInfo
                if (userInfo != null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { toggleFromUsageRow(actions, subscriptionId) }
                            .padding(horizontal = 14.dp)
                            .padding(bottom = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A null daysLeft shows ∞ even if isExpired is true; otherwise expired
                        // takes precedence over the count. daysLeft is passed to String.format
                        // with strings.daysLeftFormat, so that format must accept its type.
                        val daysText = userInfo.daysLeft?.let { daysLeft ->
                            if (userInfo.isExpired) {
                                strings.expired
                            } else {
                                String.format(strings.daysLeftFormat, daysLeft)
                            }
                        } ?: "∞"
                        Text(daysText, color = colors.textSecondary, fontSize = 10.sp)
                        Text("|", color = colors.textSecondary, fontSize = 10.sp)
                        // The track takes the width left between the two texts; the filled bar
                        // inside is drawn only for positive progress.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(6.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(colors.surfaceVariant.copy(alpha = 0.6f))
                        ) {
                            // Unlimited plans show an empty track; otherwise usageFraction is
                            // clamped to 0..1, so 1.4 draws a full bar and -0.2 draws none.
                            val progress = if (userInfo.isUnlimited) 0.0f else userInfo.usageFraction.coerceIn(0.0f, 1.0f)
                            if (progress > 0.0f) {
                                Box(
                                    Modifier
                                        .fillMaxHeight()
                                        .fillMaxWidth(progress)
                                        .background(colors.accent, RoundedCornerShape(3.dp))
                                )
                            }
                        }
                        // usedTraffic and totalTraffic appear in their string form; unlimited
                        // replaces the total with ∞.
                        val trafficText = if (userInfo.isUnlimited) {
                            "${userInfo.usedTraffic} / ∞"
                        } else {
                            "${userInfo.usedTraffic} / ${userInfo.totalTraffic}"
                        }
                        Text(
                            trafficText,
                            color = colors.textSecondary,
                            fontSize = 10.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
                val premiumSettings = subscriptionState.value?.premiumConfig?.premiumSettings
                // The banner shows only when settings exist, bannerEnabled is true and the title
                // has non-whitespace text.
                if (premiumSettings != null && premiumSettings.bannerEnabled && !premiumSettings.bannerTitle.isNullOrBlank()) {
                    // The link is announceURL whenever it is non-null, even if empty; bannerUrl is
                    // used only when announceURL is null.
                    PremiumSettingsRow(
                        premiumSettings.bannerTitle,
                        premiumSettings.bannerDescription,
                        subscriptionState.value?.announceURL ?: premiumSettings.bannerUrl,
                        premiumSettings.bannerButtonText,
                        premiumSettings.bannerColor
                    )
                }
                // Whitespace-only announce text counts as absent.
                val description = subscriptionState.value?.announce?.takeIf { it.isNotBlank() }
                // infoText uses isNotEmpty, so unlike the announce text a whitespace-only value is
                // still shown.
                val infoText = subscriptionState.value?.premiumConfig?.premiumSettings?.infoText?.takeIf { it.isNotEmpty() }
                // True when either the web page or the support URL has non-whitespace text.
                val hasLinks = !subscriptionState.value?.webPageURL.isNullOrBlank() ||
                    !subscriptionState.value?.supportURL.isNullOrBlank()
                // The section and its tap-to-toggle area exist only when at least one of the three
                // pieces is present.
                if (description != null || hasLinks || infoText != null) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { toggleFromInfoSection(actions, subscriptionId) }
                    ) {
                        if (description != null) {
                            Text(
                                description,
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                                color = colors.textSecondary,
                                fontSize = 12.sp,
                                lineHeight = 16.sp
                            )
                        }
                        // Announce text alone skips the link row; it needs a link or info text.
                        if (hasLinks || infoText != null) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 14.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                val channelUrl = subscriptionState.value?.webPageURL?.takeIf { it.isNotBlank() }
                                if (channelUrl != null) {
                                    // A case-insensitive substring test, so any URL containing
                                    // t.me anywhere gets the Send icon; all others get the
                                    // Campaign icon.
                                    val isTelegram = channelUrl.contains("t.me", ignoreCase = true)
                                    // The channel chip uses accent colors and opens through
                                    // openLink.
                                    Row(
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(8.dp))
                                            .background(colors.accent.copy(alpha = 0.1f))
                                            .clickable { openLink(channelUrl) }
                                            .padding(horizontal = 10.dp, vertical = 5.dp),
                                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Icon(
                                            if (isTelegram) Icons.AutoMirrored.Filled.Send else Icons.Default.Campaign,
                                            contentDescription = null,
                                            modifier = Modifier.size(12.dp),
                                            tint = colors.accent
                                        )
                                        Text(strings.channel, color = colors.accent, fontSize = 11.sp)
                                    }
                                }
                                val supportUrl = subscriptionState.value?.supportURL?.takeIf { it.isNotBlank() }
                                if (supportUrl != null) {
                                    // The support chip uses secondary colors and opens through
                                    // openWebsite.
                                    Row(
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(8.dp))
                                            .background(colors.secondary.copy(alpha = 0.1f))
                                            .clickable { openWebsite(supportUrl) }
                                            .padding(horizontal = 10.dp, vertical = 5.dp),
                                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Icon(
                                            Icons.AutoMirrored.Filled.HelpOutline,
                                            contentDescription = null,
                                            modifier = Modifier.size(12.dp),
                                            tint = colors.secondary
                                        )
                                        Text(strings.support, color = colors.secondary, fontSize = 11.sp)
                                    }
                                }
                                // weight(1f) lets the info text take the width left after the
                                // chips and wrap within it.
                                if (infoText != null) {
                                    Text(
                                        infoText,
                                        modifier = Modifier.weight(1f),
                                        color = colors.textSecondary,
                                        fontSize = 11.sp,
                                        lineHeight = 15.sp
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stateless helpers shared by every instance; each takes the state it needs as arguments.
     */
    private companion object {
        // Outlines the top corners and both sides, leaving the bottom open.
        fun drawConnector(color: Color, scope: DrawScope) {
            // Converting through the scope uses the current density, so the stroke and radius
            // match the 1dp border and 24dp corners of the closed card.
            val strokeWidth = with(scope) { 1.dp.toPx() }
            val radius = with(scope) { 24.dp.toPx() }
            val diameter = radius * 2.0f
            // Top-left arc: Compose measures angles clockwise from three o'clock, so 180° sweeping
            // 90° runs from the left side to the top. At 2x density the radius is 48px, the box is
            // 96px, and the arc runs from (0,48) to (48,0).
            scope.drawArc(
                color,
                180.0f,
                90.0f,
                false,
                topLeft = Offset(0.0f, 0.0f),
                size = Size(diameter, diameter),
                style = Stroke(strokeWidth)
            )
            // The top edge spans between the two arcs, moved down by half the stroke so the whole
            // line stays inside the bounds.
            scope.drawLine(
                color,
                Offset(radius, strokeWidth / 2.0f),
                Offset(scope.size.width - radius, strokeWidth / 2.0f),
                strokeWidth
            )
            // Top-right arc from 270° (top) to 360° (right), its box flush with the right edge.
            scope.drawArc(
                color,
                270.0f,
                90.0f,
                false,
                topLeft = Offset(scope.size.width - diameter, 0.0f),
                size = Size(diameter, diameter),
                style = Stroke(strokeWidth)
            )
            // The left side runs from where the arc ends down to the full height, leaving the
            // bottom open for the list below.
            scope.drawLine(
                color,
                Offset(strokeWidth / 2.0f, radius),
                Offset(strokeWidth / 2.0f, scope.size.height),
                strokeWidth
            )
            // The right side mirrors the left, inset by half the stroke from the right edge.
            scope.drawLine(
                color,
                Offset(scope.size.width - strokeWidth / 2.0f, radius),
                Offset(scope.size.width - strokeWidth / 2.0f, scope.size.height),
                strokeWidth
            )
        }

        /**
         * Tapping the header toggles expansion for subscriptionId. toggleFromUsageRow and
         * toggleFromInfoSection do the same for the usage row and info section.
         */
        fun toggleFromHeader(actions: ConfigHandler, subscriptionId: String) {
            actions.toggleExpanded(subscriptionId)
        }

        /**
         * Refreshes only the shown subscription by its id; with none loaded it falls back to
         * refreshAll. The value is read once, when the tap happens.
         */
        fun refreshSubscriptionOrAll(viewModel: ConfigActions, subscriptionState: State<Subscription?>) {
            val subscription = subscriptionState.value
            if (subscription != null) {
                viewModel.refreshSubscription(subscription.id)
            } else {
                viewModel.refreshAll()
            }
        }

        /**
         * Same choice as refreshSubscriptionOrAll: testSubscription by id, or testAll when no
         * subscription is loaded.
         */
        fun testSubscriptionOrAll(viewModel: ConfigActions, subscriptionState: State<Subscription?>) {
            val subscription = subscriptionState.value
            if (subscription != null) {
                viewModel.testSubscription(subscription.id)
            } else {
                viewModel.testAll()
            }
        }

        fun openMenu(menu: MutableState<Boolean>) {
            // DropdownMenu reads menuExpanded.value, so this write recomposes it open.
            menu.value = true
        }

        fun closeMenu(menu: MutableState<Boolean>) {
            menu.value = false
        }

        fun toggleFromUsageRow(actions: ConfigHandler, subscriptionId: String) {
            actions.toggleExpanded(subscriptionId)
        }

        fun toggleFromInfoSection(actions: ConfigHandler, subscriptionId: String) {
            actions.toggleExpanded(subscriptionId)
        }

        fun openLink(url: String) {
            try {
                // Desktop.browse hands the URI to the system's default browser; URI throws on
                // invalid syntax and browse throws where desktop browsing is unsupported, and the
                // catch covers both cases.
                Desktop.getDesktop().browse(URI(url))
            } catch (e: Exception) {
                // No browser available or the link is malformed: ignored.
            }
        }

        fun openWebsite(url: String) {
            try {
                // Same behavior as openLink: the same call with the same empty catch.
                Desktop.getDesktop().browse(URI(url))
            } catch (e: Exception) {
                // No browser available or the link is malformed: ignored.
            }
        }
    }
}
