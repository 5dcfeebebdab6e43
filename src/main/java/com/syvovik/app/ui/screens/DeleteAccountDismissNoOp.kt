/*
 * A stateless callback object whose invocation has no effect.
 */
package com.syvovik.app.ui.screens

internal object DeleteAccountDismissNoOp : () -> Unit {
    override fun invoke() {
    }
}
