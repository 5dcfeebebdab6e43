/*
 * Gives contentType of items[index]; an index outside the list throws.
 */
package com.syvovik.app.ui.screens

class PrefixContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
