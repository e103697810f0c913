/*
 * Runs a full-device VPN whose packets are handed to an Xray core running in-process, and keeps
 * that tunnel recoverable. onStartCommand enters the foreground on the main thread, then posts
 * every tunnel operation to one worker HandlerThread, so all mutable fields below are touched only
 * there. startTunnel builds the TUN, starts network tracking and the watchdog, then startCore
 * probes candidate ports. Any failure funnels into onCoreFailed (backoff retry), network switches
 * into a debounced restartCore, and stopTunnel undoes everything. The companion's state is the
 * shared status other threads can read.
 */
package com.cylanex.xrayclient

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.io.File
import java.io.FileOutputStream
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

/**
 * Full-tunnel VPN that routes all device traffic through the Xray core.
 *
 * Resilience model: an unexpected core death or server outage KEEPS the TUN device
 * up with routes in place and blocks all traffic (black-hole routes). We never leave
 * traffic to the underlying network unproxied. Recovery is automatic: retry with
 * backoff, restart on network change, watchdog safety net.
 */
class XrayVpnService : VpnService() {

    /**
     * CONNECTING covers building the TUN and probing ports; CONNECTED follows a successful probe;
     * BLOCKED means the TUN stays up with no running core; DISCONNECTED is the starting value and
     * is set again only by stopTunnel.
     */
    enum class State { DISCONNECTED, CONNECTING, CONNECTED, BLOCKED }

    companion object {
        private const val TAG = "XrayVpnService"
        private const val CHANNEL_ID = "vpn_status"
        private const val NOTIFICATION_ID = 1

        const val ACTION_START = "com.cylanex.xrayclient.START"
        const val ACTION_STOP = "com.cylanex.xrayclient.STOP"

        // Connectivity probe through the proxy
        private const val PROBE_URL = "https://www.gstatic.com/generate_204"
        /**
         * Period of watchdogRunnable, which reschedules itself until the state returns to
         * DISCONNECTED.
         */
        private const val WATCHDOG_MS = 15_000L

        // Core-death retry backoff
        private const val RETRY_INITIAL_MS = 2_000L
        /**
         * Backoff doubles after each failure and is capped here: waits of 2000, 4000, 8000, 16000
         * and 32000 ms, then 64000 is clamped to 60000.
         */
        private const val RETRY_MAX_MS = 60_000L

        // Bundled geoip data, copied to geoip.dat in the core's datadir
        private const val GEOIP_ASSET = "geoip-only-cn-private.dat"

        // Network-switch debounce
        private const val HANDOFF_DEBOUNCE_MS = 1_000L

        @Volatile var state: State = State.DISCONNECTED
            private set
        @Volatile var activeProfileName: String? = null
            private set
        /**
         * True while CONNECTING, CONNECTED or BLOCKED, so a blocked tunnel counts as running.
         */
        val isRunning: Boolean get() = state != State.DISCONNECTED
    }

    /**
     * Non-null from a successful establish until stopTunnel; most handlers below treat null as "no
     * tunnel" and return early.
     */
    private var tunInterface: ParcelFileDescriptor? = null
    private var profile: Profile? = null
    /**
     * Set once the core environment has been initialised, so later retries within this service
     * instance skip the call.
     */
    private var coreEnvReady = false

    private var controller: CoreController? = null
    /**
     * Duplicate of the TUN descriptor owned by the current core run; closing it in stopCore leaves
     * tunInterface open.
     */
    private var coreFd: ParcelFileDescriptor? = null

    private lateinit var worker: HandlerThread
    private lateinit var handler: Handler
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var underlying: Network? = null
    /**
     * Delay for the next retry; reset to the initial value on success and on a network-triggered
     * restart.
     */
    private var retryDelayMs = RETRY_INITIAL_MS

    // ── Lifecycle ────────────────────────────────────────────────────────────

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // A single worker thread serialises start, stop, retry, restart and network handling, so
        // these need no locking among themselves.
        worker = HandlerThread("xray-core").apply { start() }
        handler = Handler(worker.looper)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            // Posted rather than run directly so it executes after any start already queued on the
            // worker.
            handler.post { stopTunnel("user disconnect") }
            return Service.START_NOT_STICKY
        }
        val selected = ProfileStore(this).selected()
        // Foreground is entered right away, before the slow start on the worker, to meet the
        // platform's deadline for foreground services. While the tunnel runs, the service is
        // already in the foreground and its notification shows the real state.
        if (!isRunning) goForeground(selected, State.CONNECTING)
        // A second start while running reaches startTunnel's state guard and is ignored.
        handler.post { startTunnel(selected) }
        // Self-revive if the system kills us. startTunnel no-ops when already running,
        // and a null intent on restart falls back to the selected profile.
        return Service.START_STICKY
    }

    override fun onRevoke() {
        Log.w(TAG, "VPN permission revoked")
        handler.post { stopTunnel("revoked") }
    }

    override fun onDestroy() {
        handler.post { stopTunnel("service destroyed") }
        // quitSafely still delivers messages already due, so the stopTunnel posted just above
        // runs; delayed retries, restarts and the watchdog are dropped.
        worker.quitSafely()
        super.onDestroy()
    }

    // ── Tunnel control (worker thread) ───────────────────────────────────────

    private fun startTunnel(p: Profile) {
        if (state != State.DISCONNECTED) {
            Log.w(TAG, "already running, ignoring start")
            return
        }
        if (!p.isUsable) {
            Log.e(TAG, "selected profile has no server details")
            // Also removes the foreground notification that onStartCommand already showed.
            stopTunnel("no usable profile")
            return
        }
        profile = p
        activeProfileName = p.name
        setState(State.CONNECTING)

        val vpn = try {
            establishTun(p)
        } catch (e: Exception) {
            Log.e(TAG, "establish() failed", e)
            null
        }
        // Reached both when establish returns null and when it throws, since the catch maps the
        // exception to null.
        if (vpn == null) {
            Log.e(TAG, "establish() returned null - no VPN permission?")
            stopTunnel("establish failed")
            return
        }
        tunInterface = vpn

        // Registered before the core starts; the first onAvailable then arrives while CONNECTING
        // and is ignored by onNetworkAvailable, so it does not trigger a restart.
        registerNetworkCallback()
        handler.postDelayed(watchdogRunnable, WATCHDOG_MS)
        startCore()
    }

    private fun startCore() {
        val p = profile ?: return
        val vpn = tunInterface ?: return
        try {
            if (!coreEnvReady) {
                Libv2ray.initCoreEnv(prepareAssets(), "")
                coreEnvReady = true
            }
            // Try each candidate port until one answers the probe.
            for (port in candidatePorts(p)) {
                val candidate = p.copy(port = port)
                val delay = startAndProbe(candidate, vpn)
                if (delay >= 0) {
                    // A success resets the backoff, so a later failure starts again at the
                    // shortest wait.
                    retryDelayMs = RETRY_INITIAL_MS
                    setState(State.CONNECTED)
                    Log.i(TAG, "tunnel up on port $port (mtu=${p.mtu}, ${delay}ms)")
                    return
                }
                Log.w(TAG, "server unreachable on port $port")
                // Each failed candidate is torn down, so the next attempt gets a new controller
                // and a new descriptor.
                stopCore()
            }
            // Reached only when every candidate failed without throwing; an exception skips the
            // remaining ports and goes to the catch.
            onCoreFailed("server unreachable")
        } catch (e: Exception) {
            Log.e(TAG, "failed to start core", e)
            onCoreFailed("start failed: ${e.message}")
        }
    }

    /** Starts the core with this config + TUN and probes reachability through it. */
    private fun startAndProbe(p: Profile, vpn: ParcelFileDescriptor): Long {
        val cfg = XrayConfig.build(p)
        // The core gets its own duplicate, so stopping the core and closing that copy keeps the
        // TUN itself open and its routes in place.
        val fd = vpn.dup()
        coreFd = fd
        val ctrl = Libv2ray.newCoreController(callbackHandler)
        controller = ctrl
        ctrl.startLoop(cfg, fd.fd)
        return try {
            // The result is treated as a delay in ms; an exception becomes -1, and startCore
            // accepts only values >= 0.
            ctrl.measureDelay(PROBE_URL)
        } catch (e: Exception) {
            Log.w(TAG, "probe through proxy failed: ${e.message}")
            -1
        }
    }

    /** Ordered port candidates; our own server also gets 8443 as a fallback. */
    private fun candidatePorts(p: Profile): List<Int> =
        if (p.address.equals(BuildConfig.DEFAULT_ADDRESS, ignoreCase = true) &&
            p.port != BuildConfig.DEFAULT_FALLBACK_PORT)
            /**
             * Only the default address gets a second candidate, and only when its port differs
             * from the fallback; otherwise the list holds one port.
             */
            listOf(p.port, BuildConfig.DEFAULT_FALLBACK_PORT)
        else listOf(p.port)

    private fun stopCore() {
        val ctrl = controller
        // Cleared before stopLoop, so a shutdown callback from this deliberate stop finds no
        // controller and does not count as a failure.
        controller = null
        ctrl?.let {
            try {
                it.stopLoop()
            } catch (e: Exception) {
                Log.w(TAG, "stopLoop failed", e)
            }
        }
        try {
            coreFd?.close()
        } catch (e: Exception) {
            Log.w(TAG, "closing core fd failed", e)
        }
        coreFd = null
    }

    // ── Core death → block, retry with backoff ───────────────────────────────

    /** Keep the TUN up (black-hole routes) and re-establish automatically. */
    private fun onCoreFailed(reason: String) {
        // Ignores failures after teardown, or during a start that has no TUN, so a stopped service
        // does not schedule retries.
        if (state == State.DISCONNECTED || tunInterface == null) return
        Log.w(TAG, "$reason - blocking traffic, retrying in ${retryDelayMs}ms")
        stopCore()
        setState(State.BLOCKED)
        // Removing first keeps at most one retry pending when failures come from several sources,
        // such as the watchdog and the shutdown callback.
        handler.removeCallbacks(retryRunnable)
        handler.postDelayed(retryRunnable, retryDelayMs)
        // The doubled value is used by the next failure, not this one: the first failure waits
        // 2000 ms and leaves 4000 ms for the second.
        retryDelayMs = (retryDelayMs * 2).coerceAtMost(RETRY_MAX_MS)
    }

    private fun retryCore() {
        if (state != State.BLOCKED || tunInterface == null) return
        // Don't restart the core when there's no underlying network to reach the
        // server — wait for the network callback.
        if (underlying == null && networkCallback != null) {
            Log.i(TAG, "no network, waiting")
            return
        }
        startCore()
    }

    private val callbackHandler = object : CoreCallbackHandler {
        override fun startup(): Long {
            Log.i(TAG, "core startup")
            return 0
        }

        override fun shutdown(): Long {
            Log.i(TAG, "core shutdown")
            handler.post {
                // Runs on the worker after any pending stopCore; a null controller means the stop
                // was deliberate, and a running one means a new core has already replaced the old.
                if (controller != null && controller?.isRunning != true) {
                    onCoreFailed("core shut down unexpectedly")
                }
            }
            return 0
        }

        override fun onEmitStatus(code: Long, status: String?): Long {
            Log.i(TAG, "core status $code: $status")
            return 0
        }
    }

    private val retryRunnable = Runnable { retryCore() }

    // ── Network resilience ───────────────────────────────────────────────────

    private fun registerNetworkCallback() {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Both events are posted to the worker so they are ordered with the tunnel
                // operations that read underlying and state.
                handler.post { onNetworkAvailable(network) }
            }
            override fun onLost(network: Network) {
                handler.post { onNetworkLost(network) }
            }
        }
        try {
            cm.registerDefaultNetworkCallback(callback, handler)
            // Stored only after registration succeeds; retryCore uses its presence to decide
            // whether waiting for a network is possible.
            networkCallback = callback
        } catch (e: Exception) {
            Log.w(TAG, "could not watch network changes", e)
        }
    }

    private fun unregisterNetworkCallback() {
        val callback = networkCallback ?: return
        networkCallback = null
        try {
            getSystemService(ConnectivityManager::class.java)
                ?.unregisterNetworkCallback(callback)
        } catch (e: Exception) {
            Log.w(TAG, "unregisterNetworkCallback failed", e)
        }
        // Cleared so a later start does not compare against a network from this run.
        underlying = null
    }

    private fun onNetworkAvailable(network: Network) {
        if (tunInterface == null) return
        val previous = underlying
        underlying = network
        setUnderlyingNetworks(arrayOf(network))
        // A repeated onAvailable for the same network only refreshes the underlying network and
        // does not restart.
        if (previous == network) return
        // A first network while the core is starting or already up needs no restart.
        if (previous == null && state == State.CONNECTING) return
        // A first network while BLOCKED falls through, so recovery after a loss goes through the
        // debounced restart.
        if (previous == null && state == State.CONNECTED) return
        handler.removeCallbacks(restartRunnable)
        // Removing and reposting makes quick successive switches collapse into one restart, 1000
        // ms after the last.
        handler.postDelayed(restartRunnable, HANDOFF_DEBOUNCE_MS)
    }

    private fun onNetworkLost(network: Network) {
        // Loss of a network other than the tracked one, such as the old network after a handoff,
        // is ignored.
        if (network != underlying) return
        underlying = null
        // Drop the dead route so we never silently fall back to the raw network.
        setUnderlyingNetworks(null)
        if (tunInterface == null) return
        Log.i(TAG, "underlying network lost - traffic blocked until a network returns")
        handler.removeCallbacks(retryRunnable)
        // The pending retry is cancelled; from here, only a returning network (or the watchdog,
        // which checks only CONNECTED) leads back to startCore.
        stopCore()
        setState(State.BLOCKED)
    }

    private val restartRunnable = Runnable { restartCore("network changed") }

    private fun restartCore(reason: String) {
        if (state == State.DISCONNECTED || tunInterface == null) return
        Log.i(TAG, "restarting core: $reason")
        handler.removeCallbacks(retryRunnable)
        stopCore()
        // A network change is treated as a fresh start, so backoff from earlier failures does not
        // delay it.
        retryDelayMs = RETRY_INITIAL_MS
        startCore()
    }

    /** Last-resort safety net; normal recovery is event-driven. */
    private val watchdogRunnable = object : Runnable {
        override fun run() {
            val ctrl = controller
            // Checks only CONNECTED; BLOCKED and CONNECTING are already handled by retries and by
            // startCore.
            if (state == State.CONNECTED && (ctrl == null || !ctrl.isRunning)) {
                onCoreFailed("watchdog: core not running")
            }
            // Rescheduling stops once the state is DISCONNECTED, and stopTunnel also removes any
            // pending run.
            if (state != State.DISCONNECTED) handler.postDelayed(this, WATCHDOG_MS)
        }
    }

    // ── Teardown ─────────────────────────────────────────────────────────────

    private fun stopTunnel(reason: String) {
        Log.i(TAG, "stopping: $reason")
        // Every pending callback is cancelled first, so none can restart the core after teardown;
        // each step tolerates already-null fields, so repeated calls are harmless.
        handler.removeCallbacks(retryRunnable)
        handler.removeCallbacks(restartRunnable)
        handler.removeCallbacks(watchdogRunnable)
        unregisterNetworkCallback()
        stopCore()
        try {
            tunInterface?.close()
        } catch (e: Exception) {
            Log.w(TAG, "closing TUN failed", e)
        }
        tunInterface = null
        profile = null
        activeProfileName = null
        // Assigned directly instead of through setState, so no notification is posted for the
        // DISCONNECTED state.
        state = State.DISCONNECTED
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf()
        Log.i(TAG, "tunnel down")
    }

    private fun setState(s: State) {
        state = s
        // Before startTunnel stores a profile, and after stopTunnel clears it, no notification is
        // updated.
        profile?.let { updateNotification(it, s) }
    }

    // ── TUN + assets ─────────────────────────────────────────────────────────

    private fun establishTun(p: Profile): ParcelFileDescriptor? {
        // Default routes for both IPv4 and IPv6 send all traffic from other apps into the TUN,
        // which makes the blocked state possible when no core reads it.
        val builder = Builder()
            .setSession(p.name)
            .setMtu(p.mtu)
            .addAddress("10.10.14.1", 30)
            .addAddress("fd66:7872:6179::1", 126)
            .addRoute("0.0.0.0", 0)
            .addRoute("::", 0)
            .addDnsServer(XrayConfig.tunDns(p))

        // Exclude our own app so the core's upstream connection goes over the
        // underlying network instead of looping back into the TUN.
        try {
            // The platform throws if the package is not installed; the failure is only logged, and
            // establish still proceeds.
            builder.addDisallowedApplication(packageName)
        } catch (e: Exception) {
            Log.w(TAG, "could not exclude self from VPN", e)
        }

        // Opening the VPN entry from the system reopens the app.
        builder.setConfigureIntent(contentIntent())

        // setMetered exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }
        // establish returns null when VPN permission has not been granted, which startTunnel
        // treats as a failure.
        return builder.establish()
    }

    /** Copies the bundled geoip data to geoip.dat in the app's files dir (if missing
     *  or empty) and returns that dir as the core's datadir. */
    private fun prepareAssets(): String {
        val dir = filesDir
        val geoip = File(dir, "geoip.dat")
        // An empty file is treated as missing, so an earlier zero-length write is retried on the
        // next start.
        if (!geoip.exists() || geoip.length() == 0L) {
            try {
                assets.open(GEOIP_ASSET).use { input ->
                    FileOutputStream(geoip).use { output -> input.copyTo(output) }
                }
                Log.i(TAG, "extracted geoip.dat (${geoip.length()} bytes)")
            } catch (e: Exception) {
                // Failure is only logged; the directory is still returned and the core is started
                // without a fresh copy.
                Log.w(TAG, "could not extract geoip.dat", e)
            }
        }
        return dir.absolutePath
    }

    // ── Foreground service & notification ────────────────────────────────────

    private fun goForeground(p: Profile, s: State) {
        // The special-use type is passed from API 34; older releases get 0.
        val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
        ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(p, s), fgsType)
    }

    private fun createNotificationChannel() {
        // Low importance keeps status updates silent; the channel is created once per onCreate.
        val channel = NotificationChannel(
            CHANNEL_ID, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW,
        ).apply { setShowBadge(false) }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    private fun contentIntent(): PendingIntent {
        val open = Intent(this, MainActivity::class.java)
        // FLAG_UPDATE_CURRENT refreshes the same PendingIntent each time a notification is built
        // rather than creating a new one.
        return PendingIntent.getActivity(
            this, 0, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun buildNotification(p: Profile, s: State): Notification {
        val stop = Intent(this, XrayVpnService::class.java).setAction(ACTION_STOP)
        // Sends ACTION_STOP back to this service, which onStartCommand turns into a posted
        // stopTunnel.
        val stopPending = PendingIntent.getService(
            this, 1, stop, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // DISCONNECTED also maps to the connecting title.
        val title = when (s) {
            State.CONNECTED -> R.string.status_connected
            State.BLOCKED -> R.string.status_blocked
            else -> R.string.status_connecting
        }

        // While blocked, the server endpoint is replaced by the blocked explanation.
        val subtext = if (s == State.BLOCKED) getString(R.string.blocked_detail)
                      else "${p.address}:${p.port}"
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(title))
            .setContentText(subtext)
            .setSmallIcon(R.drawable.ic_vpn_notification)
            .setContentIntent(contentIntent())
            .addAction(0, getString(R.string.disconnect), stopPending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun updateNotification(p: Profile, s: State) {
        // Reusing NOTIFICATION_ID replaces the foreground notification in place instead of adding
        // a second one.
        getSystemService(NotificationManager::class.java)
            ?.notify(NOTIFICATION_ID, buildNotification(p, s))
    }
}
