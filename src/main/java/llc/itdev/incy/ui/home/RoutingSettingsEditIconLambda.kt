/*
 * Holds one stored composable lambda that draws the filled edit icon.
 */
package llc.itdev.incy.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * A null contentDescription marks the icon as decorative for accessibility.
 */
public val routingSettingsEditIconLambda: @Composable () -> Unit =
    @Composable { Icon(Icons.Default.Edit, contentDescription = null) }
