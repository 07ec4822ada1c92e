package com.britenor.lock.ui

/** Returns null for every item. */
object AppsPaneItemNull : (Any?) -> Nothing? {
    /**
     * The item is ignored; every item maps to the same null result.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
