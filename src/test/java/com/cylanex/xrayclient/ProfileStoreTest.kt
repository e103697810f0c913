/*
 * Tests ProfileStore against the Robolectric application's storage: adding with placeholder
 * removal and in-place replacement, migration on load, and removal with its effect on the selected
 * index. A new store holds only the default Profile() until the first add.
 */
package com.cylanex.xrayclient

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProfileStoreTest {
    private val store = ProfileStore(RuntimeEnvironment.getApplication())
    private val a = Profile(name = "A", address = "a.example", uuid = "ua", publicKey = "ka")
    private val b = Profile(name = "B", address = "b.example", uuid = "ub", publicKey = "kb")

    @Test
    fun addDropsThePlaceholderAndReplacesTheSameServerInPlace() {
        assertEquals(listOf(Profile()), store.load())
        // The placeholder is dropped on the first add rather than kept beside a; a copy of a with
        // only a new name then replaces it at index 0.
        assertEquals(listOf(a), store.add(a))
        store.add(b)
        assertEquals(listOf(a.copy(name = "A2"), b), store.add(a.copy(name = "A2")))
        // Another port is another server.
        assertEquals(3, store.add(a.copy(port = 8443)).size)
        assertEquals(3, store.load().size)
    }

    @Test
    fun legacyDnsMigratesAndRemoteLanIsNeverStored() {
        store.add(a.copy(dns = "8.8.8.8", remoteLan = "10.0.0.0/8"))
        store.add(b.copy(dns = "9.9.9.9"))
        val loaded = store.load()
        assertEquals(listOf(Profile.DEFAULT_DNS, "9.9.9.9"), loaded.map { it.dns })
        assertEquals(Profile().remoteLan, loaded[0].remoteLan)
    }

    @Test
    fun removeResetsASelectionPastTheEndAndNeverLeavesTheListEmpty() {
        store.add(a)
        store.add(b)
        store.select(1)
        // Removing the selected last entry moves the selection to 0; removing the only entry
        // leaves the placeholder, which is then selected.
        assertEquals(listOf(a), store.remove(1))
        assertEquals(0, store.selectedIndex())
        assertEquals(a, store.selected())
        assertEquals(listOf(Profile()), store.remove(0))
        assertEquals(Profile(), store.selected())
    }
}
