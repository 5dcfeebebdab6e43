package com.syvovik.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per phone number string; addedAt is taken when the object is built.
 */
@Entity(tableName = "personal_blacklist")
data class PersonalBlacklist(
    @PrimaryKey val phoneNumber: String,
    val addedAt: Long = System.currentTimeMillis(),
    val name: String = "", // Optional name for the number
    val note: String = "" // Optional note about the number
)
