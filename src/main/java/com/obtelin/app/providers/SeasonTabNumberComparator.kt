/*
 * Sorts season tabs in ascending order of their number using compareValues.
 */
package com.obtelin.app.providers

class SeasonTabNumberComparator : Comparator<TurkishProvider.SeasonTab> {
    override fun compare(o1: TurkishProvider.SeasonTab, o2: TurkishProvider.SeasonTab): Int = compareValues(o1.number, o2.number)
}
