package com.dorlanix.tm.util

import kotlin.collections.contains

object SpecUtils {

    /**
     * Toggles id in a new set and leaves curIds unchanged. An already-selected id is removed.
     * Another id from the same spec row is swapped for it. Otherwise id is added. With {1,5} and
     * rows [[1,2],[5,6]]: 2 gives {2,5}, and 1 gives {5}.
     */
    fun pushOrReplaceId(curIds: HashSet<Int>, id: Int, specRow: ArrayList<IntArray>): HashSet<Int> {
        val clone: HashSet<Int> = cloneArray(curIds)
        for (num in curIds) {
            if (num == id) {
                clone.remove(num)
                return clone
            } else if (isSameCategory(num, id, specRow)) {
                return replace(clone, num, id)
            }
        }
        clone.add(id)
        return clone
    }

    fun replace(arr: HashSet<Int>, oriNum: Int, otherNum: Int): HashSet<Int> {
        arr.remove(oriNum)
        arr.add(otherNum)
        return arr;
    }

    fun cloneArray(arr: HashSet<Int>): HashSet<Int> {
        val clone: HashSet<Int> = HashSet()
        for (i in arr) {
            clone.add(i)
        }
        return clone
    }

    fun isSameCategory(id: Int, id2: Int, specGroup: ArrayList<IntArray>): Boolean {
        for (groupItem in specGroup) {
            if (groupItem.contains(id) && groupItem.contains(id2)) return true
        }
        return false
    }

    /**
     * True when every element of arr2 is in arr, including when arr2 is empty.
     */
    fun includesArr(arr: IntArray, arr2: IntArray): Boolean {
        val notIn = arr2.filter {
            !arr.contains(it)
        }
        return notIn.isEmpty();
    }
}
