/*
 * Draws the list's section title as small, medium-weight, uppercased text in the theme's section
 * header colour.
 */
package llc.itdev.incy.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.localization.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

internal class SectionHeader(
    private val strings: AppStrings,
    private val theme: AppColors
) {

    /**
     * As an extension on LazyItemScope it can only be called inside an item block of a lazy list.
     */
    @Composable
    fun LazyItemScope.Content() {
        Text(
            text = strings.sectionTitle.uppercase(),
            modifier = Modifier.padding(
                start = 4.dp,
                end = 0.dp,
                top = 4.dp,
                bottom = 2.dp
            ),
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            color = theme.sectionHeaderColor,
            letterSpacing = 0.5.sp
        )
    }
}
