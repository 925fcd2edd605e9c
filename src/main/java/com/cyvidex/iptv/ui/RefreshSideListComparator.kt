/*
 * Ranks String-to-Int entries for a list. Equal values compare as 0, so sortedWith keeps their
 * input order.
 */
package com.cyvidex.iptv.ui

/** 按条目的 value 降序排列 */
class RefreshSideListComparator : Comparator<Map.Entry<String, Int>> {
    override fun compare(g1: Map.Entry<String, Int>, g2: Map.Entry<String, Int>): Int {
        // Comparing 7 with 2 gives a negative result, so 7 is placed first.
        return compareValues(g2.value, g1.value)
    }
}
