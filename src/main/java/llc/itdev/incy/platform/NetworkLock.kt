package llc.itdev.incy.platform

/** The platform's kill switch, where it has one (Windows). */
object NetworkLock {
    private val killSwitch: KillSwitch? = if (Os.isWindows) WindowsKillSwitch() else null

    val isEngaged: Boolean get() = killSwitch?.isEngaged() == true

    fun release() {
        killSwitch?.release()
    }
}
