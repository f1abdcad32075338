/*
 * Holds composable lambdas for a server list screen, each created once as a property of a
 * singleton object, so callers pass the same lambda instance on every recomposition instead of
 * building a new one. Spacer lambdas take a LazyItemScope receiver and fit lazy-list item slots;
 * the rest fill plain composable slots such as icons, labels or an empty placeholder.
 */
package llc.itdev.incy.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object ServersScreenSingletons {
    /**
     * Header, row and section spacers all give the same 6dp gap but stay separate values, so one
     * can change without moving the others.
     */
    val headerSpacerLambda: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(6.dp)) }
    val rowSpacerLambda: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(6.dp)) }
    val sectionSpacerLambda: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(6.dp))
    }
    /**
     * Gives a 20dp gap, wider than the three 6dp spacers above.
     */
    val itemSpacer20Lambda: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(20.dp)) }
    /**
     * Draws an 18dp star centred in a 32dp tile with 8dp rounded corners; the tile uses the star's
     * tint at 10% alpha, so both share one hue.
     */
    val starBadgeLambda: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(Color(0xFFC9A84C).copy(alpha = 0.1f), RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            // A null contentDescription marks the icon as decorative with no accessibility label,
            // as in every icon here.
            Icon(Icons.Default.Star, null, modifier = Modifier.size(18.dp), tint = Color(0xFFC9A84C))
        }
    }
    val settingsIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Settings, null, modifier = Modifier.size(18.dp))
    }
    val speedIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Speed, null, modifier = Modifier.size(18.dp))
    }
    val infoIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Info, null, modifier = Modifier.size(18.dp))
    }
    val copyMenuIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.ContentCopy, null, modifier = Modifier.size(18.dp))
    }
    val copyJsonTextLambda: @Composable () -> Unit = { Text("Copy JSON") }
    /**
     * Draws the same icon as copyMenuIconLambda but is a separate value for the button slot.
     */
    val copyButtonIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.ContentCopy, null, modifier = Modifier.size(18.dp))
    }
    /**
     * Draws nothing, for slots that need a composable but should show no content.
     */
    val emptyLambda: @Composable () -> Unit = {}
}
