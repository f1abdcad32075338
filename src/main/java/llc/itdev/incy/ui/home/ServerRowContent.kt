/*
 * Reads three Compose State holders during composition, so the row recomposes when the selected
 * config or either pin set changes. It derives display flags from them and passes them to
 * ServerListItem. Callbacks are small action objects bound to this config. remember is keyed on
 * the handler and the config, so these objects are rebuilt only when one of them changes.
 */
package llc.itdev.incy.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import llc.itdev.incy.presentation.viewmodel.ConfigActions
import llc.itdev.incy.presentation.viewmodel.ConfigHandler
import llc.itdev.incy.domain.model.VLESSConfig

/**
 * Строка одного сервера: отмечает активный конфиг и ключи из наборов состояний,
 * а действия передаёт в [ConfigActions] и [ConfigHandler].
 */
internal class ServerRowContent(
    private val config: VLESSConfig,
    private val configListener: ConfigActions,
    private val actions: ConfigHandler,
    private val isConnected: Boolean,
    private val selectedConfig: State<VLESSConfig?>,
    private val pinnedKeys: State<Set<String>>,
    private val pinnedGroupKeys: State<Set<String>>
) {
    @Composable
    operator fun invoke() {
        // A null selected config means no row is active. Matching is by id only.
        val isActive = selectedConfig.value?.id == config.id
        // Pinned status has two sources, the config id in the per-config set and its pinKey in the
        // group set. They are ORed at the call below, so an id that is absent with its pinKey
        // present still shows as pinned.
        val isPinned = pinnedKeys.value.contains(config.id)
        val isGroupPinned = pinnedGroupKeys.value.contains(config.pinKey)
        val onSelect = remember(configListener, config) { onSelectConfig(configListener, config) }
        val onTogglePin = remember(actions, config) { onConfigPin(actions, config) }
        val onDeleteConfig = remember(actions, config) { onDeleteConfigItem(actions, config) }
        // isConnected is passed through unchanged as isHighlighted and does not depend on whether
        // this row is the active one.
        ServerListItem(
            config, isSelected = isActive, isPinned = isPinned || isGroupPinned, onSelect = onSelect, onFavorite = onTogglePin,
            onDeleteConfig = onDeleteConfig, isHighlighted = isConnected
        )
    }

    /**
     * Each factory returns a new action object. They are called only inside remember, so one
     * instance is reused across recompositions.
     */
    private fun onSelectConfig(configListener: ConfigActions, item: VLESSConfig) = SelectConfigAction(configListener, item)

    private fun onConfigPin(actions: ConfigHandler, config: VLESSConfig) = ServerToggleAction(actions, config)

    private fun onDeleteConfigItem(actions: ConfigHandler, config: VLESSConfig) = ServerDeleteAction(actions, config)
}
