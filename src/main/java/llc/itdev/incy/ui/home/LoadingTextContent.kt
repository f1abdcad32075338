/*
 * Renders one hardcoded status string, not a string resource, in the palette's secondary text
 * color at 13 sp. It is centered horizontally in a full-width box with 20 dp padding above and
 * below.
 */
package llc.itdev.incy.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.theme.AppColors

/** Текст-индикатор загрузки по центру [Box] на всю ширину. */
internal class LoadingTextContent(private val palette: AppColors) {
    /**
     * Called like a function by ServersLoadingItem, which builds a new instance on each
     * composition; the palette is the only input.
     */
    @Composable
    operator fun invoke() {
        Box(
            modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u0432...",
                color = palette.textSecondary,
                fontSize = 13.sp
            )
        }
    }
}
