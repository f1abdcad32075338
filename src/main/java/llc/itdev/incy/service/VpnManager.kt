/*
 * Runs one VPN session at a time from a single shared coroutine scope and publishes its progress
 * through StateFlows that the UI observes. connect starts xray, either through XrayHelperRuntime
 * or in-process through XrayCore, waits for the SOCKS inbound, then applies the chosen mode:
 * system proxy, nothing, or TUN routes with a 60 s limit. It marks the session CONNECTED and
 * starts stats polling. Each failed step stops what was started, writes errorState and then sets
 * ERROR. disconnect tears down in a fixed order. notifyStateChanges turns state transitions into
 * notifications, and the polling loop ends once the state leaves CONNECTED.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.Engine
import llc.itdev.incy.platform.NetworkLock
import llc.itdev.incy.platform.Notifier
import llc.itdev.incy.platform.Os
import llc.itdev.incy.platform.SystemProxy
import llc.itdev.incy.service.logging.AppLogger

/**
 * Central VPN manager. Brings up xray (through the helper runtime or
 * in-process), then the selected connection mode, and exposes the
 * StateFlows the UI subscribes to.
 */
object VpnManager {

    /**
     * SupervisorJob keeps one failed child, such as a connect attempt or a polling loop, from
     * cancelling the scope and every other job launched here.
     */
    internal val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    // ── Public state (UI subscribes) ────────────────────────────────

    val connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    /**
     * Epoch milliseconds taken when the session becomes CONNECTED; disconnect resets it to null.
     */
    val connectedAt = MutableStateFlow<Long?>(null)
    /** Surfaced on ERROR state so the home view banner can render it. */
    val errorState = MutableStateFlow<String?>(null)
    /** Set when TUN could not be brought up without elevation. */
    val elevationRequired = MutableStateFlow(false)

    /**
     * This instance also serves the SOCKS readiness probe in helper mode.
     */
    private val xrayCore = XrayCore()
    private val engine = Engine()

    /**
     * Handle to the current polling loop, replaced by startStatsPolling and cancelled and cleared
     * by disconnect.
     */
    private var statsJob: Job? = null

    // ── connect ─────────────────────────────────────────────────────

    fun connect(
        useHelper: Boolean,
        xrayConfigJson: String,
        config: VLESSConfig,
        mode: ConnectionMode,
        releaseLockOnFailure: Boolean,
        ipv6Enabled: Boolean,
        tunName: String,
        tunAddress: String,
        dnsServer: String,
        serverIp: String,
    ): Job = scope.launch {
        // Releases a network lock taken for this attempt; run unless we end up connected.
        val releaseLock = {
            try {
                // Exceptions from the lock are swallowed so that lock cleanup can never replace
                // the attempt's own outcome.
                if (releaseLockOnFailure && NetworkLock.isEngaged) {
                    NetworkLock.release()
                }
            } catch (e: Exception) {
            }
        }
        // Every early return@launch below still passes through the finally block, so a lock this
        // attempt may drop is released on each failure path.
        try {
            if (useHelper) {
                AppLogger.info("VpnSvc", "Step 1: Starting xray via XrayHelperRuntime (single auth prompt)...")
                // On failure the helper is killed before the error is published, so errorState is
                // already set when ERROR reaches observers.
                val started = XrayHelperRuntime.start(xrayConfigJson, config.address)
                if (started.isFailure) {
                    XrayHelperRuntime.kill()
                    val message = "Failed to start xray helper: ${started.exceptionOrNull()?.message}"
                    AppLogger.error("VpnSvc", message)
                    errorState.value = message
                    connectionState.value = ConnectionState.ERROR
                    return@launch
                }
                AppLogger.info("VpnSvc", "Step 1: helper attached TUN ${started.getOrNull()}")
            } else {
                if (mode == ConnectionMode.TUN && Os.isWindows) {
                    // Wintun is prepared only for in-process TUN on Windows; the helper branch
                    // skips it.
                    WintunSetup.prepare()
                }
                AppLogger.info("VpnSvc", "Step 1: Starting xray in-process via libincycore...")
                val started = xrayCore.start(xrayConfigJson)
                if (started.isFailure) {
                    val message = "Failed to start xray: ${started.exceptionOrNull()?.message}"
                    AppLogger.error("VpnSvc", message)
                    errorState.value = message
                    connectionState.value = ConnectionState.ERROR
                    return@launch
                }
            }

            // The SOCKS inbound is probed in both modes.
            AppLogger.info("VpnSvc", "Step 2: Waiting for xray SOCKS5 on :10808...")
            // A false result stops whichever runtime was started, chosen by useHelper, then
            // reports ERROR.
            val ready = xrayCore.awaitSocksReady()
            if (!ready) {
                if (useHelper) {
                    XrayHelperRuntime.stop()
                } else {
                    xrayCore.stop()
                }
                // User-facing text that is shown through errorState and the ERROR notification.
                val message = "Xray \u043d\u0435 \u043e\u0442\u0432\u0435\u0442\u0438\u043b \u0437\u0430 20 \u0441\u0435\u043a. \u0412\u043e\u0437\u043c\u043e\u0436\u043d\u043e, \u0441\u0435\u0440\u0432\u0435\u0440 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u0442 \u043c\u0435\u0434\u043b\u0435\u043d\u043d\u044b\u0439 handshake (Reality / Hysteria / Tuic) \u0438\u043b\u0438 \u0430\u043d\u0442\u0438\u0432\u0438\u0440\u0443\u0441 \u043f\u0435\u0440\u0432\u044b\u0439 \u0440\u0430\u0437 \u0441\u043a\u0430\u043d\u0438\u0440\u0443\u0435\u0442 \u0444\u0430\u0439\u043b\u044b \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0451 \u0440\u0430\u0437 \u0438\u043b\u0438 \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0434\u0440\u0443\u0433\u043e\u0439 \u0441\u0435\u0440\u0432\u0435\u0440."
                AppLogger.error("VpnSvc", message)
                errorState.value = message
                connectionState.value = ConnectionState.ERROR
                return@launch
            }
            AppLogger.info("VpnSvc", "Step 2: xray ready")

            // Any mode other than SYSTEM_PROXY or PROXY_ONLY is handled as TUN.
            when (mode) {
                ConnectionMode.SYSTEM_PROXY -> {
                    AppLogger.info("VpnSvc", "Step 3: Enabling system proxy...")
                    SystemProxy.enable()
                }
                ConnectionMode.PROXY_ONLY -> {
                    AppLogger.info("VpnSvc", "Step 3: Proxy Only \u2014 nothing to do")
                }
                else -> {
                    AppLogger.info("VpnSvc", "Step 3: Waiting for TUN + installing routes (timeout 60s)...")
                    // A null result means the 60 s limit elapsed, which is kept apart from a
                    // failed Result. For example, a route waiter that takes 61 s yields null, xray
                    // is stopped and "TUN setup timed out (60s)" is reported.
                    val tunResult = withTimeoutOrNull(60_000L) {
                        TunRouteWaiter.awaitAndInstallRoutes(config, ipv6Enabled, tunName, tunAddress, dnsServer, serverIp)
                    }
                    if (tunResult == null) {
                        if (useHelper) {
                            XrayHelperRuntime.stop()
                        } else {
                            xrayCore.stop()
                        }
                        val message = "TUN setup timed out (60s)"
                        AppLogger.error("VpnSvc", message)
                        errorState.value = message
                        connectionState.value = ConnectionState.ERROR
                        return@launch
                    }
                    if (tunResult.isFailure) {
                        val error = tunResult.exceptionOrNull()
                        if (useHelper) {
                            XrayHelperRuntime.stop()
                        } else {
                            xrayCore.stop()
                        }
                        // Missing elevation is not reported as an error: errorState is cleared,
                        // the state returns to DISCONNECTED and the flag asks the UI for
                        // elevation. notifyStateChanges therefore shows no error notification for
                        // this case.
                        if (error is TunElevationRequiredException) {
                            AppLogger.warn("VpnSvc", "TUN needs admin \u2014 surfacing elevation flag")
                            errorState.value = null
                            connectionState.value = ConnectionState.DISCONNECTED
                            elevationRequired.value = true
                            return@launch
                        }
                        val message = "Failed to start TUN: ${error?.message}"
                        AppLogger.error("VpnSvc", message)
                        errorState.value = message
                        connectionState.value = ConnectionState.ERROR
                        return@launch
                    }
                    AppLogger.info("VpnSvc", "Step 3: TUN started")
                }
            }

            AppLogger.success("VpnSvc", "Connected!")
            // CONNECTED has to be set before startStatsPolling, because the polling loop runs only
            // while the state is CONNECTED and would exit at once otherwise.
            connectionState.value = ConnectionState.CONNECTED
            connectedAt.value = System.currentTimeMillis()
            startStatsPolling()
        } catch (e: Exception) {
            // Best-effort teardown of everything that may have been started.
            try {
                // Both runtimes are torn down whatever useHelper was, since the exception may come
                // from any step.
                XrayHelperRuntime.kill()
            } catch (ignored: Exception) {
            }
            try {
                xrayCore.stop()
            } catch (ignored: Exception) {
            }
            try {
                // The engine is also stopped here, just as disconnect does.
                engine.stop()
            } catch (ignored: Exception) {
            }
            try {
                // Only a lock this attempt is allowed to drop.
                if (releaseLockOnFailure && NetworkLock.isEngaged) {
                    NetworkLock.release()
                }
            } catch (ignored: Exception) {
            }
            // A cancelled attempt is torn down like a disconnect, not reported as an error.
            if (e is CancellationException) {
                // The cancellation is rethrown so the coroutine still ends as cancelled.
                connectionState.value = ConnectionState.DISCONNECTED
                throw e
            }
            val message = "Connection error: ${e.message}"
            AppLogger.error("VpnSvc", message)
            errorState.value = message
            connectionState.value = ConnectionState.ERROR
        } finally {
            // This runs on every exit: normal, early return, error or rethrown cancellation. The
            // lock survives only when the session ended CONNECTED; for example, an ERROR after a
            // TUN timeout releases it.
            if (releaseLockOnFailure && connectionState.value != ConnectionState.CONNECTED) {
                releaseLock()
            }
        }
    }

    // ── disconnect ──────────────────────────────────────────────────

    /** Undoes connect: stats polling, system proxy, TUN routes, core or helper, then DISCONNECTED. */
    fun disconnect(): Job = scope.launch {
        // DISCONNECTING comes first so that notifyStateChanges can see the CONNECTED/DISCONNECTING
        // → DISCONNECTED path and announce the disconnect.
        connectionState.value = ConnectionState.DISCONNECTING
        // Polling is cancelled before teardown; without this it would run until its next check, up
        // to one 1 s tick later.
        statsJob?.cancel()
        statsJob = null
        // Each step has its own try, so one failure is logged and the later steps still run. Both
        // helper and core are stopped regardless of which one was used.
        listOf(SystemProxy::disable, engine::stop, XrayHelperRuntime::stop, xrayCore::stop).forEach { step ->
            try {
                step()
            } catch (e: Exception) {
                AppLogger.warn("VpnSvc", "Disconnect step failed: ${e.message}")
            }
        }
        connectionState.value = ConnectionState.DISCONNECTED
        connectedAt.value = null
        AppLogger.info("VpnSvc", "Disconnected")
    }

    /** Tells [notifier] when a connection is made, ended, or fails; [serverName] names the server. */
    fun notifyStateChanges(notifier: Notifier, serverName: () -> String): Job = scope.launch {
        // A StateFlow hands its current value to a new collector, so seeding previous with that
        // value makes the first emission a no-op. Because StateFlow conflates, a fast
        // DISCONNECTING → DISCONNECTED can arrive as CONNECTED → DISCONNECTED, and that is still
        // announced.
        var previous = connectionState.value
        connectionState.collect { state ->
            when {
                state == previous -> Unit
                state == ConnectionState.CONNECTED -> notifier.showConnected(serverName())
                // connect writes errorState before setting ERROR, so the real message is normally
                // available here; the fallback covers a null value.
                state == ConnectionState.ERROR -> notifier.showError(errorState.value ?: "Connection failed")
                // A DISCONNECTED reached from any other state, such as ERROR or the elevation
                // path, raises no notification.
                state == ConnectionState.DISCONNECTED && previous in listOf(ConnectionState.CONNECTED, ConnectionState.DISCONNECTING) ->
                    notifier.showDisconnected()
            }
            previous = state
        }
    }

    /** Polls xray traffic counters while the session stays connected. */
    private fun startStatsPolling() {
        statsJob?.cancel()
        statsJob = scope.launch {
            // The loop checks its condition once per second, so it ends within one tick of
            // cancellation or of the state leaving CONNECTED.
            while (isActive && connectionState.value == ConnectionState.CONNECTED) {
                // The return value of pollStats is ignored here.
                xrayCore.pollStats()
                delay(1_000L)
            }
        }
    }
}
