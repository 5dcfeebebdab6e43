/*
 * Keeps the signed-in user's profile, auth token and call-handling settings in one private
 * SharedPreferences file, each value under its own key from the companion object. Every setter
 * opens an editor and calls apply, so the change is visible to the next getter at once while the
 * disk write happens in the background. Getters supply a default when a key is absent: null for
 * profile strings, 0 for points, and a fixed boolean per flag. clearSession wipes the whole file,
 * settings included, not just login data.
 */
package com.syvovik.app.data.local

import android.content.Context
import android.content.SharedPreferences

class SessionManager(context: Context) {

    /**
     * The file name is fixed, so every SessionManager instance, whatever Context it is given,
     * reads and writes the same store.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("syvovik_prefs", Context.MODE_PRIVATE)

    fun saveAuthToken(token: String) {
        prefs.edit().putString(KEY_AUTH_TOKEN, token).apply()
    }

    /**
     * Returns null until a token is saved, and again after clearSession.
     */
    fun getAuthToken(): String? {
        return prefs.getString(KEY_AUTH_TOKEN, null)
    }

    fun saveUserEmail(email: String) {
        prefs.edit().putString(KEY_USER_EMAIL, email).apply()
    }

    fun getUserEmail(): String? {
        return prefs.getString(KEY_USER_EMAIL, null)
    }

    fun saveUserName(name: String) {
        prefs.edit().putString(KEY_USER_NAME, name).apply()
    }

    fun getUserName(): String? {
        return prefs.getString(KEY_USER_NAME, null)
    }

    fun saveUserFirstName(firstName: String) {
        prefs.edit().putString(KEY_USER_FIRST_NAME, firstName).apply()
    }

    fun getUserFirstName(): String? {
        return prefs.getString(KEY_USER_FIRST_NAME, null)
    }

    fun saveUserLastName(lastName: String) {
        prefs.edit().putString(KEY_USER_LAST_NAME, lastName).apply()
    }

    fun getUserLastName(): String? {
        return prefs.getString(KEY_USER_LAST_NAME, null)
    }

    fun saveUserPhone(phone: String) {
        prefs.edit().putString(KEY_USER_PHONE, phone).apply()
    }

    fun getUserPhone(): String? {
        return prefs.getString(KEY_USER_PHONE, null)
    }

    fun saveUserProfilePic(url: String) {
        prefs.edit().putString(KEY_USER_PROFILE_PIC, url).apply()
    }

    fun getUserProfilePic(): String? {
        return prefs.getString(KEY_USER_PROFILE_PIC, null)
    }

    fun saveUserPrivacyLevel(level: String) {
        prefs.edit().putString(KEY_USER_PRIVACY_LEVEL, level).apply()
    }

    /**
     * Falls back to "full" both when the key is absent and when getString yields null, so callers
     * always get a non-null level.
     */
    fun getUserPrivacyLevel(): String {
        return prefs.getString(KEY_USER_PRIVACY_LEVEL, "full") ?: "full"
    }

    fun saveUserPoints(points: Int) {
        prefs.edit().putInt(KEY_USER_POINTS, points).apply()
    }

    /**
     * Returns 0 when points were never saved.
     */
    fun getUserPoints(): Int {
        return prefs.getInt(KEY_USER_POINTS, 0)
    }

    fun saveUserPremiumStatus(isPremium: Boolean) {
        prefs.edit().putBoolean(KEY_USER_IS_PREMIUM, isPremium).apply()
    }

    /**
     * Off unless explicitly set.
     */
    fun isUserPremium(): Boolean {
        return prefs.getBoolean(KEY_USER_IS_PREMIUM, false)
    }

    fun setGuestMode(isGuest: Boolean) {
        prefs.edit().putBoolean(KEY_IS_GUEST, isGuest).apply()
    }

    /**
     * Defaults to false, so a fresh install is not treated as a guest.
     */
    fun isGuest(): Boolean {
        return prefs.getBoolean(KEY_IS_GUEST, false)
    }

    fun setHasSeenOnboarding(hasSeen: Boolean) {
        prefs.edit().putBoolean(KEY_HAS_SEEN_ONBOARDING, hasSeen).apply()
    }

    fun hasSeenOnboarding(): Boolean {
        return prefs.getBoolean(KEY_HAS_SEEN_ONBOARDING, false)
    }

    fun setAutoSyncContacts(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_SYNC_CONTACTS, enabled).apply()
    }

    fun isAutoSyncContactsEnabled(): Boolean {
        return prefs.getBoolean(KEY_AUTO_SYNC_CONTACTS, false)
    }

    /**
     * The key string is stored as given, with no decoding or checking here; getE2ESecret returns
     * null until one is saved.
     */
    fun saveE2ESecret(base64Key: String) {
        prefs.edit().putString(KEY_E2E_SECRET, base64Key).apply()
    }

    fun getE2ESecret(): String? {
        return prefs.getString(KEY_E2E_SECRET, null)
    }

    fun setNotifyBlocks(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_NOTIFY_BLOCKS, enabled).apply()
    }

    /**
     * Defaults to true, unlike most flags here, so block notifications stay on until the user
     * turns them off.
     */
    fun isNotifyBlocksEnabled(): Boolean {
        return prefs.getBoolean(KEY_NOTIFY_BLOCKS, true)
    }

    fun setBlockHiddenNumbers(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_BLOCK_HIDDEN, enabled).apply()
    }

    fun isBlockHiddenNumbersEnabled(): Boolean {
        return prefs.getBoolean(KEY_BLOCK_HIDDEN, false)
    }

    fun setShowCallerId(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_SHOW_CALLER_ID, enabled).apply()
    }

    /**
     * Also defaults to true, so caller ID shows until disabled.
     */
    fun isShowCallerIdEnabled(): Boolean {
        return prefs.getBoolean(KEY_SHOW_CALLER_ID, true)
    }

    fun setBlockUnknownNumbers(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_BLOCK_UNKNOWN, enabled).apply()
    }

    fun isBlockUnknownNumbersEnabled(): Boolean {
        return prefs.getBoolean(KEY_BLOCK_UNKNOWN, false)
    }

    /**
     * Reads false when never set; the getter and setter order in this class has no effect on
     * behaviour.
     */
    fun isStrictWhitelistEnabled(): Boolean {
        return prefs.getBoolean(KEY_STRICT_WHITELIST, false)
    }

    fun setStrictWhitelistEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_STRICT_WHITELIST, enabled).apply()
    }

    fun setSilenceCalls(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_SILENCE_CALLS, enabled).apply()
    }

    fun isSilenceCallsEnabled(): Boolean {
        return prefs.getBoolean(KEY_SILENCE_CALLS, false)
    }

    /**
     * Removes every key, not only the token. For example, after this call isNotifyBlocksEnabled
     * reads true again, hasSeenOnboarding reads false, and getUserPrivacyLevel returns "full".
     */
    fun clearSession() {
        prefs.edit().clear().apply()
    }

    /**
     * These strings are the names on disk. Renaming one orphans the value already stored under it,
     * and its getter then returns the default.
     */
    companion object {
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_USER_EMAIL = "user_email"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_USER_FIRST_NAME = "user_first_name"
        private const val KEY_USER_LAST_NAME = "user_last_name"
        private const val KEY_USER_PHONE = "user_phone"
        private const val KEY_USER_PROFILE_PIC = "user_profile_pic"
        private const val KEY_USER_PRIVACY_LEVEL = "user_privacy_level"
        private const val KEY_USER_POINTS = "user_points"
        private const val KEY_USER_IS_PREMIUM = "user_is_premium"
        private const val KEY_IS_GUEST = "is_guest"
        private const val KEY_HAS_SEEN_ONBOARDING = "has_seen_onboarding"
        private const val KEY_AUTO_SYNC_CONTACTS = "auto_sync_contacts"
        private const val KEY_E2E_SECRET = "e2e_secret"
        private const val KEY_NOTIFY_BLOCKS = "notify_blocks"
        private const val KEY_BLOCK_HIDDEN = "block_hidden"
        private const val KEY_SHOW_CALLER_ID = "show_caller_id"
        private const val KEY_BLOCK_UNKNOWN = "block_unknown"
        private const val KEY_STRICT_WHITELIST = "strict_whitelist"
        private const val KEY_SILENCE_CALLS = "silence_calls"
    }
}
