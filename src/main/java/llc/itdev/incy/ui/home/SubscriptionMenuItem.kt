/*
 * Adds an optional dropdown entry that, when tapped, collapses its menu through the shared
 * expanded state and then runs the caller's dismiss callback.
 */
package llc.itdev.incy.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import llc.itdev.incy.presentation.localization.AppStrings
import llc.itdev.incy.domain.model.Subscription

// Menu entry that is only shown while a subscription is loaded.
internal class SubscriptionMenuItem(
    private val onDismiss: () -> Unit,
    private val subscription: State<Subscription?>,
    private val strings: AppStrings,
    private val expanded: MutableState<Boolean>
) {

    @Composable
    fun ColumnScope.Content() {
        // The entry appears or disappears on recomposition as the subscription state changes.
        if (subscription.value != null) {
            DropdownMenuItem(
                text = { Text(strings.subscriptionMenuLabel) },
                onClick = remember(onDismiss) {
                    { dismissMenu(onDismiss, expanded) }
                },
                leadingIcon = HomeScreenLambdas.settingsIconLambda
            )
        }
    }

    private fun dismissMenu(onDismiss: () -> Unit, expanded: MutableState<Boolean>) {
        // The menu is collapsed before onDismiss runs, so the callback already sees expanded as
        // false.
        expanded.value = false
        onDismiss()
    }
}
