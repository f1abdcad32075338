package llc.itdev.incy.platform

/** Runs [command] to its end: its exit code and its output (stderr merged), or -1 when it cannot start. */
internal fun runCommand(command: List<String>): Pair<Int, String> = try {
    val p = ProcessBuilder(command).redirectErrorStream(true).start()
    p.outputStream.close()
    val out = p.inputStream.bufferedReader().use { it.readText() }.trim()
    p.waitFor() to out
} catch (e: Exception) {
    -1 to (e.message ?: "cannot run ${command.first()}")
}
