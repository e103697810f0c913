/*
 * Drives the VPN client screen. It lists profiles from ProfileStore in a spinner and adds new ones
 * in two ways: by redeeming a code through Provisioning on a background thread, or by parsing a
 * pasted link with VlessUri. It starts and stops XrayVpnService with action intents. The store
 * holds the selected index: every spinner pick writes it, and refreshProfiles reads it back after
 * each add or delete. Connection state comes from XrayVpnService's static accessors, and refreshUi
 * may schedule itself again while a tunnel is up but not yet connected.
 */
package com.cylanex.xrayclient

import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * The whole UI: a profile spinner, connect/disconnect, and add-profile options
 * (enter a code from your provider or paste a vless:// link).
 */
class MainActivity : AppCompatActivity() {

    private lateinit var connectButton: Button
    private lateinit var addButton: Button
    private lateinit var deleteButton: Button
    private lateinit var killSwitchButton: Button
    private lateinit var statusText: TextView
    private lateinit var serverText: TextView
    private lateinit var profileSpinner: Spinner
    private lateinit var store: ProfileStore
    /**
     * Snapshot from the last refreshProfiles; spinner positions index into it, and deleteSelected
     * and refreshUi look names up here.
     */
    private var profiles: List<Profile> = emptyList()

    /** Re-reads the VPN state; posted with a delay after connect/disconnect. */
    private val refreshRunnable = Runnable { refreshUi() }

    /** Launches the system "allow this VPN?" dialog. */
    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) startTunnel()
        else statusText.setText(R.string.status_permission_denied)
    }

    /**
     * Asked for at most once per onCreate, only on API 33 and later when not yet granted; the
     * outcome changes nothing in this screen.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* notification is optional; continue either way */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        // Edge-to-edge drawing puts content behind the system bars, so the root view is padded by
        // their insets. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }

        connectButton = findViewById(R.id.connectButton)
        addButton = findViewById(R.id.addButton)
        deleteButton = findViewById(R.id.deleteButton)
        killSwitchButton = findViewById(R.id.killSwitchButton)
        statusText = findViewById(R.id.statusText)
        serverText = findViewById(R.id.serverText)
        profileSpinner = findViewById(R.id.profileSpinner)
        store = ProfileStore(this)

        // Fills the spinner and restores the stored selection before the selection listener is
        // attached.
        refreshProfiles()
        profileSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: android.view.View?, pos: Int, l: Long) {
                // Also runs for programmatic setSelection calls that change the position, so
                // refreshUi moving the spinner to the active profile stores that index too.
                store.select(pos)
                showSelectedServer()
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        connectButton.setOnClickListener {
            // Toggles on the service's own running flag, not on the button label.
            if (XrayVpnService.isRunning) stopTunnel() else requestPermissionThenStart()
        }
        addButton.setOnClickListener { promptForCode() }
        addButton.setOnLongClickListener { promptForLink(); true }
        deleteButton.setOnClickListener { deleteSelected() }
        killSwitchButton.setOnClickListener { openKillSwitchSettings() }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Service state can change while the screen is away, for example in system settings or the
     * consent dialog, so it is re-read on every resume.
     */
    override fun onResume() {
        super.onResume()
        refreshUi()
    }

    // ---------- Profiles ----------

    private fun refreshProfiles() {
        profiles = store.load()
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item,
            profiles.map { it.name })
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        profileSpinner.adapter = adapter
        // coerceIn clamps a stale stored index: with a stored 5 and three profiles, position 2 is
        // selected.
        profileSpinner.setSelection(store.selectedIndex().coerceIn(0, profiles.size - 1))
        showSelectedServer()
    }

    private fun showSelectedServer() {
        val p = store.selected()
        // Shows address and port only for a profile that isUsable; otherwise it shows the
        // no-server text.
        serverText.text = if (p.isUsable) getString(R.string.server_line, p.address, p.port)
        else getString(R.string.no_server)
    }

    // ---------- Add profile: code / link ----------

    private fun promptForCode() {
        val input = EditText(this).apply {
            hint = getString(R.string.code_hint)
            setSingleLine(true)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            // Keeps the code as upper-case letters and digits, at most 8, shown as XXXX-XXXX.
            addTextChangedListener(object : TextWatcher {
                private var editing = false
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) {
                    // s.replace below fires afterTextChanged again; the editing flag makes that
                    // nested call return at once.
                    if (editing) return
                    editing = true
                    // Example: typing "ab-12cd9x7" keeps letters and digits, "AB12CD9X7", and then
                    // the first 8, "AB12CD9X". That gives "AB12-CD9X". Three characters such as
                    // "AB1" get no dash.
                    val raw = s.toString().uppercase()
                        .filter { it.isLetterOrDigit() }.take(8)
                    val formatted = if (raw.length > 4) "${raw.substring(0, 4)}-${raw.substring(4)}" else raw
                    // Replaces the text only when it differs, so an already formatted code is left
                    // untouched.
                    if (s.toString() != formatted) {
                        s.replace(0, s.length, formatted)
                    }
                    editing = false
                }
            })
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.enter_code)
            .setMessage(R.string.code_explain)
            .setView(input)
            .setPositiveButton(R.string.redeem) { _, _ -> redeem(input.text.toString()) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Runs Provisioning.redeem off the main thread and keeps the add button disabled until the
     * result is back, so this button cannot start a second redemption meanwhile.
     */
    private fun redeem(code: String) {
        statusText.setText(R.string.redeeming)
        addButton.isEnabled = false
        Thread {
            // runCatching turns any exception from the network call into a failed Result instead
            // of killing the thread.
            val result = runCatching { Provisioning.redeem(code) }
            // Views may only be touched on the UI thread, so success and failure are handled in
            // this posted block.
            runOnUiThread {
                addButton.isEnabled = true
                result.onSuccess { addProfile(it) }
                result.onFailure { toast(it.message ?: getString(R.string.bad_link)) }
                // Replaces the "redeeming" status with the real tunnel state.
                refreshUi()
            }
        }.start()
    }

    private fun promptForLink() {
        val input = EditText(this).apply {
            hint = "vless://..."
            setSingleLine(false)
            maxLines = 4
        }
        // A ParseError shows its own message if it has one; any other exception from parsing or
        // adding gets the generic bad-link text.
        AlertDialog.Builder(this)
            .setTitle(R.string.add_from_link)
            .setView(input)
            .setPositiveButton(R.string.add) { _, _ ->
                try { addProfile(VlessUri.parse(input.text.toString())) }
                catch (e: VlessUri.ParseError) { toast(e.message ?: getString(R.string.bad_link)) }
                catch (e: Exception) { toast(getString(R.string.bad_link)) }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun addProfile(profile: Profile) {
        store.add(profile)
        // Select the new profile unless a tunnel is running.
        if (!XrayVpnService.isRunning) {
            // The store is reloaded and searched by address and uuid to find the new profile's
            // index; if several match, the first one is selected.
            val idx = store.load().indexOfFirst { it.address == profile.address && it.uuid == profile.uuid }
            if (idx >= 0) store.select(idx)
        }
        refreshProfiles()
        toast(getString(R.string.added, profile.name))
    }

    private fun deleteSelected() {
        // At least one profile always remains, and nothing is deleted while a tunnel runs.
        if (profiles.size <= 1) { toast(getString(R.string.cannot_delete_last)); return }
        if (XrayVpnService.isRunning) { toast(getString(R.string.disconnect_first)); return }
        // The index is taken when the dialog opens and removed as is on confirm.
        val idx = profileSpinner.selectedItemPosition
        val name = profiles.getOrNull(idx)?.name ?: return
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.confirm_delete, name))
            .setPositiveButton(R.string.delete) { _, _ -> store.remove(idx); refreshProfiles() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // ---------- Connect ----------

    private fun requestPermissionThenStart() {
        if (!store.selected().isUsable) { toast(getString(R.string.no_server)); return }
        // prepare returns null once the user has already allowed this app's VPN. Otherwise it
        // returns the consent intent, whose result reaches vpnPermission.
        val intent: Intent? = VpnService.prepare(this)
        if (intent != null) vpnPermission.launch(intent) else startTunnel()
    }

    private fun startTunnel() {
        statusText.setText(R.string.status_connecting)
        // Started as a foreground service so the tunnel can keep running when this screen is gone.
        ContextCompat.startForegroundService(
            this, Intent(this, XrayVpnService::class.java).setAction(XrayVpnService.ACTION_START)
        )
        // The delay gives the service time to change state before refreshUi reads it: 1.2 s after
        // start, 0.6 s after stop.
        scheduleRefresh(1_200)
    }

    private fun stopTunnel() {
        startService(Intent(this, XrayVpnService::class.java).setAction(XrayVpnService.ACTION_STOP))
        scheduleRefresh(600)
    }

    /**
     * Opens the system VPN settings and shows the kill-switch hint, also when
     * those settings cannot be opened.
     */
    private fun openKillSwitchSettings() {
        try {
            // ActivityNotFoundException is thrown when no settings screen handles this intent; the
            // hint is shown in both branches.
            startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
            toast(getString(R.string.kill_switch_hint))
        } catch (e: android.content.ActivityNotFoundException) {
            toast(getString(R.string.kill_switch_hint))
        }
    }

    private fun refreshUi() {
        val state = XrayVpnService.state
        // CONNECTING and BLOCKED count as running, so the button offers disconnect and the picker
        // stays locked in those states too.
        val running = state != XrayVpnService.State.DISCONNECTED
        connectButton.setText(if (running) R.string.disconnect else R.string.connect)
        statusText.setText(
            when (state) {
                XrayVpnService.State.CONNECTED -> R.string.status_connected
                XrayVpnService.State.CONNECTING -> R.string.status_connecting
                XrayVpnService.State.BLOCKED -> R.string.status_blocked
                XrayVpnService.State.DISCONNECTED -> R.string.status_disconnected
            }
        )
        // While a tunnel is up, lock the picker and show the profile that is
        // actually connected (not whatever is selected for next time).
        profileSpinner.isEnabled = !running
        deleteButton.isEnabled = !running
        if (!running) return
        // Returns without polling when the service reports no active profile name.
        val active = XrayVpnService.activeProfileName ?: return
        val idx = profiles.indexOfFirst { it.name == active }
        if (idx >= 0 && profileSpinner.selectedItemPosition != idx) {
            profileSpinner.setSelection(idx)
        }
        // Polls every 1.5 s while connecting or blocked. Polling stops once the state is CONNECTED
        // or DISCONNECTED, the latter returning early at the running check.
        if (state != XrayVpnService.State.CONNECTED) scheduleRefresh(1_500)
    }

    private fun scheduleRefresh(delayMs: Long) {
        // Removing first leaves at most one pending refresh, so a newer delay replaces an older
        // one; posting through a view runs it on the main thread.
        connectButton.removeCallbacks(refreshRunnable)
        connectButton.postDelayed(refreshRunnable, delayMs)
    }

    /**
     * Every message uses the long duration, since some carry server error text.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}
