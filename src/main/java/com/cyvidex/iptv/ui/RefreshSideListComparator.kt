/*
 * Ranks String-to-Int entries for a list. Equal values compare as 0, so sortedWith keeps their
 * input order.
 */
package com.cyvidex.iptv.ui

/** 按条目的 value 降序排列 */
class RefreshSideListComparator<T> : Comparator<T> {
    override fun compare(g1: T, g2: T): Int {
        val entry1 = g1 as MutableMap.MutableEntry<String, Int>
        val entry2 = g2 as MutableMap.MutableEntry<String, Int>
        // Comparing 7 with 2 gives a negative result, so 7 is placed first.
        return compareValues(entry2.value, entry1.value)
    }
}
