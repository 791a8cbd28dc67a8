/*
 * Checks TurkishProvider's catalogue calls against SiteStub, which is started before each test. It
 * covers listings, search, the film and series pages, the episodes of a season, and the empty
 * genre and people results.
 */
package com.obtelin.app.providers

import com.obtelin.app.models.Genre
import com.obtelin.app.models.Movie
import com.obtelin.app.models.People
import com.obtelin.app.models.TvShow
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SiteStub

@RunWith(RobolectricTestRunner::class)
class CatalogueTest {
    /**
     * start() returns early once a server exists, so calling it before every test still gives one
     * server per JVM.
     */
    @Before
    fun startSite() = SiteStub.start()

    @Test
    fun listingsReadTheSitesPagesWithPageZeroAsOne() = runBlocking<Unit> {
        // The stub holds 30 films at 24 a page, so page 2 has the last 6, film-23 to film-28. Page
        // 3 answers 404 and is expected as an empty list. The expected ids are the stub's slugs
        // with trm- or trs- in front.
        assertEquals((23..28).map { "trm-film-$it" }, TurkishProvider.getMovies(2).map { it.id })
        assertEquals(TurkishProvider.getMovies(1), TurkishProvider.getMovies(0))
        assertTrue(TurkishProvider.getMovies(3).isEmpty())
        // The stub's 28 series leave 4 on page 2, series-23 to series-26. Page 0 is expected to
        // start like page 1.
        assertEquals((23..26).map { "trs-series-$it" }, TurkishProvider.getTvShows(2).map { it.id })
        assertEquals("trs-ask-yolu", TurkishProvider.getTvShows(0).first().id)
    }

    @Test
    fun searchKeepsSeriesAndFilmsOnceAndNeedsTwoLetters() = runBlocking<Unit> {
        // The spaces around the query are expected to be trimmed. The stub's posts hold this film
        // twice and also five episodes of the matching series, yet the expected result is only the
        // series and one film, series first.
        val found = TurkishProvider.search(" الحب ", 1)
        assertEquals(listOf("trs-ask-yolu", "trm-lailat-al-hub"), found.map { (it as? TvShow)?.id ?: (it as Movie).id })
        // The expected titles drop the words the stub puts around each name.
        assertEquals(listOf("طريق الحب", "ليلة الحب"), found.map { (it as? TvShow)?.title ?: (it as Movie).title })
        // A one-letter query is expected to give nothing.
        assertTrue(TurkishProvider.search("a", 1).isEmpty())
    }

    @Test
    fun getMovieReadsTheWatchPage() = runBlocking<Unit> {
        val movie = TurkishProvider.getMovie("trm-lailat-al-hub")
        assertEquals("ليلة الحب", movie.title)
        // The poster is the stub page's og:image, and the overview is its story block.
        assertEquals("https://3sk.quest/wp-content/uploads/lailat-al-hub.jpg", movie.poster)
        assertEquals("Deux inconnus se retrouvent une nuit à Istanbul.", movie.overview)
    }

    @Test
    fun getTvShowGivesItsSeasonsLabelledInTheUsersLanguage() = runBlocking<Unit> {
        val device = Locale.getDefault()
        try {
            // Season labels follow UserPreferences.currentLanguage, that is
            // Locale.getDefault().language. The finally block puts the device locale back so later
            // tests in the same JVM are unaffected.
            Locale.setDefault(Locale.ENGLISH)
            val show = TurkishProvider.getTvShow("trs-ask-yolu")
            assertEquals("طريق الحب", show.title)
            assertEquals("Une route, deux familles.", show.overview)
            // The expected season id is the show id, a slash, then the tab's data-id, for example
            // trs-ask-yolu plus 7001.
            assertEquals(listOf("trs-ask-yolu/7001" to "Season 1", "trs-ask-yolu/7002" to "Season 2"), show.seasons.map { it.id to it.title })
            Locale.setDefault(Locale.FRENCH)
            // The slug is Arabic and the stub serves it URL-encoded.
            val single = TurkishProvider.getTvShow("trs-حب-اعمى")
            assertEquals(listOf("trs-حب-اعمى/7101" to "Saison 1"), single.seasons.map { it.id to it.title })
            // series-3 has no season tabs in the stub, yet one season with key 1 is expected.
            assertEquals(listOf("trs-series-3/1"), TurkishProvider.getTvShow("trs-series-3").seasons.map { it.id })
        } finally {
            Locale.setDefault(device)
        }
    }

    @Test
    fun getEpisodesBySeasonReadsTheActiveSeasonAndPostsForAnother() = runBlocking<Unit> {
        // 7002 is the stub's last season, so it is rendered active and its episodes are already on
        // the series page. Episode ids append the episode number, and titles take the same form
        // that AppStartTest checks for episode_number.
        val active = TurkishProvider.getEpisodesBySeason("trs-ask-yolu/7002")
        assertEquals(listOf("trs-ask-yolu/7002/1" to "Épisode 1", "trs-ask-yolu/7002/2" to "Épisode 2"), active.map { it.id to it.title })
        assertEquals(2, active[0].season?.number)
        // 7001 is not the active season, so its episodes come from a POST to
        // Ajax/Single/Episodes.php. The stub has three of them, numbered 1 to 3.
        val other = TurkishProvider.getEpisodesBySeason("trs-ask-yolu/7001")
        assertEquals(listOf(1, 2, 3), other.map { it.number })
        assertEquals(1, other[0].season?.number)
        assertEquals("طريق الحب", other[0].show?.title)
    }

    @Test
    fun genresAndPeopleAreEmpty() = runBlocking<Unit> {
        // Both calls are expected to echo the id with an empty name.
        assertEquals(Genre("drama", ""), TurkishProvider.getGenre("drama", 1))
        assertEquals(People("p1", ""), TurkishProvider.getPeople("p1", 1))
    }
}
