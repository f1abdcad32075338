package llc.itdev.incy.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.VLESSConfig
import java.text.SimpleDateFormat

// Small readers and writers of the home screen's State objects.

internal fun readConfig(state: State<VLESSConfig?>) = state.value
internal fun readSelectedIds(state: State<Set<String>>) = state.value
internal fun readEnabledIds(state: State<Set<String>>) = state.value
internal fun readSubscription(state: State<Subscription?>) = state.value
internal fun selectedSubscription(state: State<Subscription?>) = state.value
internal fun isPremium(state: State<Boolean>) = state.value
internal fun isRefreshing(state: State<Boolean>) = state.value
internal fun isTesting(state: State<Boolean>) = state.value
internal fun isMenuExpanded(state: MutableState<Boolean>) = state.value
internal fun setMenuExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun writeGroupMenuSource(state: MutableState<Subscription>, subscription: Subscription) { state.value = subscription }
internal fun dateFormat() = SimpleDateFormat("dd.MM HH:mm")

/** A cast through an erased type parameter: no function-arity check at run time. */
@Suppress("UNCHECKED_CAST")
internal fun <T> uncheckedCast(value: Any?): T = value as T
