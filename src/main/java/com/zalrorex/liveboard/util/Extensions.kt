/*
 * Small collection helpers for removing the first match, inserting in key order, bracketed text
 * and range-to-array conversion.
 */
package com.zalrorex.liveboard.util

inline fun <T> MutableList<T>.removeFirstIf(predicate: (T) -> Boolean): T? {
    val index = indexOfFirst(predicate)
    return if (index != -1) removeAt(index) else null
}

inline fun <T, R : Comparable<R>> MutableList<T>.addSortedWith(
    element: T,
    crossinline selector: (T) -> R
) {
    val comparator = Comparator<T> { a, b -> compareValues(selector(a), selector(b)) }
    // Requires the list already sorted by the same key. A miss returns -(insertion point)-1, so -3
    // means insert at 2.
    val index = binarySearch(element, comparator)
    val insertionIndex = if (index < 0) -index - 1 else index
    add(insertionIndex, element)
}
fun <T> Iterable<T>.contentToString(): String =  joinToString(prefix = "[", postfix = "]")
fun IntRange.toIntArray(): IntArray = IntArray(last - first + 1) { first + it }
