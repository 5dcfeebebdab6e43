/*
 * Returns the key that key computes for the item at index.
 */
package com.syvovik.app.ui.screens

internal class BlacklistSectionItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
