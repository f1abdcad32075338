package llc.itdev.incy.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.theme.AppColors

/**
 * Renders a status label text in the home screen.
 *
 * @param selected Whether the status is selected/active.
 * @param colors Theme colors for styling.
 * @param text The text to display.
 */
internal class StatusLabel(
    private val selected: Boolean,
    private val colors: AppColors,
    private val text: String
) {
    /**
     * Invoke the composable.
     */
    @Composable
    operator fun invoke() {
        // Weight and colour switch together, so the active state shows by boldness as well as by
        // colour.
        val fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
        val color = if (selected) colors.primary else colors.textPrimary

        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            color = color,
            fontSize = 11.sp,
            fontWeight = fontWeight
        )
    }
}
