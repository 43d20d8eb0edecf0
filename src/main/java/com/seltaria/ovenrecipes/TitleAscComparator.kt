/*
 * Orders row maps by TITLE in case-sensitive natural String order, A to Z.
 */
package com.seltaria.ovenrecipes

class TitleAscComparator : Comparator<HashMap<String, Any>> {
    override fun compare(o1: HashMap<String, Any>, o2: HashMap<String, Any>): Int {
        return compareValues(o1["TITLE"] as String?, o2["TITLE"] as String?)
    }
}
