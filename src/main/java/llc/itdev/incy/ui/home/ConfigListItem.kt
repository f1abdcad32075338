/*
 * Adapts one VLESS config into a ServerListItem row: it reads the shared current, selected and
 * enabled state, works out three flags for this config, and hands the row callbacks that forward
 * to the actions and handler objects.
 */
package llc.itdev.incy.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import llc.itdev.incy.presentation.viewmodel.ConfigActions
import llc.itdev.incy.presentation.viewmodel.ConfigHandler
import llc.itdev.incy.domain.model.VLESSConfig

internal class ConfigListItem(
    private val config: VLESSConfig,
    private val actions: ConfigActions,
    private val handler: ConfigHandler,
    private val selected: Boolean,
    private val selectedConfig: State<VLESSConfig?>,
    private val selectedIds: State<Set<String>>,
    private val enabledIds: State<Set<String>>
) {

    @Composable
    fun Content() {
        val current = selectedConfig.value
        // A null current config highlights no row, because its id never equals this config's id.
        val isCurrent = current?.id == config.id
        val isSelected = selectedIds.value.contains(config.id)
        // Enabled state is looked up by serverKey, not id, so configs that share a serverKey show
        // the same enabled state.
        val isEnabled = enabledIds.value.contains(config.serverKey)
        // Each lambda is remembered with its receiver and config as keys, so recompositions reuse
        // the same instance until one of those keys changes.
        val onSelect = remember(actions, config) { { actions.select(config) } }
        val onDelete = remember(actions, config) { { actions.delete(config) } }
        val onShare = remember(handler, config) { { handler.share(config) } }

        ServerListItem(
            config = config,
            isHighlighted = isCurrent,
            isSelected = isSelected,
            isEnabled = isEnabled,
            onSelect = onSelect,
            onDeleteConfig = onDelete,
            onShare = onShare,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
