package llc.itdev.incy.platform

import java.util.concurrent.TimeUnit

/**
 * Process scanner for Windows — lists running processes with their
 * executable paths using powershell Get-Process.
 */
class ProcessScanner : ProcessLister {

    /**
     * List running processes that have an executable path.
     * Returns ProcessInfo entries with PID, name, and full path,
     * sorted by name. Deduplicates by path (multiple instances of
     * the same exe are collapsed to one entry).
     */
    override fun getRunningProcesses(): List<ProcessInfo> {
        val results = mutableListOf<ProcessInfo>()
        val seenPaths = mutableSetOf<String>()

        try {
            // Use powershell to enumerate processes with their full paths
            val process = ProcessBuilder(
                "powershell", "-NoProfile", "-Command",
                "Get-Process | Where-Object { \$_.Path -ne \$null } | " +
                "Select-Object Id,ProcessName,Path | " +
                "ConvertTo-Csv -NoTypeInformation",
            ).redirectErrorStream(true).start()

            val output = process.inputStream.bufferedReader().readText()
            // The wait result is ignored. If powershell is still running after 15 s, exitValue
            // throws and the catch returns what was collected, here nothing.
            process.waitFor(15, TimeUnit.SECONDS)

            if (process.exitValue() != 0) return emptyList()

            // Parse CSV output
            val lines = output.lines()
            // Skip header line (first line)
            for (line in lines.drop(1)) {
                // The first line is the CSV header. Rows look like
                // "1234","chrome","C:\Apps\chrome.exe".
                if (line.isBlank()) continue
                val parts = parseCsvLine(line)
                // Rows with fewer than three fields or a non-numeric Id are skipped.
                if (parts.size < 3) continue

                val pid = parts[0].toIntOrNull() ?: continue
                val name = parts[1]
                val path = parts[2]

                if (path.isBlank()) continue

                // Skip system processes that are not user-launchable apps
                if (isSystemProcess(path)) continue

                // Deduplicate by path
                val normalizedPath = path.lowercase()
                // Paths are compared lowercased, so paths differing only by case count once. The
                // first row seen keeps its PID.
                if (normalizedPath in seenPaths) continue
                seenPaths.add(normalizedPath)

                results.add(ProcessInfo(pid, name, path))
            }
        } catch (e: Exception) {
            // Discovery is best-effort: return whatever was collected
        }

        // The list is sorted case-insensitively by name, after deduplication.
        return results.sortedBy { it.name.lowercase() }
    }

    /**
     * Quotes toggle quoting and are dropped, and commas inside quotes stay in the field. A doubled
     * quote toggles twice and vanishes, e.g. "a""b" yields ab. Fields are trimmed.
     */
    private fun parseCsvLine(line: String): List<String> {
        val parts = mutableListOf<String>()
        var current = StringBuilder()
        var inQuotes = false
        for (ch in line) {
            when {
                ch == '"' -> inQuotes = !inQuotes
                ch == ',' && !inQuotes -> {
                    parts.add(current.toString().trim())
                    current = StringBuilder()
                }
                else -> current.append(ch)
            }
        }
        parts.add(current.toString().trim())
        return parts
    }

    /**
     * The directory checks cover whole folders. The rest match a file name in any folder, e.g.
     * D:\Tools\conhost.exe is skipped too.
     */
    private fun isSystemProcess(path: String): Boolean {
        val lower = path.lowercase()
        return lower.contains("\\windows\\system32\\") ||
            lower.contains("\\windows\\syswow64\\") ||
            lower.contains("\\windows\\explorer.exe") ||
            lower.endsWith("\\svchost.exe") ||
            lower.endsWith("\\csrss.exe") ||
            lower.endsWith("\\dwm.exe") ||
            lower.endsWith("\\winlogon.exe") ||
            lower.endsWith("\\services.exe") ||
            lower.endsWith("\\lsass.exe") ||
            lower.endsWith("\\smss.exe") ||
            lower.endsWith("\\conhost.exe") ||
            lower.endsWith("\\taskhostw.exe") ||
            lower.endsWith("\\runtimebroker.exe") ||
            lower.endsWith("\\sihost.exe") ||
            lower.endsWith("\\fontdrvhost.exe") ||
            lower.endsWith("\\ctfmon.exe") ||
            lower.endsWith("\\searchhost.exe") ||
            lower.endsWith("\\startmenuexperiencehost.exe") ||
            lower.endsWith("\\shellexperiencehost.exe") ||
            lower.endsWith("\\textinputhost.exe") ||
            lower.endsWith("\\widgetservice.exe") ||
            lower.endsWith("\\securityhealthservice.exe") ||
            lower.endsWith("\\securityhealthsystray.exe")
    }
}
