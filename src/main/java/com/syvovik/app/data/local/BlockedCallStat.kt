package com.syvovik.app.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per blocked call; StatsDao groups them by reason.
 */
@Entity(tableName = "blocked_call_stats")
data class BlockedCallStat(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val phoneNumber: String,
    @ColumnInfo(name = "reason") val categorySlug: String,
    val timestamp: Long
)

data class CategoryStat(
    val reason: String,
    val count: Int
)
