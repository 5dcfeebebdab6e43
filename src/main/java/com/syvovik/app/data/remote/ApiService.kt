/*
 * Declares the server's HTTP endpoints for Retrofit, which ApiClient turns into apiService with a
 * Gson converter and its key interceptor. Each call is a suspend function whose return type is
 * parsed from the JSON body, and a non-2xx reply makes Retrofit throw HttpException instead. The
 * user token goes in the Authorization header on each call. getConfig, lookupNumber and getUpdates
 * take it as nullable, and Retrofit drops the header when it is null. Each sync resource is one
 * path, used with GET to read and POST to push.
 */
package com.syvovik.app.data.remote

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

interface ApiService {
    /**
     * Untyped map parse, so Gson returns JSON numbers as Double and objects as nested maps.
     */
    @GET("config.php")
    suspend fun getConfig(@Header("Authorization") token: String?): Map<String, Any>

    /**
     * The number goes in the query string, which Retrofit URL-encodes.
     */
    @GET("lookup.php")
    suspend fun lookupNumber(
        @Header("Authorization") token: String?,
        @Query("number") number: String
    ): LookupResponse

    @GET("sync.php")
    suspend fun getUpdates(
        @Header("Authorization") token: String?,
        @Query("last_version") lastVersion: Long
    ): SyncResponse
    
    /**
     * login and register send no Authorization header, and Gson sends the payload map as a JSON
     * object.
     */
    @POST("auth/login.php")
    suspend fun login(@Body payload: Map<String, String>): AuthResponse

    @POST("auth/register.php")
    suspend fun register(@Body payload: Map<String, String>): AuthResponse

    @GET("auth/get_profile.php")
    suspend fun getProfile(@Header("Authorization") token: String): GetProfileResponse

    @PUT("auth/update_profile.php")
    suspend fun updateProfile(
        @Header("Authorization") token: String,
        @Body payload: Map<String, String>
    ): UpdateProfileResponse

    @POST("auth/update_fcm.php")
    suspend fun updateFcmToken(
        @Header("Authorization") token: String,
        @Body payload: Map<String, String>
    ): ApiResponse

    @GET("sync/contacts.php")
    suspend fun getCloudContacts(@Header("Authorization") token: String): ContactsSyncResponse

    @POST("sync/contacts.php")
    suspend fun pushCloudContacts(
        @Header("Authorization") token: String,
        @Body payload: PushContactsPayload
    ): ApiResponse

    @GET("sync/blacklist.php")
    suspend fun getCloudBlacklist(@Header("Authorization") token: String): BlacklistSyncResponse

    @POST("sync/blacklist.php")
    suspend fun pushCloudBlacklist(
        @Header("Authorization") token: String,
        @Body payload: Map<String, @JvmSuppressWildcards List<String>>
    ): ApiResponse

    @GET("sync/whitelist.php")
    suspend fun getCloudWhitelist(@Header("Authorization") token: String): WhitelistSyncResponse

    @POST("sync/whitelist.php")
    suspend fun pushCloudWhitelist(
        @Header("Authorization") token: String,
        @Body payload: Map<String, @JvmSuppressWildcards List<String>>
    ): ApiResponse

    @GET("sync/prefix.php")
    suspend fun getCloudPrefixes(@Header("Authorization") token: String): PrefixSyncResponse

    @POST("sync/prefix.php")
    suspend fun pushCloudPrefixes(
        @Header("Authorization") token: String,
        @Body payload: Map<String, @JvmSuppressWildcards List<String>>
    ): ApiResponse

    @POST("sync/report_spam.php")
    suspend fun reportSpam(
        @Header("Authorization") token: String,
        @Body payload: Map<String, String>
    ): ReportSpamResponse

    @POST("sync/vote_tag.php")
    suspend fun voteTag(
        @Header("Authorization") token: String,
        @Body payload: VoteTagRequest
    ): VoteTagResponse

    @GET("auth/get_rewards.php")
    suspend fun getRewards(@Header("Authorization") token: String): RewardsResponse

    /**
     * A DELETE with no body, so only the header identifies the account.
     */
    @DELETE("auth/delete_account.php")
    suspend fun deleteAccount(@Header("Authorization") token: String): ApiResponse
}
