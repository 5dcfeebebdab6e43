/*
 * Callback that takes a new score and a premium flag and does nothing.
 */
package com.syvovik.app.ui.screens

internal object ScorePremiumNoOp : Function2<Int, Boolean, Unit> {
    override fun invoke(newScore: Int, newPremium: Boolean) {
    }
}
