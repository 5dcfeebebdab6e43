/*
 * Function that returns null for every item it is given.
 */
package com.syvovik.app.ui.screens

object PrefixContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
