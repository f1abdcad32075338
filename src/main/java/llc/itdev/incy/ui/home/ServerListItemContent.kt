/*
 * Renders one server-list entry by reading shared selection, enabled and pinned state to set its
 * flags, then wiring ServerListItem callbacks to ConfigActions, ConfigHandler and the dialog
 * state. Reading the State values inside invoke makes the entry recompose when any of them
 * changes.
 */
package llc.itdev.incy.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import llc.itdev.incy.presentation.viewmodel.ConfigActions
import llc.itdev.incy.presentation.viewmodel.ConfigHandler
import llc.itdev.incy.domain.model.VLESSConfig

/**
 * Content of a single server entry in the server list.
 *
 * Reads [selectedConfigState], [enabledIds] and [pinnedIds] to derive the entry's flags and remembers
 * the entry's callbacks keyed on the handlers and [config].
 */
internal class ServerListItemContent(
    private val config: VLESSConfig,
    private val controller: ConfigActions,
    private val manager: ConfigHandler,
    private val isActive: Boolean,
    private val selectedConfigState: State<VLESSConfig?>,
    private val enabledIds: State<Set<String>>,
    private val pinnedIds: State<Set<String>>,
    private val dialogConfig: MutableState<VLESSConfig?>,
    private val dialogOpenState: MutableState<Boolean>,
) {
    @Composable
    fun invoke() {
        val selectedConfig = selectedConfigState.value
        // With no selection the safe call yields null, so the entry counts as unselected for any
        // non-null id.
        val isSelected = selectedConfig?.id == config.id
        val isEnabled = enabledIds.value.contains(config.id)
        // Pinned membership is checked by serverKey while enabled membership uses id, so the two
        // sets hold different keys.
        val isPinned = pinnedIds.value.contains(config.serverKey)
        // Each callback is remembered with its handler and config as keys, so a new config
        // rebuilds it; the edit and close lambdas ignore their argument and use the captured
        // config.
        ServerListItem(
            config = config,
            isSelected = isSelected,
            isEnabled = isEnabled,
            isPinned = isPinned,
            onConnect = remember(controller, config) { { controller.connect(config) } },
            onFavorite = remember(manager, config) { { manager.toggleFavorite(config) } },
            onDeleteConfig = remember(manager, config) { { manager.delete(config) } },
            onRequestConfigEdit = remember(config) { { _: VLESSConfig -> dialogConfig.value = config } },
            onClose = remember(manager, config) { { _: VLESSConfig -> manager.save(config); dialogOpenState.value = true } },
            onSelect = remember(manager, config) { { manager.select(config) } },
            isHighlighted = isActive
        )
    }
}
