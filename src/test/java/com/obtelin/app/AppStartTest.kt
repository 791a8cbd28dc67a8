/*
 * Checks that Robolectric builds MinuitApp from the manifest, that its onCreate has stored
 * instance, and that episode_number formats a number as "Épisode 3".
 */
package com.obtelin.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun robolectricCreatesMinuitAppFromTheManifest() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MinuitApp)
        assertSame(app, MinuitApp.instance)
        assertEquals("Épisode 3", app.getString(R.string.episode_number, 3))
    }
}
