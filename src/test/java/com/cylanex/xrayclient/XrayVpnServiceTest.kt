/*
 * Runs XrayVpnService under Robolectric against real TCP listeners on this machine. The core is
 * libv2ray's CoreController, which holds one TCP connection to the config's proxy server and
 * reports shutdown when that connection fails or closes. Opening, dropping or never starting a
 * listener therefore steers the service between CONNECTED and BLOCKED. Tests start the service
 * through MainActivity and the VPN consent result, or directly with ACTION_START. They then pump
 * its worker HandlerThread and advance simulated time to fire retries, checking the TUN settings,
 * the notification, the unreachable-port log lines, port fallback, backoff and the stop paths.
 */
package com.cylanex.xrayclient

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.os.HandlerThread
import android.os.Looper
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import tun.ShadowTunBuilder

@RunWith(RobolectricTestRunner::class)
class XrayVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Null until the first start; later starts go through this controller so their intents reach
     * the same service instance.
     */
    private var service: ServiceController<XrayVpnService>? = null
    /**
     * Each Listener adds itself here, so tearDown closes them all after the test.
     */
    private val servers = mutableListOf<Closeable>()

    /** A TCP server on this machine that accepts connections and can drop them. */
    private inner class Listener(host: String, port: Int = 0) : Closeable {
        // Port 0 lets the system choose a free port, which is read back through port.
        val socket = ServerSocket(port, 50, InetAddress.getByName(host))
        val accepted = CopyOnWriteArrayList<Socket>()
        val port: Int get() = socket.localPort

        init {
            servers += this
            // The accept thread ends when accept throws, which close() causes by shutting the
            // socket.
            Thread { while (true) accepted += runCatching { socket.accept() }.getOrNull() ?: break }.start()
        }

        /** Closes the core's connection once it is accepted (with the probe's, two in all). */
        fun dropConnections() {
            val deadline = System.currentTimeMillis() + 5_000
            // If fewer than two connections arrive within 5 s, only those accepted so far are
            // closed.
            while (accepted.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(10)
            accepted.forEach { it.close() }
        }

        override fun close() {
            socket.close()
            accepted.forEach { it.close() }
        }
    }

    /**
     * Binds a port and releases it, so a profile using that port points at a server that is not
     * listening.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun profile(address: String, port: Int) =
        Profile(name = "test", address = address, port = port, uuid = "u-1", publicKey = "pk", dns = "1.0.0.1")

    @After
    fun tearDown() {
        // tearDown is also called in the middle of a test, so it must leave service null and may
        // run twice; ACTION_STOP goes only to a service still running, and await pumps the worker
        // until DISCONNECTED before destroy.
        service?.let { if (XrayVpnService.isRunning) deliver(it, Intent(XrayVpnService.ACTION_STOP)) }
        await(XrayVpnService.State.DISCONNECTED)
        service?.destroy()
        service = null
        servers.forEach { it.close() }
    }

    /**
     * Reads the service's private field "worker", so renaming that field breaks these tests.
     */
    private fun worker() = ReflectionHelpers.getField<HandlerThread>(service!!.get(), "worker").looper

    /**
     * Runs the service's worker until the state is reached or 10 s have passed, then lets the
     * worker finish the task that set it (the notification follows the state).
     */
    private fun await(state: XrayVpnService.State) {
        val deadline = System.currentTimeMillis() + 10_000
        while (XrayVpnService.state != state && System.currentTimeMillis() < deadline) {
            service?.let { shadowOf(worker()).idle() }
            Thread.sleep(10)
        }
        service?.let { shadowOf(worker()).idle() }
        assertEquals(state, XrayVpnService.state)
    }

    /**
     * Runs the worker's tasks that fall due within the next ms of simulated time, so delayed
     * retries fire with no real wait.
     */
    private fun advance(ms: Long) = shadowOf(worker()).idleFor(Duration.ofMillis(ms))

    private fun deliver(controller: ServiceController<XrayVpnService>, intent: Intent) =
        controller.withIntent(intent).startCommand(0, 1)

    /** Starts the service the way the platform does, by default for the intent the app sent. */
    private fun startSentService(intent: Intent = shadowOf(app).nextStartedService) {
        // The first start builds, creates and starts the service as the platform would; later ones
        // reuse the controller so onStartCommand reaches the running instance.
        service = service?.also { deliver(it, intent) }
            ?: Robolectric.buildService(XrayVpnService::class.java, intent).create().startCommand(0, 1)
    }

    private fun startDirectly(p: Profile) {
        // ProfileStore.add returns the new list, and selecting the profile's index in it makes it
        // the profile that ACTION_START connects to.
        ProfileStore(app).apply { select(add(p).indexOf(p)) }
        startSentService(Intent(XrayVpnService.ACTION_START))
    }

    private fun notification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)

    private fun networkCallback() =
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()

    private fun unreachableLogs() =
        ShadowLog.getLogsForTag("XrayVpnService").map { it.msg }.filter { it.startsWith("server unreachable on port") }

    @Test
    fun connectsFromTheScreenAndDisconnectsWithTheButton() {
        // The placeholder has no server, so Connect only toasts and starts no service; once a real
        // profile is added, Connect asks for VPN consent, and RESULT_OK makes the activity send
        // the start intent.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .findViewById<Button>(R.id.connectButton).performClick()
        assertEquals(app.getString(R.string.no_server), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)

        val server = Listener("localhost")
        ProfileStore(app).add(profile("localhost", server.port))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val connect = activity.findViewById<Button>(R.id.connectButton)
        connect.performClick()
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        startSentService()
        await(XrayVpnService.State.CONNECTED)

        val tun = ShadowTunBuilder.last!!
        // The TUN gets fixed IPv4 and IPv6 addresses, default routes for both families and the
        // profile's DNS. Its MTU is 1400 because profile() sets none, and this app's own package
        // is disallowed.
        assertEquals(listOf("10.10.14.1/30", "fd66:7872:6179::1/126"), tun.addresses)
        assertEquals(listOf("0.0.0.0/0", "::/0"), tun.routes)
        assertEquals(listOf("1.0.0.1"), tun.dnsServers)
        assertEquals(1400, tun.mtu)
        assertEquals(listOf(app.packageName), tun.disallowedApplications)
        assertEquals("Connected", notification()!!.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("localhost:${server.port}", notification()!!.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(server.accepted.isNotEmpty())

        // Idling the main looper for 1.2 s of simulated time lets the screen catch up; while
        // connected the spinner is disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_200))
        assertEquals("Disconnect", connect.text.toString())
        assertEquals("Connected", activity.findViewById<TextView>(R.id.statusText).text.toString())
        val spinner = activity.findViewById<Spinner>(R.id.profileSpinner)
        assertEquals("test" to false, spinner.selectedItem to spinner.isEnabled)

        connect.performClick()
        startSentService()
        await(XrayVpnService.State.DISCONNECTED)
        assertNull(notification())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals("Connect", connect.text.toString())
        assertTrue(spinner.isEnabled)
    }

    @Test
    fun ownServerFallsBackTo8443AndTheNotificationDisconnects() {
        // Only 8443 listens, so 443 fails once and the service falls back; the notification still
        // shows the profile's port 443. Its single action sends the stop intent, and
        // activeProfileName is cleared on stop.
        val fallback = Listener("vpn-server.example", 8443)
        startDirectly(profile("vpn-server.example", 443))
        await(XrayVpnService.State.CONNECTED)
        assertTrue(fallback.accepted.isNotEmpty())
        assertEquals(listOf("server unreachable on port 443"), unreachableLogs())
        assertEquals("vpn-server.example:443", notification()!!.extras.getString(Notification.EXTRA_TEXT))

        notification()!!.actions.single().actionIntent.send()
        startSentService()
        await(XrayVpnService.State.DISCONNECTED)
        assertNull(notification())
        assertNull(XrayVpnService.activeProfileName)
    }

    @Test
    fun staysBlockedWhileDownAndRecovers() {
        val port = freePort()
        startDirectly(profile("localhost", port))
        // Nothing listens on the port, so the first try fails and the service stays in BLOCKED
        // with the blocked detail text instead of stopping.
        await(XrayVpnService.State.BLOCKED)
        assertEquals(app.getString(R.string.blocked_detail), notification()!!.extras.getString(Notification.EXTRA_TEXT))
        val network = ShadowNetwork.newInstance(100)
        networkCallback().onAvailable(network)

        // Server back: the next try connects.
        val server = Listener("localhost", port)
        advance(2_000)
        await(XrayVpnService.State.CONNECTED)
        assertEquals("Connected", notification()!!.extras.getString(Notification.EXTRA_TITLE))

        // The server drops the core's connection: blocked, then the retry reconnects.
        server.dropConnections()
        await(XrayVpnService.State.BLOCKED)
        advance(2_000)
        await(XrayVpnService.State.CONNECTED)

        // Network lost: blocked until a network returns.
        networkCallback().onLost(network)
        await(XrayVpnService.State.BLOCKED)
        // Losing the network clears the underlying networks; a full minute then passes without a
        // reconnect until another network appears, which restarts within 1 s.
        assertNull(ShadowTunBuilder.Service.underlyingNetworks)
        advance(60_000)
        assertEquals(XrayVpnService.State.BLOCKED, XrayVpnService.state)
        networkCallback().onAvailable(ShadowNetwork.newInstance(101))
        advance(1_000)
        await(XrayVpnService.State.CONNECTED)
    }

    @Test
    fun onlyTheOwnServerGetsTheFallbackPortAndNoPortTwice() {
        // A listener on localhost:8443 gets no connection, since the fallback port is tried only
        // for vpn-server.example; a profile already on 8443 is tried once, with no second try on
        // the same port.
        Listener("localhost", 8443).use { other ->
            startDirectly(profile("localhost", freePort()))
            await(XrayVpnService.State.BLOCKED)
            assertTrue(other.accepted.isEmpty())
            assertEquals(1, unreachableLogs().size)
        }
        // Stops the first service mid-test; clearing the log restarts the count of unreachable
        // lines.
        tearDown()
        ShadowLog.clear()
        startDirectly(profile("vpn-server.example", 8443))
        await(XrayVpnService.State.BLOCKED)
        assertEquals(listOf("server unreachable on port 8443"), unreachableLogs())
    }

    @Test
    fun retryBackoffDoublesToTheCapAndResetsOnConnect() {
        val port = freePort()
        startDirectly(profile("localhost", port))
        await(XrayVpnService.State.BLOCKED)
        networkCallback().onAvailable(ShadowNetwork.newInstance(100))
        advance(1_000) // the network restart fails too and resets the backoff to 2 s
        // Advancing by exactly each wait brings one new failed try, so the retry interval doubles
        // from 2 s up to 32 s.
        for (wait in listOf(2_000L, 4_000, 8_000, 16_000, 32_000)) {
            val tries = unreachableLogs().size
            advance(wait)
            await(XrayVpnService.State.BLOCKED)
            assertEquals(tries + 1, unreachableLogs().size)
        }
        // 2 s doubled five times is capped at 60 s.
        val server = Listener("localhost", port)
        // The next interval would be 64 s but is capped at 60: 59 s brings no connect, and the
        // 60th second does.
        advance(59_000)
        assertEquals(XrayVpnService.State.BLOCKED, XrayVpnService.state)
        advance(1_000)
        await(XrayVpnService.State.CONNECTED)

        // Connected resets the backoff: after a core death the first retry comes in 2 s.
        server.dropConnections()
        await(XrayVpnService.State.BLOCKED)
        advance(2_000)
        await(XrayVpnService.State.CONNECTED)
    }

    @Test
    fun secondStartIsIgnoredWhileRunningAndRevokeStops() {
        val server = Listener("localhost")
        startDirectly(profile("localhost", server.port))
        await(XrayVpnService.State.CONNECTED)
        val tun = ShadowTunBuilder.last
        // A second ACTION_START while connected is logged and ignored: the state stays CONNECTED
        // and no new TUN is built, as the identity check on ShadowTunBuilder.last shows.
        startSentService(Intent(XrayVpnService.ACTION_START))
        shadowOf(worker()).idle()
        assertEquals(XrayVpnService.State.CONNECTED, XrayVpnService.state)
        assertTrue(tun === ShadowTunBuilder.last)
        assertTrue(ShadowLog.getLogsForTag("XrayVpnService").any { it.msg == "already running, ignoring start" })

        // onRevoke, which the platform calls when the VPN is taken away, stops the service and
        // removes the notification.
        service!!.get().onRevoke()
        await(XrayVpnService.State.DISCONNECTED)
        assertNull(notification())
    }
}
