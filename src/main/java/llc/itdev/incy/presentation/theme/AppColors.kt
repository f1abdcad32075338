package llc.itdev.incy.presentation.theme

import androidx.compose.ui.graphics.Color

/** The home window's palette (dark). */
data class AppColors(
    val background: Color = Color(0xFF101214),
    val surface: Color = Color(0xFF1A1D21),
    val surfaceVariant: Color = Color(0xFF2A2E34),
    val cardBackground: Color = Color(0xFF16191C),
    val border: Color = Color(0xFF33383F),
    val primary: Color = Color(0xFFB8D94A),
    val secondary: Color = Color(0xFF6FA8DC),
    val accent: Color = Color(0xFFB8D94A),
    val error: Color = Color(0xFFE53935),
    val textPrimary: Color = Color(0xFFF1F3F5),
    val textSecondary: Color = Color(0xFF9AA3AD),
    val sectionHeaderColor: Color = Color(0xFF7D8792),
)
