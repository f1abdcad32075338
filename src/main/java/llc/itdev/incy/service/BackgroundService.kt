package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import llc.itdev.incy.data.repository.DataRepository
import llc.itdev.incy.data.local.PreferencesManager

class BackgroundService(
    private val repository: DataRepository,
    private val preferences: PreferencesManager
) {
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings or the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
}
