/*
 * Adapts a per-item content-type function to the index form that lazy lists call, and the index
 * must fall inside items.
 */
package com.syvovik.app.ui.screens

internal class WhitelistContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
