/*
 * Parses the JSON from XrayConfig.build and checks that each Profile field lands where the core
 * reads it. The checks cover the DNS servers, the TUN inbound, the proxy and direct outbounds in
 * their order, and the two routing rules.
 */
package com.cylanex.xrayclient

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XrayConfigTest {

    @Test
    fun buildsTheProxyOutboundAndRoutingFromTheProfile() {
        val p = Profile(address = "vpn.example", port = 8443, uuid = "u-1", publicKey = "pk", shortId = "sid",
            serverName = "sni.example", fingerprint = "chrome", spiderX = "/s", flow = "xtls-rprx-vision",
            mtu = 1280, dns = "1.0.0.1")
        assertEquals("1.0.0.1", XrayConfig.tunDns(p))
        val cfg = JSONObject(XrayConfig.build(p))

        // The profile's DNS comes first, then Profile.FALLBACK_DNS, here 9.9.9.9.
        assertEquals("[\"1.0.0.1\",\"9.9.9.9\"]", cfg.getJSONObject("dns").getJSONArray("servers").toString())
        val tun = cfg.getJSONArray("inbounds").getJSONObject(0)
        assertEquals("tun", tun.getString("protocol"))
        assertEquals(1280, tun.getJSONObject("settings").getInt("mtu"))

        val outbounds = cfg.getJSONArray("outbounds")
        // The outbounds are checked by position: proxy at 0, direct at 1.
        val proxy = outbounds.getJSONObject(0)
        assertEquals("proxy" to "vless", proxy.getString("tag") to proxy.getString("protocol"))
        val server = proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("vpn.example" to 8443, server.getString("address") to server.getInt("port"))
        val user = server.getJSONArray("users").getJSONObject(0)
        assertEquals(listOf("u-1", "none", "xtls-rprx-vision"), listOf("id", "encryption", "flow").map { user.getString(it) })
        val stream = proxy.getJSONObject("streamSettings")
        assertEquals("tcp" to "reality", stream.getString("network") to stream.getString("security"))
        val reality = stream.getJSONObject("realitySettings")
        assertEquals(listOf("sni.example", "chrome", "pk", "sid", "/s"),
            listOf("serverName", "fingerprint", "publicKey", "shortId", "spiderX").map { reality.getString(it) })
        assertEquals("direct" to "freedom", outbounds.getJSONObject(1).let { it.getString("tag") to it.getString("protocol") })

        val rules = cfg.getJSONObject("routing").getJSONArray("rules")
        assertEquals(2, rules.length())
        // org.json writes '/' as "\/", hence the escaped slash; the remote-LAN rule must come
        // before the private-address rule because the first matching rule wins.
        assertEquals("[\"192.168.1.0\\/24\"] proxy", rules.getJSONObject(0).let { "${it.getJSONArray("ip")} ${it.getString("outboundTag")}" })
        assertEquals("[\"geoip:private\"] direct", rules.getJSONObject(1).let { "${it.getJSONArray("ip")} ${it.getString("outboundTag")}" })
    }
}
