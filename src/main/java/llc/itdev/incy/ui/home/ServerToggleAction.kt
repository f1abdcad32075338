/*
 * Binds one config to a ConfigHandler as a zero-argument callback that calls toggleFavorite;
 * ServerRowContent uses it as the row's pin toggle.
 */
package llc.itdev.incy.ui.home

import llc.itdev.incy.presentation.viewmodel.ConfigHandler
import llc.itdev.incy.domain.model.VLESSConfig

internal class ServerToggleAction(
    private val actions: ConfigHandler,
    private val config: VLESSConfig
) : () -> Unit {
    override fun invoke() { actions.toggleFavorite(config) }
}
