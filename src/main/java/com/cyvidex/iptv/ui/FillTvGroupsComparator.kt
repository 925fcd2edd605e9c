/*
 * Sorts String-to-Int map entries so the largest value comes first.
 */
package com.cyvidex.iptv.ui

class FillTvGroupsComparator<T> : Comparator<T> {
    override fun compare(g1: T, g2: T): Int {
        val entry1 = g1 as MutableMap.MutableEntry<String, Int>
        val entry2 = g2 as MutableMap.MutableEntry<String, Int>
        // Arguments are swapped, so an entry with 5 sorts before one with 3.
        return compareValues(entry2.value, entry1.value)
    }
}
