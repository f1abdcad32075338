package llc.itdev.incy.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import libincycore.IncyCore
import java.net.InetSocketAddress
import java.net.Socket

/** One instance of the in-process core; several may run at once (a latency test runs its own). */
class XrayCore {
    private var core: IncyCore? = null

    fun start(json: String): Result<Unit> = runCatching {
        stop()
        core = IncyCore(json)
    }

    /** Waits until a SOCKS5 greeting on 127.0.0.1:[port] is answered, up to [timeoutMs]. */
    suspend fun awaitSocksReady(port: Int = 10808, timeoutMs: Long = 20_000L): Boolean = withContext(Dispatchers.IO) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val answered = runCatching {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress("127.0.0.1", port), 1_000)
                    socket.soTimeout = 1_000
                    socket.getOutputStream().write(byteArrayOf(5, 2, 0, 2))
                    socket.getInputStream().read() == 5
                }
            }.getOrDefault(false)
            if (answered) return@withContext true
            delay(250L)
        }
        false
    }

    fun stop() {
        core?.close()
        core = null
    }

    /** Copies this core's traffic counters into the state the home screen shows. */
    fun pollStats() {
        val running = core ?: return
        uplink.value = running.uplink.get()
        downlink.value = running.downlink.get()
    }

    companion object {
        /** Bytes sent and received through the connected core in this session. */
        val uplink = MutableStateFlow(0L)
        val downlink = MutableStateFlow(0L)
    }
}
