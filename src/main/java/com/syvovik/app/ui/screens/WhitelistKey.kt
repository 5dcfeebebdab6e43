/*
 * Adapts a per-item key function to the index form that lazy lists call.
 */
package com.syvovik.app.ui.screens

class WhitelistKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
