package com.syvovik.app.ui.screens

/**
 * Empty callback; calling it has no effect.
 */
private object ProfileScreenNoOp1 : () -> Unit {
    override fun invoke() {
    }
}
