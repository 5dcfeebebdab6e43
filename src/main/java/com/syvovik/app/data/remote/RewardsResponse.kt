/*
 * Bundles a rewards reply: profile, points history and impact data, each nullable.
 */
package com.syvovik.app.data.remote

data class RewardsResponse(
    val success: Boolean?,
    val error: String?,
    val profile: UserProfile?,
    val history: List<PointsHistory>?,
    val impact: ImpactData?
)
