/*
 * Orders row maps by TITLE in reverse natural String order, so null titles sort last.
 */
package com.seltaria.ovenrecipes

class TitleDescComparator : Comparator<HashMap<String, Any>> {
    override fun compare(o1: HashMap<String, Any>, o2: HashMap<String, Any>): Int {
        return compareValues(o2["TITLE"] as String?, o1["TITLE"] as String?)
    }
}
