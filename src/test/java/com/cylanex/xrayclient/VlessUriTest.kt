package com.cylanex.xrayclient

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VlessUriTest {

    @Test
    fun serialisedLinkParsesBackToTheSameProfile() {
        // The name, key and spiderX hold '#', ' ', '+', '/', '=' and '?', so serialise must escape
        // them for parse to return an equal Profile; an empty flow must survive too.
        val p = Profile(name = "My VPN #1", address = "vpn.example", port = 8443, uuid = "uuid-1",
            publicKey = "pk+/=", shortId = "ab12", serverName = "sni.example", fingerprint = "firefox",
            spiderX = "/x?y", flow = "xtls-rprx-vision")
        assertEquals(p, VlessUri.parse(VlessUri.serialise(p)))
        assertEquals(p.copy(flow = ""), VlessUri.parse(VlessUri.serialise(p.copy(flow = ""))))
    }

    @Test
    fun missingOptionalPartsGetDefaults() {
        // Outer spaces are trimmed, security is matched regardless of case, a missing port gives
        // 443, a missing fragment makes the host the name, and empty sid and fp take the Profile
        // defaults.
        val p = VlessUri.parse("  vless://id@host.example?security=REALITY&pbk=K&sni=S&sid=&fp=  ")
        assertEquals(Profile(name = "host.example", address = "host.example", port = 443, uuid = "id",
            publicKey = "K", serverName = "S"), p)
        assertEquals("Home LAN", VlessUri.parse("vless://id@h:1?security=reality&pbk=K&sni=S#Home%20LAN").name)
        // A fragment that decodes to a single space also falls back to the host.
        assertEquals("h", VlessUri.parse("vless://id@h:1?security=reality&pbk=K&sni=S#%20").name)
    }

    @Test
    fun badLinksGiveTheirError() {
        val base = "vless://id@h:443?security=reality&pbk=K&sni=S"
        // Each case breaks one requirement of base; the link is the assertion message, so a
        // failure names it.
        mapOf(
            "https://h" to "Not a vless:// link",
            "vless://h:443?security=reality&pbk=K&sni=S" to "Missing UUID",
            base.replace("security=reality", "security=tls") to "Only Reality is supported (got: tls)",
            base.replace("security=reality", "x=y") to "Only Reality is supported (got: none)",
            "$base&type=ws" to "Only TCP transport is supported (got: ws)",
            base.replace("pbk=K", "pbk=") to "Missing public key (pbk)",
            base.replace("&sni=S", "") to "Missing SNI",
        ).forEach { (link, message) ->
            assertEquals(link, message, assertThrows(VlessUri.ParseError::class.java) { VlessUri.parse(link) }.message)
        }
    }
}
