/*
 * Gives every item the same null content type, so all rows share one type.
 */
package com.syvovik.app.ui.screens

internal object WhitelistContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
