/*
 * Draws a pie chart by filling one wedge per slice, taking start angle, sweep and colour from each
 * Triple and ignoring the String label.
 */
package com.syvovik.app.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal class PieSliceDrawer(private val mSlices: List<Pair<String, Triple<Float, Float, Color>>>) : Function1<DrawScope, Unit> {
    override fun invoke(canvas: DrawScope) {
        for (slice in mSlices) {
            val start = slice.second.first
            val sweep = slice.second.second
            val color = slice.second.third
            // With useCenter true each arc closes to the centre as a wedge; every slice uses the
            // full canvas size, so all share one circle, and later slices paint over earlier ones.
            canvas.drawArc(
                color = color,
                startAngle = start,
                sweepAngle = sweep,
                useCenter = true,
                size = canvas.size
            )
        }
    }
}
