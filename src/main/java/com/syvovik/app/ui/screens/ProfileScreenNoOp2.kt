package com.syvovik.app.ui.screens

/**
 * Empty callback; calling it has no effect.
 */
internal object ProfileScreenNoOp2 : () -> Unit {
    override fun invoke() {
    }
}
