package com.syvovik.app.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface CallerIdDao {
    @Query("SELECT * FROM local_caller_id WHERE phoneNumber = :number LIMIT 1")
    suspend fun getCallerId(number: String): LocalCallerId?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(rules: List<LocalCallerId>)

    @Query("DELETE FROM local_caller_id")
    suspend fun clearAll()

    @Query("SELECT * FROM personal_blacklist WHERE phoneNumber = :number LIMIT 1")
    suspend fun getPersonalBlacklist(number: String): PersonalBlacklist?

    @Query("SELECT * FROM personal_whitelist WHERE phoneNumber = :number LIMIT 1")
    suspend fun getPersonalWhitelist(number: String): PersonalWhitelist?

    /** The longest stored prefix that the number starts with. */
    @Query("SELECT * FROM prefix_blacklist WHERE substr(:number, 1, length(prefix)) = prefix ORDER BY length(prefix) DESC LIMIT 1")
    suspend fun getMatchingPrefix(number: String): PrefixBlacklist?

    @Query("SELECT * FROM personal_blacklist ORDER BY addedAt DESC")
    suspend fun getAllPersonalBlacklist(): List<PersonalBlacklist>

    @Query("SELECT * FROM personal_whitelist ORDER BY addedAt DESC")
    suspend fun getAllPersonalWhitelist(): List<PersonalWhitelist>

    @Query("SELECT * FROM prefix_blacklist ORDER BY addedAt DESC")
    suspend fun getAllPrefixBlacklist(): List<PrefixBlacklist>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addToPersonalBlacklist(entry: PersonalBlacklist)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addToPersonalWhitelist(entry: PersonalWhitelist)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addPrefixToBlacklist(entry: PrefixBlacklist)

    /** Cloud pulls: adds what the phone lacks and leaves an entry already stored as it is. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun addMissingToPersonalBlacklist(entry: PersonalBlacklist)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun addMissingToPersonalWhitelist(entry: PersonalWhitelist)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun addMissingPrefixToBlacklist(entry: PrefixBlacklist)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPersonalBlacklist(entry: PersonalBlacklist)

    @Update
    suspend fun updatePersonalBlacklist(entry: PersonalBlacklist)

    @Delete
    suspend fun deletePersonalBlacklist(entry: PersonalBlacklist)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPersonalWhitelist(entry: PersonalWhitelist)

    @Update
    suspend fun updatePersonalWhitelist(entry: PersonalWhitelist)

    @Delete
    suspend fun deletePersonalWhitelist(entry: PersonalWhitelist)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPrefixBlacklist(entry: PrefixBlacklist)

    @Delete
    suspend fun deletePrefixBlacklist(entry: PrefixBlacklist)

    @Query("DELETE FROM prefix_blacklist WHERE prefix = :prefix")
    suspend fun removePrefixFromBlacklist(prefix: String)

    @Query("DELETE FROM personal_whitelist WHERE phoneNumber = :phoneNumber")
    suspend fun removeFromPersonalWhitelist(phoneNumber: String)
}
