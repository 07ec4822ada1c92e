package com.britenor.lock.ui

/** Maps a list index to the content type of the item at that index. */
class AppsPaneItemContentType<T>(
    internal val contentType: (T) -> Any?,
    internal val items: List<T>,
) : (Int) -> Any? {

    /**
     * Valid indices are 0 until items.size; three items allow 0, 1 and 2.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
