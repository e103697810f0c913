/*
 * Holds one server connection profile as an immutable value whose defaults fill any field a caller
 * or stored record omits. isUsable decides which profiles count as complete.
 */
package com.cylanex.xrayclient

data class Profile(
    val name: String = "home-vpn",
    val address: String = "vpn.example",
    val port: Int = BuildConfig.DEFAULT_PORT,
    val uuid: String = "",
    val publicKey: String = "",
    val shortId: String = "",
    val serverName: String = "telegram.org",
    val fingerprint: String = "chrome",
    val spiderX: String = "/",
    val flow: String = "",
    val mtu: Int = 1400,
    val dns: String = DEFAULT_DNS,
    // CIDR range for the remote LAN.
    val remoteLan: String = "192.168.1.0/24",
) {
    /**
     * This is true only when address, uuid and publicKey are all non-blank, so a
     * default-constructed Profile is never usable because its uuid and publicKey are empty.
     */
    val isUsable: Boolean
        get() = address.isNotBlank()
            && uuid.isNotBlank()
            && publicKey.isNotBlank()

    companion object {
        // Default DNS resolver.
        const val DEFAULT_DNS = "1.1.1.1"

        // Backup DNS resolver.
        const val FALLBACK_DNS = "9.9.9.9"
    }
}
