/*
 * Checks that storages built under one name share values while other names stay apart. It also
 * checks that a storage's flows emit the current value and then each change, including a change
 * made through another storage of that name.
 */
package com.fenvevo.base.common.storage

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferenceStorageBuilderTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun storesOfOneNameShareTheirValuesAndFlowsFollowChanges() = runBlocking {
        val storage = PreferenceStorageBuilder(context).build("auth")
        val sameName = PreferenceStorageBuilder(context).build("auth")
        assertNull(storage.getString("mfaKeyId"))
        // A missing key gives the default passed in.
        assertEquals(5, storage.getInt("count", 5))

        storage.put("mfaKeyId", "key-1")
        storage.put("count", 2)
        assertEquals("key-1", sameName.getString("mfaKeyId"))
        assertEquals(2, sameName.getInt("count"))
        assertNull(PreferenceStorageBuilder(context).build("other").getString("mfaKeyId"))

        val counts = mutableListOf<Int>()
        // take(2) ends the collection after the current value, 2, and the next one.
        val collecting = launch { storage.getIntAsFlow("count").take(2).toList(counts) }
        // Yields until the first value is collected, so the put of 3 comes after the flow has
        // started; otherwise 3 could arrive first and a second value would never come.
        while (counts.isEmpty()) yield()
        sameName.put("count", 3)
        collecting.join()
        assertEquals(listOf(2, 3), counts)

        // Clearing one storage empties what the other sees, and the string flow then starts with
        // null.
        storage.clear()
        assertFalse(sameName.contains("count"))
        assertNull(storage.getStringAsFlow("mfaKeyId").first())
    }
}
