/*
 * Shows a dialog asking the user whether a community tag for a phone number is correct, and sends
 * their vote to the API using the stored bearer token. While a request runs, the shared isLoading
 * state disables the buttons and shows a progress line. On success, the score and premium flag
 * returned by the server are saved in SessionManager, falling back to the locally stored values
 * when missing. They are then passed to onVoteSuccess before the dialog closes. Non-premium users
 * may then see an interstitial ad, but only if the server config enables one.
 */
package com.syvovik.app.ui.screens

import android.app.Activity
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.syvovik.app.data.local.SessionManager
import com.syvovik.app.data.remote.ApiClient
import com.syvovik.app.data.remote.VoteTagRequest
import com.syvovik.app.ui.components.InterstitialAdHelper
import kotlinx.coroutines.launch

@Composable
fun TagFeedbackDialog(
    phoneNumber: String,
    categorySlug: String,
    categoryName: String,
    onDismiss: () -> Unit,
    onVoteSuccess: (Int, Boolean) -> Unit // Receives updated score and premium status
) {
    val context = LocalContext.current
    // Wrapped in remember so one SessionManager instance survives recompositions instead of being
    // rebuilt on each one.
    val sessionManager = remember { SessionManager(context) }
    // Coroutines launched here are tied to this composable and are cancelled when it leaves
    // composition.
    val coroutineScope = rememberCoroutineScope()
    // Set to true at the start of each vote and reset in finally, so the buttons stay disabled for
    // the whole request.
    var isLoading by remember { mutableStateOf(false) }

    // The buttons pass 1 for a confirming vote and -1 for a rejecting one.
    val handleVote = { vote: Int ->
        coroutineScope.launch {
            isLoading = true
            val token = sessionManager.getAuthToken()
            // Without a token no request is sent; the dialog closes after the toast.
            if (token == null) {
                Toast.makeText(context, "Vous devez être connecté", Toast.LENGTH_SHORT).show()
                isLoading = false
                onDismiss()
                return@launch
            }

            try {
                val response = ApiClient.apiService.voteTag(
                    "Bearer $token",
                    VoteTagRequest(phoneNumber, categorySlug, vote)
                )
                
                // Compared with true, so a null success field is treated as a failure and goes to
                // the else branch.
                if (response.success == true) {
                    Toast.makeText(context, "Merci pour votre évaluation (+1 pt) !", Toast.LENGTH_SHORT).show()
                    
                    // Example: if the stored points are 12 and the response has no points_score,
                    // 12 is saved back and reported unchanged.
                    val newScore = response.points_score ?: sessionManager.getUserPoints()
                    val newPremium = response.is_premium ?: sessionManager.isUserPremium()
                    
                    sessionManager.saveUserPoints(newScore)
                    sessionManager.saveUserPremiumStatus(newPremium)
                    
                    // Called before onDismiss, so the caller has the new values by the time the
                    // dialog closes.
                    onVoteSuccess(newScore, newPremium)
                    onDismiss()
                    
                    // Show interstitial ad if user is not premium
                    val activity = context as? Activity
                    // The ad is only considered when the context is an Activity and the resulting
                    // premium flag is false.
                    if (activity != null && !newPremium) {
                        val adHelper = InterstitialAdHelper(context)
                        // Launched separately so the ad config and load do not hold up the vote
                        // result, and outside the dialog's scope, which onDismiss() above cancels.
                        kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.Main) {
                            try {
                                val config = ApiClient.apiService.getConfig("Bearer $token")
                                // Compared with true, so a missing or non-boolean admob_enabled
                                // value means no ad is shown.
                                if (config["admob_enabled"] == true) {
                                    val interstitialId = config["admob_interstitial_id"] as? String
                                    if (interstitialId != null) {
                                        adHelper.loadAd(interstitialId)
                                        // The two-second wait gives the load time to finish before
                                        // showAd is attempted; the completion callback does
                                        // nothing.
                                        kotlinx.coroutines.delay(2000)
                                        adHelper.showAd(activity) { }
                                    }
                                }
                            } catch (e: Exception) {
                                // Ad errors are ignored
                            }
                        }
                    }
                } else {
                    // A rejected vote leaves the dialog open, and isLoading is reset in finally so
                    // the user can vote again.
                    Toast.makeText(context, "Erreur: ${response.message}", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Catches any failure from the call, including network and parsing errors; the
                // dialog stays open.
                Toast.makeText(context, "Erreur réseau", Toast.LENGTH_SHORT).show()
            } finally {
                // Runs after every path through the try, including success after onDismiss has
                // already been called.
                isLoading = false
            }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Feedback Communautaire") },
        text = {
            Column {
                Text("Le tag communautaire \"$categoryName\" pour le numéro $phoneNumber est-il correct ?")
                
                Spacer(modifier = Modifier.height(16.dp))
                
                if (isLoading) {
                    Text("Envoi en cours...", color = MaterialTheme.colorScheme.primary, modifier = Modifier.align(Alignment.CenterHorizontally))
                }
            }
        },
        confirmButton = {
            Row {
                Button(
                    onClick = { handleVote(1) },
                    enabled = !isLoading,
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                ) {
                    Text("👍 OK")
                }
                
                Spacer(modifier = Modifier.width(8.dp))
                
                Button(
                    onClick = { handleVote(-1) },
                    enabled = !isLoading,
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) {
                    Text("👎 Incorrect")
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !isLoading
            ) {
                Text("Ne pas noter")
            }
        }
    )
}
