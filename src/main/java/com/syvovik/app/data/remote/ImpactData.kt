/*
 * Pairs two non-null integer counts: reports_count and protected_users_count.
 */
package com.syvovik.app.data.remote

data class ImpactData(
    val reports_count: Int,
    val protected_users_count: Int
)
