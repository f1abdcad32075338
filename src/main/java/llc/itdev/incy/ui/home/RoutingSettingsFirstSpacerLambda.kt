/*
 * Provides one composable lambda, run in a lazy list item scope, that adds a fixed 50 dp vertical
 * gap.
 */
package llc.itdev.incy.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * As a top-level value, it is created once and shared by every caller.
 */
public val routingSettingsFirstSpacerLambda: @Composable LazyItemScope.() -> Unit =
    @Composable { Spacer(modifier = Modifier.height(50.dp)) }
