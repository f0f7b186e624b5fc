/*
 * Checks the bounds of isForce and needUpdate, first against explicit version codes and then, with
 * no argument, against the installed one.
 */
package com.lannora.base.model

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VersionInfoUseTest {
    @Test
    fun forceAndNeedUpdateBounds() {
        val info = VersionInfo("2", 5, "", 3, "")
        // Both bounds are strict: a code equal to 3 or to 5 already gives false.
        assertTrue(info.isForce(2) && !info.isForce(3) && info.needUpdate(4) && !info.needUpdate(5))
        // The installed versionCode is 1.
        assertTrue(VersionInfo("2", 2, "", 2, "").run { isForce() && needUpdate() })
        assertFalse(VersionInfo("1", 1, "", 1, "").run { isForce() || needUpdate() })
    }
}
