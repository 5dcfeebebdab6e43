/*
 * Room row for prefix_blacklist, keyed by the prefix string itself, so each exact prefix is stored
 * at most once.
 */
package com.syvovik.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "prefix_blacklist")
data class PrefixBlacklist(
    @PrimaryKey val prefix: String,
    val note: String? = null,
    val addedAt: Long = System.currentTimeMillis()
)
