package com.syvovik.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [LocalCallerId::class, PersonalBlacklist::class, PersonalWhitelist::class,
        PrefixBlacklist::class, BlockedCallStat::class, SpamRule::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun callerIdDao(): CallerIdDao
    abstract fun statsDao(): StatsDao
    abstract fun spamRuleDao(): SpamRuleDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "syvovik_database")
                    .build().also { INSTANCE = it }
            }
    }
}
