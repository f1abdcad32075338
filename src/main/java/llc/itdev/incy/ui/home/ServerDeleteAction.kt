/*
 * Binds one config to a ConfigHandler as a zero-argument callback; invoking it calls delete with
 * that bound config.
 */
package llc.itdev.incy.ui.home

import llc.itdev.incy.presentation.viewmodel.ConfigHandler
import llc.itdev.incy.domain.model.VLESSConfig

internal class ServerDeleteAction(
    private val actions: ConfigHandler,
    private val config: VLESSConfig
) : () -> Unit {
    override fun invoke() { actions.delete(config) }
}
