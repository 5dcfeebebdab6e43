package com.syvovik.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A community rule from the server, keyed by its E.164 number.
 */
@Entity(tableName = "local_caller_id")
data class LocalCallerId(
    @PrimaryKey val phoneNumber: String,
    val callerName: String,
    val categorySlug: String?,
    val severity: String,
    val isBlocked: Boolean,
    val comment: String? = null
)
