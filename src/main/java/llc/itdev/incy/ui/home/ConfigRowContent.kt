package llc.itdev.incy.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import llc.itdev.incy.presentation.viewmodel.ConfigViewModel
import llc.itdev.incy.presentation.viewmodel.HomeViewModel
import llc.itdev.incy.domain.model.VLESSConfig

@Composable
internal fun ConfigRowContent(
    config: VLESSConfig,
    configActions: ConfigViewModel,
    subscriptionActions: HomeViewModel,
    selected: Boolean,
    selectedConfigState: State<VLESSConfig?>,
    selectedIds: State<Set<String>>,
    pinnedIds: State<Set<String>>
) {
    // Pinning is keyed by server address rather than id, so configs with the same address share a
    // pin state. Active is false when nothing is selected.
    configRowItem(
        config = config,
        isActive = selectedConfigState.value?.getId() == config.getId(),
        isFavorite = config.getId() in selectedIds.value,
        isPinned = config.getServerAddress() in pinnedIds.value,
        onConnect = { configActions.connect(config) },
        onToggleFavorite = { configActions.toggleFavorite(config) },
        onTogglePinned = { subscriptionActions.togglePinned(config) },
        selected = selected,
        modifier = Modifier.fillMaxWidth()
    )
}
