/*
 * Checks that getHome leaves out the film category while the stub's film listing answers 503. Once
 * the listing works again, both categories are expected.
 */
package com.obtelin.app.providers

import com.obtelin.app.models.Movie
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SiteStub

/** Its own JVM (surefire reuseForks=false): the film listing is not in TurkishProvider's cache yet. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before
    fun startSite() = SiteStub.start()

    @Test
    fun getHomeDropsAnEmptyListingThenListsBoth() = runBlocking<Unit> {
        SiteStub.filmsDown = true
        assertEquals(listOf("Nouvelles séries"), TurkishProvider.getHome().map { it.name })
        SiteStub.filmsDown = false
        val home = TurkishProvider.getHome()
        assertEquals(listOf("Nouveaux films", "Nouvelles séries"), home.map { it.name })
        // Each category holds one full stub page of 24 cards. The first film is the stub's first,
        // with the wrapping words dropped from its title.
        assertEquals(listOf(24, 24), home.map { it.list.size })
        assertEquals("ليلة الحب", (home[0].list[0] as Movie).title)
    }
}
