/*
 * Renders one server config as a full-width ServerListItem, routing connect and favorite taps to
 * the view model.
 */
package llc.itdev.incy.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import llc.itdev.incy.presentation.viewmodel.HomeViewModel
import llc.itdev.incy.domain.model.VLESSConfig

@Composable
internal fun ConfigRowContent(
    config: VLESSConfig,
    configActions: HomeViewModel,
    subscriptionActions: HomeViewModel,
    selected: Boolean,
    selectedConfigState: State<VLESSConfig?>,
    selectedIds: State<Set<String>>,
    pinnedIds: State<Set<String>>
) {
    // Reading the State values here recomposes the row when they change; selection matches by id,
    // while pinning looks up the config's address.
    ServerListItem(
        config = config,
        isSelected = selectedConfigState.value?.id == config.id,
        isPinned = config.address in pinnedIds.value,
        onConnect = { configActions.connect(config) },
        onFavorite = { configActions.toggleFavorite(config) },
        isHighlighted = selected,
        modifier = Modifier.fillMaxWidth()
    )
}
