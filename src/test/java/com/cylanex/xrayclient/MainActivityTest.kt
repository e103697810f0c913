/*
 * Drives MainActivity under Robolectric through its profile spinner and its add, delete and
 * kill-switch buttons, then checks the screen, the toasts and what ProfileStore holds. Profiles
 * are written to the store before the activity is built, so its first load lists them. Dialogs are
 * confirmed with the positive button and the main looper is then idled, so work posted by the
 * click has run before any assertion. Stored state is read through a new ProfileStore on the same
 * application, so the checks see what was persisted.
 */
package com.cylanex.xrayclient

import android.Manifest
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The two links differ in uuid, host, port and name, so each adds its own entry; both carry
     * security=reality, a public key and an SNI, which VlessUri.parse requires.
     */
    private val one = "vless://uuid-one@one.example:443?type=tcp&security=reality&pbk=KEY1&sni=sni.example#One"
    private val two = "vless://uuid-two@two.example:8443?type=tcp&security=reality&pbk=KEY2&sni=sni.example#Two"
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before setup() so the activity's first load sees the added profiles; with no links the
     * store still lists its single placeholder.
     */
    private fun open(vararg links: String): MainActivity {
        links.forEach { ProfileStore(app).add(VlessUri.parse(it)) }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.entries(): List<String> {
        val spinner = findViewById<Spinner>(R.id.profileSpinner)
        return (0 until spinner.count).map { spinner.getItemAtPosition(it).toString() }
    }

    /**
     * Only the most recently shown dialog is returned, so call this straight after the click that
     * opens it.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun confirm(dialog: AlertDialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A long click on Add opens the paste-a-link dialog, whose EditText is the first child of the
     * AlertDialog's custom frame; a plain click opens the code dialog used in ProvisioningTest.
     */
    private fun MainActivity.pasteLink(link: String) {
        findViewById<Button>(R.id.addButton).performLongClick()
        val dialog = dialog()
        (dialog.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(link)
        confirm(dialog)
    }

    /**
     * An empty store shows the placeholder in the spinner but the no-server text on the server
     * line, and the POST_NOTIFICATIONS request is made during setup.
     */
    @Test
    fun opensWithPlaceholderProfileAndAsksForNotifications() {
        val activity = open()
        assertEquals("Xray Client", activity.text(R.id.titleText))
        assertEquals("Disconnected", activity.text(R.id.statusText))
        assertEquals(listOf("home-vpn"), activity.entries())
        assertEquals(activity.getString(R.string.no_server), activity.text(R.id.serverText))
        assertEquals(listOf("Connect", "Add server", "Delete", "Kill switch"),
            listOf(R.id.connectButton, R.id.addButton, R.id.deleteButton, R.id.killSwitchButton).map { activity.text(it) })
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun addsProfilesFromLinks() {
        val activity = open()
        activity.pasteLink(one)
        assertEquals("Added One", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("One"), activity.entries())
        assertEquals("Server: one.example:443", activity.text(R.id.serverText))

        activity.pasteLink(two)
        assertEquals(listOf("One", "Two"), activity.entries())
        assertEquals("Server: two.example:8443", activity.text(R.id.serverText))

        // The same server and uuid under a new name replaces the first entry in place and selects it.
        activity.pasteLink(one.replace("#One", "#Renamed"))
        assertEquals(listOf("Renamed", "Two"), activity.entries())
        assertEquals(0, ProfileStore(app).selectedIndex())

        activity.pasteLink("https://one.example")
        assertEquals("Not a vless:// link", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Renamed", "Two"), activity.entries())
    }

    @Test
    fun pickStoresSelectionAndShowsItsServer() {
        val activity = open(one, two)
        // The selection callback runs only once the main looper is idled; it stores index 1 and
        // moves the server line to Two.
        activity.findViewById<Spinner>(R.id.profileSpinner).setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ProfileStore(app).selectedIndex())
        assertEquals("Server: two.example:8443", activity.text(R.id.serverText))
    }

    @Test
    fun deletesAfterConfirmButNeverTheLastProfile() {
        // The index is stored before open() adds the profiles, and adding them through
        // ProfileStore keeps it, so Two is the selected profile that the dialog names.
        ProfileStore(app).select(1)
        val activity = open(one, two)
        activity.findViewById<Button>(R.id.deleteButton).performClick()
        val dialog = dialog()
        assertEquals("Delete Two?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        confirm(dialog)
        assertEquals(listOf("One"), activity.entries())
        assertEquals("Server: one.example:443", activity.text(R.id.serverText))

        // With one profile left, Delete shows the cannot-delete toast and the stored list keeps
        // that profile.
        activity.findViewById<Button>(R.id.deleteButton).performClick()
        assertEquals(activity.getString(R.string.cannot_delete_last), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("One"), ProfileStore(app).load().map { it.name })
    }

    @Test
    fun killSwitchOpensVpnSettingsAndShowsHint() {
        val activity = open()
        activity.findViewById<Button>(R.id.killSwitchButton).performClick()
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertEquals(activity.getString(R.string.kill_switch_hint), ShadowToast.getTextOfLatestToast())

        // Where no settings screen can open, the hint still shows.
        ShadowToast.reset()
        shadowOf(app).clearNextStartedActivities()
        // With checkActivities(true), starting an intent that nothing resolves fails and is not
        // recorded, so no activity starts, yet the hint toast still appears.
        shadowOf(app).checkActivities(true)
        activity.findViewById<Button>(R.id.killSwitchButton).performClick()
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(activity.getString(R.string.kill_switch_hint), ShadowToast.getTextOfLatestToast())
    }
}
