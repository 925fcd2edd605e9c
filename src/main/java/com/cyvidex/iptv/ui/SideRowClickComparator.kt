/*
 * Comparator for String-to-Int map entries that accepts any element type.
 */
package com.cyvidex.iptv.ui

/** 按条目的 value 降序排列 */
class SideRowClickComparator<T> : Comparator<T> {
    override fun compare(g1: T, g2: T): Int {
        // An argument that is not a map entry fails here with ClassCastException.
        val entry1 = g1 as MutableMap.MutableEntry<String, Int>
        val entry2 = g2 as MutableMap.MutableEntry<String, Int>
        return compareValues(entry2.value, entry1.value)
    }
}
