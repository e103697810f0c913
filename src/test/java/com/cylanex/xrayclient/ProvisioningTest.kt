/*
 * Tests redeeming a provisioning code against a local RedeemServer that is started before and
 * stopped after each test. It serves codes read from a file plus two added here: GOOD-0001 with a
 * Reality link and PLAIN-001 with a plain one. Most tests call Provisioning.redeem directly and
 * compare the message of the RedeemError it throws. One test goes through the Add dialog instead,
 * where the result arrives off the main thread and the test polls for the toast.
 */
package com.cylanex.xrayclient

import android.os.Looper
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.nio.file.Path
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import redeem.RedeemServer

@RunWith(RobolectricTestRunner::class)
class ProvisioningTest {
    private val good = "vless://u-1@vpn-server.example:443?type=tcp&security=reality&pbk=K&sni=S#Good"
    private lateinit var server: RedeemServer

    @Before
    fun startServer() {
        server = RedeemServer(RedeemServer.readCodes(Path.of("stubs/redeem-codes.txt")) + mapOf(
            "GOOD-0001" to good,
            "PLAIN-001" to "vless://u-2@vpn-server.example:443?type=tcp&security=none#Plain",
        ))
        server.start()
    }

    @After
    fun stopServer() = server.stop()

    private fun message(code: String) =
        assertThrows(Provisioning.RedeemError::class.java) { Provisioning.redeem(code) }.message

    @Test
    fun codeFromTheDialogBecomesTheSelectedProfile() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val addButton = activity.findViewById<Button>(R.id.addButton)
        addButton.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val input = dialog.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText
        // The input is plain text and reformats as typed: "ab-12cd9x7" loses the dash, is
        // upper-cased, is cut to eight characters and is split in fours, giving "AB12-CD9X".
        assertEquals(InputType.TYPE_CLASS_TEXT, input.inputType and InputType.TYPE_MASK_CLASS)
        input.setText("ab-12cd9x7")
        assertEquals("AB12-CD9X", input.text.toString())
        // This code is not one of the two added here, so it must come from the codes file; it
        // yields the profile named Home.
        input.setText("home2024")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // Polls for up to 20 s, sleeping and idling the main looper, until the redeem result shows
        // as a toast.
        val deadline = System.currentTimeMillis() + 20_000
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("Added Home", ShadowToast.getTextOfLatestToast())
        assertTrue(addButton.isEnabled)
        assertEquals("Home", activity.findViewById<Spinner>(R.id.profileSpinner).selectedItem)
        assertEquals("Server: vpn-server.example:443", activity.findViewById<TextView>(R.id.serverText).text.toString())
    }

    @Test
    fun codeIsCleanedAndUsedOnce() {
        // Spaces around the code are trimmed and its case is raised before lookup; the used code
        // is then refused, and a blank one fails with its own message.
        assertEquals(VlessUri.parse(good), Provisioning.redeem("  good-0001 "))
        assertEquals("This code is unknown or already used", message("GOOD-0001"))
        assertEquals("Enter a code", message("   "))
    }

    @Test
    fun serverRefusalsBecomeMessages() {
        assertEquals("Server sent a profile this app can't use: Only Reality is supported (got: none)",
            message("PLAIN-001"))
        // After PLAIN-001 and five unknown codes the server refuses further attempts, even a valid
        // code; once the server is stopped, the failure reads as unreachable.
        repeat(5) { message("NONE-0000") }
        assertEquals("Too many attempts. Wait a few minutes.", message("GOOD-0001"))
        server.stop()
        assertEquals("Could not reach the server. Check your connection.", message("GOOD-0001"))
    }
}
