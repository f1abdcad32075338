/*
 * Wraps LoadingTextContent in LoadingContainer with loading always on. It builds a fresh
 * LoadingTextContent on each composition and invokes it immediately.
 */
package llc.itdev.incy.ui.home

import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.theme.AppColors

/**
 * Show loading for configs.
 */
internal class ServersLoadingItem(private val palette: AppColors) {
    @Composable
    operator fun invoke() {
        LoadingContainer(isLoading = true) { LoadingTextContent(palette)() }
    }
}
