/*
 * Records one points entry with its action title, points awarded and creation time, all required.
 */
package com.syvovik.app.data.remote

data class PointsHistory(
    val action_title: String,
    val points_awarded: Int,
    val created_at: String
)
