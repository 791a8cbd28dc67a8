/*
 * Checks buildHomeRows against the stub. The film listing first answers 503 and is then restored,
 * and only the rows built from films are expected to vanish.
 */
package com.obtelin.app.providers

import com.obtelin.app.models.Movie
import com.obtelin.app.models.TvShow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SiteStub

/** Its own JVM (surefire reuseForks=false): the film listing is not in TurkishProvider's cache yet. */
@RunWith(RobolectricTestRunner::class)
class HomeRowsTest {
    @Before
    fun startSite() = SiteStub.start()

    @Test
    fun aFailingSourceDropsOnlyItsRows() = runBlocking<Unit> {
        // After films come back the film row is expected to return, so the failed fetch must not
        // have been kept in the cache.
        SiteStub.filmsDown = true
        val withoutFilms = buildHomeRows()
        assertEquals(listOf("", "Séries"), withoutFilms.map { it.name })
        assertEquals(2, withoutFilms[0].list.size)
        SiteStub.filmsDown = false
        val rows = buildHomeRows()
        assertEquals(listOf("", "Films", "Séries"), rows.map { it.name })
        // The unnamed first row holds four films and then two series. With films down only those
        // two series remain.
        assertEquals(listOf(true, true, true, true, false, false), rows[0].list.map { it is Movie })
        assertEquals("https://3sk.quest/wp-content/uploads/ask-yolu.jpg", (rows[0].list[4] as TvShow).banner)
        // 20 items each, fewer than the 24 on a stub listing page.
        assertEquals(listOf(20, 20), rows.drop(1).map { it.list.size })
        assertEquals(listOf("movies", "tv_shows"), rows.drop(1).map { it.seeAllTarget })
    }
}
