/*
 * Gives composables the current AppStrings, or a default AppStrings when none is provided.
 */
package llc.itdev.incy.ui.strings

import androidx.compose.runtime.staticCompositionLocalOf
import llc.itdev.incy.presentation.localization.AppStrings

object StringsLocal {
    val local = staticCompositionLocalOf { AppStrings() }
}
