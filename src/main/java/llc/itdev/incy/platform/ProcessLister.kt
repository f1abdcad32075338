package llc.itdev.incy.platform

data class ProcessInfo(val pid: Int, val name: String, val path: String)

/** Lists the running user processes, for process routing. */
interface ProcessLister {
    fun getRunningProcesses(): List<ProcessInfo>
}
