/*
 * Comparator for String-to-Int map entries.
 */
package com.cyvidex.iptv.ui

/** 按条目的 value 降序排列 */
class SideRowClickComparator : Comparator<Map.Entry<String, Int>> {
    override fun compare(g1: Map.Entry<String, Int>, g2: Map.Entry<String, Int>): Int {
        return compareValues(g2.value, g1.value)
    }
}
