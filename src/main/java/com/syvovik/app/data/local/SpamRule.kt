package com.syvovik.app.data.local

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query

/**
 * A number or prefix rule mirrored from the filter lists.
 */
@Entity(tableName = "spam_rules")
data class SpamRule(
    @PrimaryKey val pattern: String,
    val isPrefix: Boolean,
    val name: String? = null,
    val note: String? = null,
    val isPersonal: Boolean,
    val addedAt: Long = System.currentTimeMillis()
)

@Dao
interface SpamRuleDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(rule: SpamRule)

    @Query("DELETE FROM spam_rules WHERE pattern = :phone")
    suspend fun deleteByPhone(phone: String)
}
