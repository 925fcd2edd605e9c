/*
 * Sorts String-to-Int map entries so the largest value comes first.
 */
package com.cyvidex.iptv.ui

class FillTvGroupsComparator : Comparator<Map.Entry<String, Int>> {
    override fun compare(g1: Map.Entry<String, Int>, g2: Map.Entry<String, Int>): Int {
        // Arguments are swapped, so an entry with 5 sorts before one with 3.
        return compareValues(g2.value, g1.value)
    }
}
