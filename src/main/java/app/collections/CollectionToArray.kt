/*
 * Copies a collection's elements into an Object array, treating size only as a first guess at the
 * count. Both overloads walk the iterator, grow the array by about half when more elements arrive
 * than size promised, and trim or null-terminate it when fewer arrive.
 */
package app.collections

/**
 * A shared zero-length result, so empty collections allocate nothing.
 */
private val EMPTY_ARRAY = arrayOfNulls<Any?>(size = 0)

fun Collection<*>.collectionToArray(): Array<Any?> {
    val size = size
    if (size == 0) return EMPTY_ARRAY
    val iterator = iterator()
    if (!iterator.hasNext()) return EMPTY_ARRAY
    var array = arrayOfNulls<Any?>(size)
    array[0] = iterator.next()
    var i = 1
    while (iterator.hasNext()) {
        if (i >= array.size) {
            // The array grows by about half: with i = 4, (4 * 3 + 1) ushr 1 = 6.
            var newSize = (i * 3 + 1).ushr(1)
            // grown size overflowed, fall back to the largest allowed array size
            if (newSize <= i) {
                newSize = 2147483645
                if (i >= 2147483645) throw OutOfMemoryError()
            }
            array = array.copyOf(newSize)
        }
        array[i++] = iterator.next()
    }
    // Trims to the real count; if size reported 5 but only 3 elements arrived, a 3-element copy is
    // returned.
    if (i < array.size) array = array.copyOf(i)
    return array
}

@Suppress(names = ["UNCHECKED_CAST"])
fun Collection<*>.collectionToArray(array: Array<Any?>): Array<Any?> {
    val size = size
    // On empty input the caller's array comes back with slot 0 cleared, marking where the content
    // ends.
    if (size == 0) {
        if (array.size > 0)
            array[0] = null
        return array
    }
    var resultArray = array
    var i = 0
    val iterator = iterator()
    // check if there are more elements expected
    if (!iterator.hasNext()) {
        if (array.size > 0) {
            array[0] = null // null-terminate
        }
        return array
    }
    if (size > resultArray.size)
        // An array too small for size is replaced by a new one with the same component type;
        // otherwise the caller's array is filled in place.
        resultArray = java.lang.reflect.Array.newInstance(resultArray.javaClass.componentType, size) as Array<Any?>
    while (true) {
        resultArray[i++] = iterator.next()
        if (i >= resultArray.size) {
            // check if there are more elements expected
            if (!iterator.hasNext()) {
                return resultArray
            }
            var newSize = (i * 3 + 1) ushr 1
            // grown size overflowed, fall back to the largest allowed array size
            if (newSize <= i) {
                newSize = 2147483645
                if (i >= 2147483645) throw OutOfMemoryError()
            }
            resultArray = resultArray.copyOf(newSize)
        } else if (!iterator.hasNext()) {
            // Only the caller's own array gets a null marker after the last element; an array made
            // here is trimmed to exactly i instead.
            return if (resultArray === array) {
                resultArray[i] = null // null-terminate
                array
            } else {
                resultArray.copyOf(i)
            }
        }
    }
}
