/*
 * Periodically refreshes enabled subscriptions that are due, on an IO-bound coroutine scope. Each
 * pass reads the update interval, refreshes matching subscriptions one after another, logs
 * failures without stopping, then waits.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import llc.itdev.incy.data.repository.DataRepository
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.service.logging.AppLogger

class BackgroundService(
    private val repository: DataRepository,
    private val preferences: PreferencesManager
) {
    /**
     * SupervisorJob keeps one failed loop from cancelling other jobs launched here.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Refreshes each enabled subscription that is due, now and then every [periodMillis]. */
    fun start(periodMillis: Long = 15 * 60_000L): Job = scope.launch {
        while (isActive) {
            // This is read on every pass, so a changed preference applies on the next loop.
            val interval = preferences.defaultUpdateIntervalMillis
            repository.subscriptions.value.filter { it.isEnabled && it.isUpdateDue(interval) }.forEach { subscription ->
                repository.refresh(subscription.id).onFailure {
                    AppLogger.warn("Background", "${subscription.displayName}: ${it.message}")
                }
            }
            // Cancelling the returned Job ends the loop at this suspension point.
            delay(periodMillis)
        }
    }
}
