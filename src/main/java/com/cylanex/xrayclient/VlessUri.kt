package com.cylanex.xrayclient

import android.net.Uri

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Parse (and re-serialise) VLESS Reality share links:
 * vless://<uuid>@<addr>:<port>?type=tcp&security=reality&pbk=...&sid=...&sni=...&fp=...&flow=xtls-rprx-vision#name
 */
object VlessUri {

    class ParseError(message: String) : Exception(message)

    fun parse(raw: String): Profile {
        val trimmed = raw.trim()
        if (!trimmed.startsWith("vless://", ignoreCase = true))
            throw ParseError("Not a vless:// link")

        val u = try {
            Uri.parse(trimmed)
        } catch (e: Exception) {
            throw ParseError("Malformed link")
        }

        val uuid = u.userInfo?.takeIf { it.isNotBlank() } ?: throw ParseError("Missing UUID")
        val host = u.host?.takeIf { it.isNotBlank() } ?: throw ParseError("Missing server address")
        val port = u.port.takeIf { it > 0 } ?: BuildConfig.DEFAULT_PORT

        /**
         * Blank values count as absent, and a lookup that throws also yields null, so callers see
         * only a usable value or null.
         */
        fun q(name: String): String? = try {
            u.getQueryParameter(name)?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            null
        }

        /**
         * Lowercasing makes the check case-insensitive, so REALITY passes; a missing value is
         * reported as none.
         */
        val security = q("security")?.lowercase()
        if (security != "reality")
            throw ParseError("Only Reality is supported (got: ${security ?: "none"})")

        /**
         * An absent type defaults to tcp; any other value is rejected.
         */
        val type = q("type")?.lowercase() ?: "tcp"
        if (type != "tcp")
            throw ParseError("Only TCP transport is supported (got: $type)")

        val publicKey = q("pbk") ?: throw ParseError("Missing public key (pbk)")
        val serverName = q("sni") ?: throw ParseError("Missing SNI")

        // Fragment is the user's label; URL-decode %XX so the profile name is
        // human-readable. If decoding fails the raw fragment is used; a blank
        // name falls back to the host.
        val rawFragment = u.encodedFragment
        val fragmentDecoded = rawFragment?.let {
            runCatching { URLDecoder.decode(it, "UTF-8") }.getOrElse { rawFragment }
        }
        val displayName = fragmentDecoded?.takeIf { it.isNotBlank() } ?: host

        return Profile(
            name = displayName,
            address = host,
            port = port,
            uuid = uuid,
            publicKey = publicKey,
            shortId = q("sid") ?: "",
            serverName = serverName,
            fingerprint = q("fp") ?: "chrome",
            spiderX = q("spx") ?: "/",
            flow = q("flow") ?: "",
        )
    }

    // URL-encodes a single query or fragment value.
    private fun serialiseEnc(s: String): String =
        URLEncoder.encode(s, "UTF-8")

    /** Re-serialises a profile to a shareable/importable link. */
    fun serialise(p: Profile): String {
        val params = buildList {
            add("type=tcp")
            add("security=reality")
            add("pbk=${serialiseEnc(p.publicKey)}")
            add("fp=${serialiseEnc(p.fingerprint)}")
            add("sni=${serialiseEnc(p.serverName)}")
            add("sid=${serialiseEnc(p.shortId)}")
            add("spx=${serialiseEnc(p.spiderX)}")
            // flow is left out when blank, whereas sid and spx are always written, even when
            // empty.
            if (p.flow.isNotBlank()) add("flow=${serialiseEnc(p.flow)}")
        }.joinToString("&")
        return "vless://${p.uuid}@${p.address}:${p.port}?$params#${serialiseEnc(p.name)}"
    }
}
