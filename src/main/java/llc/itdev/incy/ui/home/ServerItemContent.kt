package llc.itdev.incy.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import llc.itdev.incy.domain.model.VLESSConfig

/**
 * Lazy-list item content that shows the server menu row for [servers].
 * [menuExpanded] is toggled from the current [selected] value and [confirmOpen] is set when the item action runs.
 */
internal class ServerItemContent(
    private val servers: List<VLESSConfig>,
    private val selected: Boolean,
    private val onSelect: () -> Unit,
    private val menuExpanded: MutableState<Boolean>,
    private val confirmOpen: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        // onMenu is keyed on selected so the lambda is rebuilt with the current value; without
        // the key it would keep writing the first value seen.
        ServerMenuRow(
            serverCount = servers.size, isActive = selected, isDimmed = !selected,
            onMenu = remember(selected) { { toggleFlag(menuExpanded, selected) } },
            onSelect = onSelect,
            onConfirmRequest = remember { { showFlag(confirmOpen) } },
        )
    }

    private fun showFlag(state: MutableState<Boolean>) { state.value = true }
    /**
     * Sets the flag to the inverse of the passed value, not of the flag's current value; with
     * selected true the menu is set closed.
     */
    private fun toggleFlag(state: MutableState<Boolean>, value: Boolean) { state.value = !value }
}
