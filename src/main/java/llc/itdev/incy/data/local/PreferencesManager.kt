package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import llc.itdev.incy.domain.model.AppSettings
import llc.itdev.incy.platform.PlatformDirs
import java.io.File

/** What the app keeps between runs: the user's settings and its own flags. */
@Serializable
data class Preferences(
    val appSettings: AppSettings = AppSettings(),
    val autostart: Boolean = false,
    /** Used for subscriptions whose provider gives no profile-update-interval. */
    val defaultUpdateIntervalMillis: Long = 12 * 3_600_000L,
)

/** Loads and saves [Preferences] as JSON in the data folder; defaults when the file is missing. */
class PreferencesManager(private val file: File = File(PlatformDirs.dataDir, "preferences.json")) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; prettyPrint = true }

    val preferences = MutableStateFlow(
        if (file.exists()) runCatching { json.decodeFromString<Preferences>(file.readText()) }.getOrDefault(Preferences()) else Preferences()
    )

    val appSettings: AppSettings get() = preferences.value.appSettings
    val defaultUpdateIntervalMillis: Long get() = preferences.value.defaultUpdateIntervalMillis

    fun update(transform: (Preferences) -> Preferences) {
        preferences.value = transform(preferences.value)
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(preferences.value))
    }
}
