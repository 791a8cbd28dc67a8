/*
 * Checks that both comparators sort ascending by the number field, whatever order the input has.
 */
package com.obtelin.app.providers

import org.junit.Assert.assertEquals
import org.junit.Test

class ComparatorsTest {
    @Test
    fun episodesAndSeasonTabsSortByNumber() {
        val episodes = listOf(TurkishProvider.ListedEpisode(3, "c"), TurkishProvider.ListedEpisode(1, "a"), TurkishProvider.ListedEpisode(2, "b"))
        assertEquals(listOf(1, 2, 3), episodes.sortedWith(ListedEpisodeNumberComparator()).map { it.number })
        val tabs = listOf(TurkishProvider.SeasonTab("20", 2, true), TurkishProvider.SeasonTab("10", 1, false))
        assertEquals(listOf(1, 2), tabs.sortedWith(SeasonTabNumberComparator()).map { it.number })
    }
}
