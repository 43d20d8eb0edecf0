/*
 * Orders row maps by NUMBER parsed as an Int, largest first, so "10" precedes "9".
 */
package com.seltaria.ovenrecipes

class NumberDescComparator : Comparator<HashMap<String, Any>> {
    override fun compare(o1: HashMap<String, Any>, o2: HashMap<String, Any>): Int {
        return compareValues(o2["NUMBER"].toString().toInt(), o1["NUMBER"].toString().toInt())
    }
}
