/*
 * Keeps all profiles as one JSON array string under a single preferences key, with the selected
 * index stored separately. Each mutation reloads the whole list, changes it in memory and writes
 * it back. load never returns an empty list, so selected can always fall back to the first entry.
 */
package com.cylanex.xrayclient

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the list of VPN profiles as a single JSON array in SharedPreferences.
 */
class ProfileStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("profiles", Context.MODE_PRIVATE)

    fun load(): MutableList<Profile> {
        // If nothing has been saved yet, a single default placeholder Profile is returned.
        val raw = prefs.getString(KEY_LIST, null) ?: return mutableListOf(Profile())
        return try {
            val arr = JSONArray(raw)
            val out = mutableListOf<Profile>()
            for (i in 0 until arr.length()) {
                out += fromJson(arr.getJSONObject(i))
            }
            if (out.isEmpty()) mutableListOf(Profile()) else out
        } catch (e: Exception) {
            mutableListOf(Profile())
        }
    }

    fun save(profiles: List<Profile>) {
        val arr = JSONArray()
        profiles.forEach { arr.put(toJson(it)) }
        // apply updates the in-memory preferences at once, so a later load in the same process
        // sees the new list.
        prefs.edit().putString(KEY_LIST, arr.toString()).apply()
    }

    fun add(profile: Profile): List<Profile> {
        // Unusable entries, such as load's placeholder, are dropped so the placeholder does not
        // survive the first real profile.
        val list = load().filter { it.isUsable }.toMutableList()
        // A profile is identified by its address, port and uuid together. A match is replaced in
        // place, keeping its index, and otherwise the new profile is appended.
        val dup = list.indexOfFirst {
            it.address == profile.address &&
                it.port == profile.port &&
                it.uuid == profile.uuid
        }
        if (dup >= 0) list[dup] = profile else list += profile
        save(list)
        return list
    }

    fun remove(index: Int): List<Profile> {
        val list = load()
        if (index in list.indices) {
            list.removeAt(index)
            save(list)
            // The selection resets to 0 only when it now points past the end. For example, a
            // selection of 2 in a list shrunk to 2 entries resets to 0.
            if (selectedIndex() >= list.size) select(0)
        }
        // Reloading means an emptied list comes back as the single default profile.
        return load()
    }

    fun selectedIndex(): Int = prefs.getInt(KEY_SELECTED, 0)

    fun select(index: Int) {
        prefs.edit().putInt(KEY_SELECTED, index).apply()
    }

    fun selected(): Profile {
        val list = load()
        return list.getOrNull(selectedIndex()) ?: list.first()
    }

    private fun toJson(p: Profile) = JSONObject().apply {
        put("name", p.name)
        put("address", p.address)
        put("port", p.port)
        put("uuid", p.uuid)
        put("publicKey", p.publicKey)
        put("shortId", p.shortId)
        put("serverName", p.serverName)
        put("fingerprint", p.fingerprint)
        put("spiderX", p.spiderX)
        put("flow", p.flow)
        put("mtu", p.mtu)
        put("dns", p.dns)
        // remoteLan is never persisted
    }

    private fun fromJson(o: JSONObject): Profile {
        // These defaults supply values for keys missing from older stored records.
        val d = Profile()
        // Migrate the legacy DNS value 8.8.8.8 to the current default; any other
        // stored DNS is preserved.
        val storedDns = o.optString("dns", d.dns)
        val migratedDns = if (storedDns == LEGACY_DNS) Profile.DEFAULT_DNS else storedDns
        return Profile(
            name = o.optString("name", d.name),
            address = o.optString("address", d.address),
            port = o.optInt("port", d.port),
            uuid = o.optString("uuid", d.uuid),
            publicKey = o.optString("publicKey", d.publicKey),
            shortId = o.optString("shortId", d.shortId),
            serverName = o.optString("serverName", d.serverName),
            fingerprint = o.optString("fingerprint", d.fingerprint),
            spiderX = o.optString("spiderX", d.spiderX),
            flow = o.optString("flow", d.flow),
            mtu = o.optInt("mtu", d.mtu),
            dns = migratedDns,
            // remoteLan always comes from the app default, not persisted input
            remoteLan = d.remoteLan,
        )
    }

    companion object {
        private const val KEY_LIST = "list"
        private const val KEY_SELECTED = "selected"
        private const val LEGACY_DNS = "8.8.8.8"
    }
}
