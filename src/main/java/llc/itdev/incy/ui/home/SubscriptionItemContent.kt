/*
 * Adapts one subscription and its configs for SubscriptionItem. It computes a server count and
 * whether the expanded area is hidden. It then builds five remembered lambdas that route to
 * ConfigHandler or to the shared MutableState. Every lambda captures subscription, so it is a
 * remember key for all of them, and a different subscription object yields new callbacks.
 */
package llc.itdev.incy.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import llc.itdev.incy.presentation.viewmodel.ConfigHandler
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.VLESSConfig

/**
 * Элемент подписки в списке серверов: запоминает обработчики
 * и передаёт их в [SubscriptionItem], действия ведут в [ConfigHandler].
 */
@Composable
internal fun SubscriptionItemContent(
    subscription: Subscription,
    configs: List<VLESSConfig>,
    isExpanded: Boolean,
    isActive: Boolean,
    isSourceActive: Boolean,
    actions: ConfigHandler,
    subscriptionState: MutableState<Subscription>
) {
    val serverCount = configs.size
    // Hidden when collapsed or when there are no configs, so an expanded subscription with 0
    // servers still hides the area; isExpanded is passed along separately.
    val hideExpanded = !isExpanded || configs.isEmpty()
    // Нажатие срабатывает, только если источник не активен
    val onClick = remember(isSourceActive, actions, subscription) { { onSubscriptionClick(isSourceActive, actions, subscription) } }
    val onToggleExpanded = remember(actions, subscription) { { onSubscriptionSelect(actions, subscription) } }
    val onDelete = remember(actions, subscription) { { onSubscriptionDelete(actions, subscription) } }
    // Writes this subscription into the caller's MutableState, making it that state's current
    // value for anything observing it.
    val onGroupMenuRequest = remember(subscription) { { setSubscriptionState(subscription, subscriptionState) } }
    // Unlike onClick, this always refreshes, whatever isSourceActive is.
    val onRequestUpdate = remember(actions, subscription) { { onSubscriptionUpdate(actions, subscription) } }
    SubscriptionItem(
        subscription, serverCount, isExpanded, isActive, hideExpanded,
        onClick, onToggleExpanded, onDelete, onGroupMenuRequest, onRequestUpdate
    )
}

/**
 * The parameter receives isSourceActive. takeIf yields null when the source is already active, so
 * the safe call skips refreshSubscription.
 */
private fun onSubscriptionClick(isActive: Boolean, actions: ConfigHandler, subscription: Subscription) {
    actions.takeIf { !isActive }?.refreshSubscription(subscription.id)
}

private fun onSubscriptionSelect(actions: ConfigHandler, subscription: Subscription) {
    actions.toggleExpanded(subscription.id)
}

private fun onSubscriptionDelete(actions: ConfigHandler, subscription: Subscription) {
    // Delete maps to hideSource with the whole subscription, while the other handlers pass only
    // its id.
    actions.hideSource(subscription)
}

private fun setSubscriptionState(subscription: Subscription, state: MutableState<Subscription>) {
    state.value = subscription
}

private fun onSubscriptionUpdate(actions: ConfigHandler, subscription: Subscription) {
    actions.refreshSubscription(subscription.id)
}
