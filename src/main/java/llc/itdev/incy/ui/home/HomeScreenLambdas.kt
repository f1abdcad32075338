/*
 * Stores Compose content lambdas as values in an internal object, so each one is built once when
 * the object is first loaded and the same instance is returned on every access. The lambdas with a
 * LazyItemScope receiver fit lazy-list item content, where they add vertical spacers of 4, 8, 12
 * or 20 dp or a HomeSection. The receiver-less lambdas fit plain composable slots: an icon tile,
 * bare icons at 12 or 18 dp, and one lambda that emits nothing. The seven 8 dp spacer values have
 * identical bodies but are separate instances, so the choice of which one to pass doesn't change
 * what is drawn. None of the lambdas hold state or read parameters, so they can be invoked in any
 * order and any number of times.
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
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas shared by HomeScreen.
 */
internal object HomeScreenLambdas {
    /** Spacer(8.dp) for LazyItemScope */
    val spacer8dpLambda: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(8.dp)) }

    /** Spacer(8.dp) for LazyItemScope */
    val spacer8dpLambda2: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(8.dp)) }

    /** Spacer(8.dp) for LazyItemScope */
    val spacer8dpLambda3: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(8.dp)) }

    /** Spacer(8.dp) for LazyItemScope */
    val spacer8dpLambda4: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(8.dp)) }

    /** Spacer(4.dp) for LazyItemScope */
    val spacer4dpLambda: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(4.dp)) }

    /** Spacer(8.dp) for LazyItemScope */
    val spacer8dpLambda5: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(8.dp)) }

    /** HomeSection for LazyItemScope */
    val homeSectionLambda: @Composable LazyItemScope.() -> Unit = { HomeSection() }

    /** Star badge */
    val starBadgeLambda: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(
                    Color(0xFFC9A84C).copy(alpha = 0.1f),
                    RoundedCornerShape(8.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // The 18 dp icon sits centred in the 32 dp tile, which leaves 7 dp of margin on each
            // side ((32 − 18) / 2). The tint is the tile's background colour at full opacity,
            // while the background uses that colour at 10 % alpha behind an 8 dp rounded shape. A
            // null contentDescription makes Compose treat the star as decorative, so accessibility
            // services skip it.
            Icon(
                Icons.Default.Star,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color(0xFFC9A84C)
            )
        }
    }

    /** Settings icon */
    val settingsIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    /** Spacer(8.dp) for LazyItemScope */
    val spacer8dpLambda6: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(8.dp)) }

    /** Spacer(8.dp) for LazyItemScope */
    val spacer8dpLambda7: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(8.dp)) }

    /** Spacer(12.dp) for LazyItemScope */
    val spacer12dpLambda: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(12.dp)) }

    /** Spacer(20.dp) for LazyItemScope */
    val spacer20dpLambda: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(20.dp)) }

    /** Arrow up icon */
    val arrowUpIconLambda: @Composable () -> Unit =
        { Icon(Icons.Default.ArrowUpward, null, modifier = Modifier.size(12.dp)) }

    /** Schedule icon */
    val scheduleIconLambda: @Composable () -> Unit =
        { Icon(Icons.Default.Schedule, null, modifier = Modifier.size(12.dp)) }

    /** Arrow down icon */
    val arrowDownIconLambda: @Composable () -> Unit =
        { Icon(Icons.Default.ArrowDownward, null, modifier = Modifier.size(12.dp)) }

    /** Speed icon */
    val speedIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Speed,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    /** Empty composable lambda */
    val emptyLambda: @Composable () -> Unit = {}
}
