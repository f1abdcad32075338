/*
 * Provides one composable lambda, run in a lazy list item scope, that adds a 16 dp vertical gap.
 */
package llc.itdev.incy.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * This gap is 16 dp, smaller than the 20 dp and 50 dp gaps used elsewhere in this package.
 */
public val statisticsSpacerLambda: @Composable LazyItemScope.() -> Unit =
    @Composable { Spacer(modifier = Modifier.height(16.dp)) }
