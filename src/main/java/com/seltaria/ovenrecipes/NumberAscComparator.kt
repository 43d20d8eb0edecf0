/*
 * Orders row maps by NUMBER parsed as an Int, smallest first, so "9" precedes "10".
 */
package com.seltaria.ovenrecipes

class NumberAscComparator : Comparator<HashMap<String, Any>> {
    override fun compare(o1: HashMap<String, Any>, o2: HashMap<String, Any>): Int {
        return compareValues(o1["NUMBER"].toString().toInt(), o2["NUMBER"].toString().toInt())
    }
}
