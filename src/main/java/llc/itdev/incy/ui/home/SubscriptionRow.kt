/*
 * Draws the header row shown above a subscription's configs in a lazy list. Tapping it asks the
 * view model to toggle that subscription's expanded state, and the expanded flag passed back in
 * picks the arrow icon and corner radius. The row reads only its parameters, so the caller owns
 * both the expansion state and the config list whose size is shown.
 */
package llc.itdev.incy.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.presentation.viewmodel.HomeViewModel
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.VLESSConfig

// Clickable header of a subscription group: expand arrow, name and config count badge.
@Composable
internal fun LazyItemScope.SubscriptionRow(
    expanded: Boolean,
    configs: List<VLESSConfig>,
    colors: AppColors,
    actions: HomeViewModel,
    subscription: Subscription
) {
    // Modifier order matters: the top padding sits outside the clip, so that gap stays untinted,
    // and the inner padding comes after clickable, so the whole tinted area takes taps. Corners
    // are 16dp only when expanded with at least one config, otherwise 12dp.
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(top = 6.dp)
            .clip(RoundedCornerShape(if (expanded && configs.isNotEmpty()) 16.dp else 12.dp))
            .background(colors.surface.copy(alpha = 0.50f))
            .clickable { actions.toggleExpanded(subscription.id) }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = if (expanded) Icons.Filled.KeyboardArrowDown else Icons.Filled.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.textSecondary
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = subscription.displayName,
            color = colors.textPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
        // The weighted spacer takes the remaining width, pushing the count badge to the end of the
        // row.
        Spacer(modifier = Modifier.weight(1f))
        // RoundedCornerShape(50) is a percentage, which gives a pill shape; for example, three
        // configs show "3".
        Text(
            text = configs.size.toString(),
            color = colors.primary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.clip(RoundedCornerShape(50))
                .background(colors.primary.copy(alpha = 0.15f))
                .padding(horizontal = 8.dp, vertical = 2.dp)
        )
    }
}
