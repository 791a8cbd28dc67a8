/*
 * Sorts listed episodes in ascending order of their number using compareValues.
 */
package com.obtelin.app.providers

class ListedEpisodeNumberComparator : Comparator<TurkishProvider.ListedEpisode> {
    override fun compare(o1: TurkishProvider.ListedEpisode, o2: TurkishProvider.ListedEpisode): Int = compareValues(o1.number, o2.number)
}
