package llc.itdev.incy.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import llc.itdev.incy.presentation.viewmodel.ConfigActions
import llc.itdev.incy.presentation.viewmodel.ConfigHandler
import llc.itdev.incy.domain.model.VLESSConfig

/**
 * Renders a single config card entry in the home screen config list.
 *
 * @param config The VLESS config to display.
 * @param handler Actions for select/pin operations.
 * @param configHandler Handle for removing the config.
 * @param enabled Whether interactions are enabled.
 * @param selectedConfig The currently selected config, if any.
 * @param favoriteIds Set of favorite config IDs.
 * @param pendingIds Set of pending config keys.
 */
internal class ConfigListEntry(
    private val config: VLESSConfig,
    private val handler: ConfigActions,
    private val configHandler: ConfigHandler,
    private val enabled: Boolean,
    private val selectedConfig: State<VLESSConfig?>,
    private val favoriteIds: State<Set<String>>,
    private val pendingIds: State<Set<String>>
) {
    /**
     * Invoke the composable.
     */
    @Composable
    operator fun invoke() {
        // The State values are read during composition, so a change to the selection, favourites
        // or pending keys recomposes this entry.
        val selected = selectedConfig.value
        // Configs are matched by id rather than by instance, so a re-created config with the same
        // id still shows as selected.
        val isSelected = selected?.id == config.id
        val isFavorite = favoriteIds.value.contains(config.id)
        // The pending set is keyed by pendingKey, not id; checking it with id would never match.
        val isPending = pendingIds.value.contains(config.pendingKey)

        ServerListItem(
            config = config,
            isSelected = isSelected,
            isPinned = isFavorite,
            onSelect = {
                handler.select(config)
            },
            onFavorite = {
                handler.toggleFavorite(config)
            },
            onDeleteConfig = {
                configHandler.delete(config)
            },
            isEnabled = enabled && !isPending,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
