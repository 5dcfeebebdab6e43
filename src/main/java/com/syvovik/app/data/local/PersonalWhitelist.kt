/*
 * Room row for personal_whitelist: one entry per phone number, with a nullable name and note and
 * an add time in epoch milliseconds.
 */
package com.syvovik.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "personal_whitelist")
data class PersonalWhitelist(
    @PrimaryKey val phoneNumber: String,
    val name: String? = null,
    val note: String? = null,
    val addedAt: Long = System.currentTimeMillis()
)
