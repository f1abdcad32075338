package llc.itdev.incy.service

import llc.itdev.incy.platform.PlatformDirs
import llc.itdev.incy.service.logging.AppLogger
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.TimeUnit

/**
 * Automates the one-time installation of incy-helper on macOS.
 *
 * Copies incy-helper.sh to /usr/local/bin/ and adds a NOPASSWD sudoers entry
 * so the helper can be run through sudo without a password prompt.
 * The install requires an admin password via osascript (one-time).
 */
object MacHelperInstaller {
    internal const val HELPER_PATH = "/usr/local/bin/incy-helper"
    private const val SUDOERS_PATH = "/etc/sudoers.d/incy"

    /**
     * Install incy-helper and sudoers entry if not already present.
     * Returns success if helper is ready, failure with a message otherwise.
     */
    fun installHelper(): Result<Unit> {
        val helper = File(HELPER_PATH)
        val sudoers = File(SUDOERS_PATH)
        // Reinstall runs unless both files exist and the helper reports the expected version, so a
        // stale helper also triggers the admin prompt.
        if (helper.exists() && sudoers.exists() && isHelperUpToDate()) {
            AppLogger.info("MacHelper", "Helper already installed and up to date")
            return Result.success(Unit)
        }

        AppLogger.info("MacHelper", "Installing helper (one-time admin prompt)…")

        val sourceOnBin = File(PlatformDirs.binDir, "incy-helper.sh")
        val sourceOnMacos = File(File(PlatformDirs.binDir, "macos"), "incy-helper.sh")
        // bin/incy-helper.sh is preferred over bin/macos/incy-helper.sh, and only a readable file
        // qualifies.
        val source = listOf(sourceOnBin, sourceOnMacos).firstOrNull { it.exists() && it.canRead() }
            ?: return Result.failure(Exception("incy-helper.sh not found in bin/"))

        val cache = PlatformDirs.cacheDir
        cache.mkdirs()
        val tempHelper = File(cache, "incy-helper.sh")
        // The root script copies from this cache file, so overwriting keeps it current with the
        // chosen source.
        source.copyTo(tempHelper, overwrite = true)
        try {
            Files.setPosixFilePermissions(
                tempHelper.toPath(),
                PosixFilePermissions.fromString("rwx------")
            )
        } catch (_: Throwable) {}

        // The sudoers entry is granted to this user name; a missing or blank property falls back
        // to "admin".
        val user = System.getProperty("user.name")?.takeIf { it.isNotBlank() } ?: "admin"
        // With set -e the first failing step aborts, and an entry that fails visudo is removed, so
        // the script exits non-zero.
        val script = """#!/bin/bash
set -e
mkdir -p ${File(HELPER_PATH).parentFile.absolutePath}
cp '${tempHelper.absolutePath}' '${HELPER_PATH}'
chown root:wheel '${HELPER_PATH}'
chmod 755 '${HELPER_PATH}'
echo '${user} ALL=(root) NOPASSWD: ${HELPER_PATH} *' > '${SUDOERS_PATH}'
chown root:wheel '${SUDOERS_PATH}'
chmod 440 '${SUDOERS_PATH}'
if ! visudo -c -f '${SUDOERS_PATH}' >/dev/null 2>&1; then
  rm -f '${SUDOERS_PATH}'
  echo 'ERROR: invalid sudoers entry' >&2
  exit 1
fi
echo OK
"""
        val installScript = File(cache, "install-helper.sh")
        installScript.writeText(script)
        try {
            Files.setPosixFilePermissions(
                installScript.toPath(),
                PosixFilePermissions.fromString("rwx------")
            )
        } catch (_: Throwable) {}

        return try {
            val cmd = """do shell script "${installScript.absolutePath}" with administrator privileges"""
            val process = ProcessBuilder("osascript", "-e", cmd)
                .redirectErrorStream(false)
                .start()
            // The wait covers both the password prompt and the install, up to 120 seconds.
            val finished = process.waitFor(120, TimeUnit.SECONDS)
            // Killed before stderr is read, which otherwise blocks until the process ends.
            if (!finished) process.destroyForcibly()
            val err = process.errorStream.bufferedReader().readText()
            tempHelper.delete()
            installScript.delete()

            if (!finished) {
                Result.failure(Exception("Install timed out (120s)"))
            } else if (process.exitValue() != 0) {
                // Only the last 500 characters of stderr go into the message.
                Result.failure(Exception("Helper install failed (osascript exit ${process.exitValue()}): ${err.takeLast(500)}"))
            } else {
                AppLogger.info("MacHelper", "Helper installed successfully")
                Result.success(Unit)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Checks that the installed helper runs and reports the expected version line. */
    private fun isHelperUpToDate(): Boolean {
        return try {
            val p = ProcessBuilder(HELPER_PATH, "version")
                .redirectErrorStream(true)
                .start()
            val out = p.inputStream.bufferedReader().readText().trim()
            p.waitFor(3, TimeUnit.SECONDS)
            // The helper counts as current only when it exits 0 and one trimmed output line is
            // exactly "incy-helper 1.6"; any exception means not current.
            p.exitValue() == 0 && out.lines().any { it.trim() == "incy-helper 1.6" }
        } catch (_: Throwable) {
            false
        }
    }
}
