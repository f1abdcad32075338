/*
 * Binds one config to a ConfigActions target as a zero-argument callback; invoking it calls select
 * with that config.
 */
package llc.itdev.incy.ui.home

import llc.itdev.incy.presentation.viewmodel.ConfigActions
import llc.itdev.incy.domain.model.VLESSConfig

internal class SelectConfigAction(
    private val target: ConfigActions,
    private val item: VLESSConfig
) : () -> Unit {
    override fun invoke() { target.select(item) }
}
