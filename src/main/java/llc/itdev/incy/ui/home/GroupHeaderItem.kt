package llc.itdev.incy.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import llc.itdev.incy.presentation.localization.AppStrings
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.presentation.viewmodel.ConfigHandler
import llc.itdev.incy.domain.model.VLESSConfig

/**
 * Renders a collapsible group header item in the home screen group list.
 *
 * @param expanded Whether this group is currently expanded.
 * @param configs The list of configs under this group.
 * @param colors Theme colors for styling.
 * @param groupSelector Handle to set the selected group.
 * @param group The group name.
 * @param strings Localized strings for the group title.
 */
internal class GroupHeaderItem(
    private val expanded: Boolean,
    private val configs: List<VLESSConfig>,
    private val colors: AppColors,
    private val groupSelector: ConfigHandler,
    private val group: String,
    private val strings: AppStrings
) {
    /**
     * Invoke the composable.
     *
     * @param itemScope The lazy list item scope (not directly used, just for signature).
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The outer top padding comes before clip and background, so the 6dp gap stays outside the
        // card. The inner padding comes after clickable, so the whole tinted area is tappable. The
        // radius is 16dp only when the group is expanded and has configs; a collapsed or empty
        // group gets 12dp.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
                .clip(RoundedCornerShape(if (expanded && configs.isNotEmpty()) 16.dp else 12.dp))
                .background(colors.cardBackground.copy(0.5f))
                .clickable { selectGroup(groupSelector, group) }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The null content description leaves this arrow without a spoken label. It points
            // down when expanded and right when collapsed.
            Icon(
                if (expanded) {
                    Icons.Default.KeyboardArrowDown
                } else {
                    Icons.Default.ChevronRight
                },
                null,
                Modifier.size(16.dp),
                tint = colors.textSecondary
            )
            Spacer(Modifier.width(6.dp))
            // The title is cut to one line so every header keeps the same height.
            Text(
                group.ifBlank { strings.groupTitle },
                color = colors.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
            // The weighted spacer takes all leftover width, pushing the count badge to the right
            // edge however long the title is.
            Spacer(Modifier.weight(1f))
            // The badge shows configs.size, so an empty group shows "0". RoundedCornerShape(50)
            // means 50 percent corners, which draws a pill.
            Text(
                configs.size.toString(),
                modifier = Modifier.clip(RoundedCornerShape(50)).background(colors.accent.copy(0.15f))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = colors.accent,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    companion object {
        /**
         * Only the group name is passed; the current expanded state is not sent with the click.
         */
        fun selectGroup(handler: ConfigHandler, group: String) { handler.toggleExpanded(group) }
    }
}
