package llc.itdev.incy

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.repository.DataRepository
import llc.itdev.incy.platform.Autostart
import llc.itdev.incy.platform.DesktopNotifier
import llc.itdev.incy.platform.PlatformDirs
import llc.itdev.incy.platform.SystemTray
import llc.itdev.incy.presentation.viewmodel.HomeViewModel
import llc.itdev.incy.service.BackgroundService
import llc.itdev.incy.service.VpnManager
import llc.itdev.incy.ui.home.HomeScreen
import java.io.File

fun main() {
    val queries = SubscriptionQueries(openSubscriptionDatabase(File(PlatformDirs.dataDir, "incy.db")))
    val repository = DataRepository(queries)
    val preferences = PreferencesManager()
    BackgroundService(repository, preferences).start()
    val viewModel = HomeViewModel(repository, preferences)
    VpnManager.notifyStateChanges(DesktopNotifier) { viewModel.selected.value?.name.orEmpty() }

    application {
        var windowVisible by remember { mutableStateOf(true) }
        val prefs by preferences.preferences.collectAsState()
        // Closing the window hides it; the tray keeps the app running.
        Window(
            onCloseRequest = { windowVisible = false },
            visible = windowVisible,
            title = "INCY",
            state = rememberWindowState(width = 520.dp, height = 760.dp),
        ) {
            MaterialTheme(colorScheme = darkColorScheme()) { HomeScreen(viewModel) }
        }
        SystemTray(
            onShowWindow = { windowVisible = true },
            onConnect = viewModel::connectSelected,
            autostart = prefs.autostart,
            onAutostartToggle = { enabled ->
                preferences.update { it.copy(autostart = enabled) }
                Autostart.set(enabled)
            },
            onQuit = {
                runBlocking { VpnManager.disconnect().join() }
                exitApplication()
            },
        )
    }
}
