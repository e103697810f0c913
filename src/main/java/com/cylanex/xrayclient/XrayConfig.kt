package com.cylanex.xrayclient

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the Xray core's JSON config for a profile: one TUN inbound, the VLESS Reality "proxy"
 * outbound and a "direct" one. The first outbound is the core's default, so traffic that no rule
 * matches goes through the proxy.
 */
object XrayConfig {

    /** The DNS server that the TUN announces to the device. */
    fun tunDns(p: Profile): String = p.dns

    fun build(p: Profile): String {
        val user = JSONObject()
            .put("id", p.uuid)
            .put("encryption", "none")
            .put("flow", p.flow)
        val server = JSONObject()
            .put("address", p.address)
            .put("port", p.port)
            .put("users", JSONArray().put(user))
        val reality = JSONObject()
            .put("serverName", p.serverName)
            .put("fingerprint", p.fingerprint)
            .put("publicKey", p.publicKey)
            .put("shortId", p.shortId)
            .put("spiderX", p.spiderX)
        val proxy = JSONObject()
            .put("tag", "proxy")
            .put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(server)))
            .put("streamSettings", JSONObject()
                .put("network", "tcp")
                .put("security", "reality")
                .put("realitySettings", reality))
        val direct = JSONObject().put("tag", "direct").put("protocol", "freedom")
        val tun = JSONObject()
            .put("tag", "tun")
            .put("protocol", "tun")
            .put("settings", JSONObject().put("mtu", p.mtu))
            .put("sniffing", JSONObject()
                .put("enabled", true)
                .put("destOverride", JSONArray().put("http").put("tls")))
        // The remote LAN goes through the proxy before private addresses go direct.
        val rules = JSONArray()
            .put(ipRule(p.remoteLan, "proxy"))
            .put(ipRule("geoip:private", "direct"))
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("dns", JSONObject().put("servers", JSONArray().put(tunDns(p)).put(Profile.FALLBACK_DNS)))
            .put("inbounds", JSONArray().put(tun))
            .put("outbounds", JSONArray().put(proxy).put(direct))
            .put("routing", JSONObject().put("rules", rules))
            .toString()
    }

    private fun ipRule(ip: String, outboundTag: String) = JSONObject()
        .put("type", "field")
        .put("ip", JSONArray().put(ip))
        .put("outboundTag", outboundTag)
}
