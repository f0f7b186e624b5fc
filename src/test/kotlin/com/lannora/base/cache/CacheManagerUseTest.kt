/*
 * Round-trips each kind of value CacheManager accepts: primitives, a string, a VersionInfo, a
 * plain data class, a list and a map. It then removes keys one by one and all at once, and checks
 * that reads of missing keys fall back to the given defaults or to null.
 */
package com.lannora.base.cache

import com.lannora.base.model.VersionInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CacheManagerUseTest {
    /**
     * A plain data class with no annotations, used to show that get, getList and getMap rebuild
     * ordinary objects.
     */
    data class User(val name: String, val age: Int)

    @Test
    fun storesAndReadsBackEachKind() = with(CacheManager) {
        val info = VersionInfo("1.1", 2, "desc", 1, "u")
        /**
         * 1L shl 40 does not fit in an Int, so reading it back checks that longs keep their high
         * bits.
         */
        put("s", "text"); put("i", 7); put("l", 1L shl 40); put("f", 1.5f); put("d", 0.1)
        put("b", true); put("p", info); put("o", User("a", 3))
        put("list", listOf(User("b", 4))); put("map", mapOf("k" to User("c", 5)))
        assertEquals("text", getString("s"))
        assertEquals(7, getInt("i"))
        assertEquals(1L shl 40, getLong("l"))
        assertEquals(1.5f, getFloat("f"), 0f)
        assertEquals(0.1, getDouble("d"), 0.0)
        assertTrue(getBoolean("b"))
        assertEquals(info, get("p", VersionInfo::class.java))
        assertEquals(User("a", 3), get<User>("o"))
        assertEquals(User("a", 3), get<User>("o", User::class.java))
        assertEquals(listOf(User("b", 4)), getList<User>("list"))
        assertEquals(mapOf("k" to User("c", 5)), getMap<User>("map"))
        assertTrue(containsKey("s"))
        remove("s", "i")
        assertFalse(containsKey("s") || containsKey("i"))
        /**
         * getAllKeys has no promised order, so it is sorted before the comparison.
         */
        assertArrayEquals(arrayOf("b", "d", "f", "l", "list", "map", "o", "p"), getAllKeys().sortedArray())
        /**
         * The spread passes every remaining key to the vararg remove, which empties the cache.
         */
        remove(*getAllKeys())
        assertEquals(0, getAllKeys().size)
        /**
         * With every key gone, each primitive getter returns the default passed in, and the
         * object, list and map getters return null.
         */
        assertEquals("def", getString("s", "def"))
        assertEquals(9, getInt("i", 9))
        assertEquals(9L, getLong("l", 9))
        assertEquals(2f, getFloat("f", 2f), 0f)
        assertEquals(2.5, getDouble("d", 2.5), 0.0)
        assertTrue(getBoolean("b", true))
        assertNull(get("p", VersionInfo::class.java))
        assertNull(get<User>("o"))
        assertNull(getList<User>("list"))
        assertNull(getMap<User>("map"))
    }
}
