package com.britenor.lock.ui

/** Maps a list index to the key of the item at that index. */
class AppsPaneItemKey<T>(
    internal val key: (T) -> Any,
    internal val items: List<T>,
) : (Int) -> Any {

    /**
     * The index must be within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
