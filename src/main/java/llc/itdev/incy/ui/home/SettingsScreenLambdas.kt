/*
 * Groups seven composable lambdas, each run in a lazy list item scope and each adding a 20 dp
 * vertical gap.
 */
package llc.itdev.incy.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * As an object, its lambdas are built once, when the object is first accessed, and then shared by
 * all callers.
 */
public object SettingsScreenLambdas {
    /**
     * All seven entries have the same 20 dp height, so using one in place of another does not
     * change the layout.
     */
    public val settingsSpacerLambda1: @Composable LazyItemScope.() -> Unit =
        @Composable { Spacer(modifier = Modifier.height(20.dp)) }

    public val settingsSpacerLambda2: @Composable LazyItemScope.() -> Unit =
        @Composable { Spacer(modifier = Modifier.height(20.dp)) }

    public val settingsSpacerLambda3: @Composable LazyItemScope.() -> Unit =
        @Composable { Spacer(modifier = Modifier.height(20.dp)) }

    public val settingsSpacerLambda4: @Composable LazyItemScope.() -> Unit =
        @Composable { Spacer(modifier = Modifier.height(20.dp)) }

    public val settingsSpacerLambda5: @Composable LazyItemScope.() -> Unit =
        @Composable { Spacer(modifier = Modifier.height(20.dp)) }

    public val settingsSpacerLambda6: @Composable LazyItemScope.() -> Unit =
        @Composable { Spacer(modifier = Modifier.height(20.dp)) }

    /**
     * Changing one entry's height affects only the places that use that entry.
     */
    public val settingsSpacerLambda7: @Composable LazyItemScope.() -> Unit =
        @Composable { Spacer(modifier = Modifier.height(20.dp)) }
}
