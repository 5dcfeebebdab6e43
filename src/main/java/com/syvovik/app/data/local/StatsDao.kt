/*
 * Room queries over blocked_call_stats: record one blocked call, list recent calls newest first,
 * count calls per reason, and return the total.
 */
package com.syvovik.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface StatsDao {
    @Insert
    suspend fun insertStat(stat: BlockedCallStat)
    
    /**
     * The bound is inclusive, so a row stamped exactly at sinceTimestamp is included.
     */
    @Query("SELECT * FROM blocked_call_stats WHERE timestamp >= :sinceTimestamp ORDER BY timestamp DESC")
    suspend fun getStatsSince(sinceTimestamp: Long): List<BlockedCallStat>
    
    /**
     * Returns one row per distinct reason, with the count column mapped by name into CategoryStat.
     */
    @Query("SELECT reason, COUNT(*) as count FROM blocked_call_stats GROUP BY reason")
    suspend fun getCategoryStats(): List<CategoryStat>
    
    @Query("SELECT COUNT(*) FROM blocked_call_stats")
    suspend fun getTotalBlockedCount(): Int
}
