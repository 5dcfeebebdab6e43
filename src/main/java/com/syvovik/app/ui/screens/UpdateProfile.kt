/*
 * Sends the edited profile to the server. On success it writes the merged result to the session
 * store and to the caller's Compose state, and logs analytics for points gained or for premium
 * newly gained. A failure response shows the server's error, and any exception shows a
 * network-error toast.
 */
package com.syvovik.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.syvovik.app.data.local.SessionManager
import com.syvovik.app.data.remote.ApiClient
import com.syvovik.app.util.AnalyticsHelper

internal suspend fun updateProfile(
    sessionManager: SessionManager,
    newPseudo: String,
    newFirst: String,
    newLast: String,
    newPhone: String,
    newPrivacy: String,
    newPassword: String,
    newImageBase64: String?,
    context: Context,
    userPoints: MutableState<Int>,
    isPremium: MutableState<Boolean>,
    userProfilePic: MutableState<String>,
    userName: MutableState<String>,
    userFirstName: MutableState<String>,
    userLastName: MutableState<String>,
    userPhone: MutableState<String>,
    userPrivacyLevel: MutableState<String>
) {
    // With no stored token the function returns before any request and shows no message.
    val token = sessionManager.getAuthToken() ?: return
    try {
        // Builds the request body. Text fields are added only when non-blank, so an all-blank form
        // still sends privacy_level.
        val updateData = mutableMapOf<String, String>()
        if (newPseudo.isNotBlank()) updateData["display_name"] = newPseudo
        if (newFirst.isNotBlank()) updateData["first_name"] = newFirst
        if (newLast.isNotBlank()) updateData["last_name"] = newLast
        if (newPhone.isNotBlank()) updateData["phone_number"] = newPhone
        updateData["privacy_level"] = newPrivacy
        if (newPassword.isNotBlank()) updateData["password"] = newPassword
        // The picture key is added only when a non-null Base64 string is passed.
        if (newImageBase64 != null) updateData["profile_picture_base64"] = newImageBase64

        val response = ApiClient.apiService.updateProfile("Bearer $token", updateData)

        // Comparing with true makes a null success count as failure.
        if (response.success == true) {
            // A name returned by the server takes precedence over the typed pseudo. A blank field
            // was not sent, so the server kept it, and so does the phone.
            val finalName = response.name ?: newPseudo.ifBlank { userName.value }
            val finalFirst = newFirst.ifBlank { userFirstName.value }
            val finalLast = newLast.ifBlank { userLastName.value }
            val finalPhone = newPhone.ifBlank { userPhone.value }
            sessionManager.saveUserName(finalName)
            sessionManager.saveUserFirstName(finalFirst)
            sessionManager.saveUserLastName(finalLast)
            sessionManager.saveUserPhone(finalPhone)
            sessionManager.saveUserPrivacyLevel(newPrivacy)
            
            // Server values win, and a null keeps the current value. For example, points_score 120
            // with state at 100 gives newPoints 120 and logs a reward of 20.
            val newPoints = response.points_score ?: userPoints.value
            val newPremium = response.is_premium ?: isPremium.value
            val newPic = response.profile_picture_url ?: userProfilePic.value

            // These checks read the state before the assignments below. Moving those assignments
            // earlier would make both checks see no change.
            if (newPoints > userPoints.value) {
                AnalyticsHelper.logRewardsClaimed(newPoints - userPoints.value)
            }
            // Logs only on a change from false to true.
            if (newPremium && !isPremium.value) {
                AnalyticsHelper.logPremiumPurchased("points_threshold")
            }

            sessionManager.saveUserPoints(newPoints)
            sessionManager.saveUserPremiumStatus(newPremium)
            sessionManager.saveUserProfilePic(newPic)
            
            userName.value = finalName
            userFirstName.value = finalFirst
            userLastName.value = finalLast
            userPhone.value = finalPhone
            userPrivacyLevel.value = newPrivacy
            userPoints.value = newPoints
            isPremium.value = newPremium
            userProfilePic.value = newPic

            Toast.makeText(context, "Profil mis à jour", Toast.LENGTH_SHORT).show()
        } else {
            // A null error falls back to "Erreur".
            Toast.makeText(context, response.error ?: "Erreur", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Erreur réseau", Toast.LENGTH_SHORT).show()
    }
}
