/*
 * Shows a full-screen call screen, even over the lock screen, for the call that CallManager holds,
 * and lets the user answer, reject, hang up or report the number. The phone number comes from the
 * launching intent. A keyed LaunchedEffect looks it up online first, then in the local Room
 * database, and writes the result into remembered Compose state that CallScreen renders.
 * CallManager's currentCall and callState flows drive recomposition, and the activity finishes
 * once the call is null or disconnected. Spam decisions go to SharedPreferences, and reports go to
 * the personal blacklist and, if asked, to the API.
 */
package com.syvovik.app.ui

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.syvovik.app.data.local.AppDatabase
import com.syvovik.app.service.CallManager
import com.syvovik.app.ui.theme.SyvoVikTheme
import kotlinx.coroutines.launch

class CallActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep the screen on and show over lock screen
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        )
        
        // Make full screen
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Hides both status and navigation bars; with this behavior a swipe shows them briefly,
        // then they hide again without the activity doing anything.
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // "Inconnu" is used both as the displayed number and as the lookup input when the extra is
        // missing, so it also goes through normalizeToE164 and the API call.
        val phoneNumber = intent.getStringExtra("PHONE_NUMBER") ?: "Inconnu"

        setContent {
            SyvoVikTheme {
                // Collected as state (the call, and its state, which the same call object does not
                // re-emit) so that every call state change from CallManager recomposes this block
                // and re-runs the active/disconnected check.
                val currentCall by CallManager.currentCall.collectAsState()
                val callState by CallManager.callState.collectAsState()
                // Valeur affichée pendant la recherche
                var callerName by remember { mutableStateOf("Recherche...") }
                var callerComment by remember { mutableStateOf<String?>(null) }
                var callerCategory by remember { mutableStateOf<String?>(null) }
                var isSpam by remember { mutableStateOf(false) }
                var isKnown by remember { mutableStateOf(false) }
                
                // Only the API response sets the score and the community comments; after a failed
                // request they keep 0 and an empty list.
                var spamScore by remember { mutableIntStateOf(0) }
                var communityComments by remember { mutableStateOf<List<com.syvovik.app.data.remote.LookupComment>>(emptyList()) }
                var profilePictureUrl by remember { mutableStateOf<String?>(null) }
                var showReportDialog by remember { mutableStateOf(false) }

                // Reads isSpam when invoked, not when built, so the decision reflects the lookup
                // result at tap time; nothing is written if the number was not flagged as spam.
                val recordSpamDecision = { phone: String ->
                    if (isSpam) {
                        val prefs = applicationContext.getSharedPreferences("UserDecisionsPrefs", MODE_PRIVATE)
                        // The set from getStringSet is copied before adding, since that returned
                        // set must not be modified in place.
                        val blockedSpams = prefs.getStringSet("blocked_spams", mutableSetOf())?.toMutableSet() ?: mutableSetOf()
                        val cleanPhone = com.syvovik.app.utils.PhoneUtils.normalizeToE164(applicationContext, phone)
                        // The set ignores a repeated number, but the counter below still grows.
                        // Example: ending two calls from the same spam number leaves one entry in
                        // blocked_spams and adds 2 to total_blocked_calls.
                        blockedSpams.add(cleanPhone)
                        prefs.edit().putStringSet("blocked_spams", blockedSpams).apply()
                        // Incrément du compteur d'appels bloqués
                        val statsPrefs = applicationContext.getSharedPreferences("SyvoVikStats", MODE_PRIVATE)
                        // Read-then-write of the counter through apply(); the new value is count +
                        // 1 of the value just read.
                        val count = statsPrefs.getInt("total_blocked_calls", 0)
                        statsPrefs.edit().putInt("total_blocked_calls", count + 1).apply()
                    }
                }

                // Lookup the name and category
                LaunchedEffect(phoneNumber) {
                    // Keyed on phoneNumber, which never changes for this activity, so the lookup
                    // runs once per composition and is cancelled if the composition is disposed.
                    val db = AppDatabase.getDatabase(applicationContext)
                    val cleanPhone = com.syvovik.app.utils.PhoneUtils.normalizeToE164(this@CallActivity, phoneNumber)
                    
                    try {
                        // D'abord, interroger l'API (Online)
                        val session = com.syvovik.app.data.local.SessionManager(applicationContext)
                        val token = session.getAuthToken()
                        // Any exception from the session or the request jumps to the catch below,
                        // which applies the same local-database fallback as an online miss.
                        val response = com.syvovik.app.data.remote.ApiClient.apiService.lookupNumber("Bearer $token", cleanPhone)
                        // Score and comments are kept even when the API has no caller name.
                        spamScore = response.spam_score
                        communityComments = response.comments ?: emptyList()
                        
                        // A non-null caller_name alone decides an online hit; the API path never
                        // sets callerComment, so it stays null in that case.
                        if (response.caller_name != null) {
                            callerName = response.caller_name
                            isSpam = response.is_spam
                            callerCategory = response.category
                            profilePictureUrl = response.profile_picture_url
                            isKnown = true
                        } else {
                            // Numéro non trouvé en ligne, on regarde la BD locale
                            val localId = db.callerIdDao().getCallerId(cleanPhone)
                            if (localId != null) {
                                callerName = localId.callerName
                                isSpam = localId.isBlocked
                                callerComment = localId.comment
                                callerCategory = localId.categorySlug
                                isKnown = true
                            } else {
                                // Explicitly resets fields in case an earlier run had set them.
                                callerName = "Inconnu"
                                callerComment = null
                                callerCategory = null
                                isKnown = false
                            }
                        }
                    } catch (e: Exception) {
                        // Si Offline ou erreur serveur
                        e.printStackTrace()
                        val localId = db.callerIdDao().getCallerId(cleanPhone)
                        if (localId != null) {
                            callerName = localId.callerName
                            isSpam = localId.isBlocked
                            callerComment = localId.comment
                            callerCategory = localId.categorySlug
                            isKnown = true
                        } else {
                            callerName = "Inconnu"
                            callerComment = null
                            callerCategory = null
                            isKnown = false
                        }
                    }
                    
                    // Privacy mode
                    val session = com.syvovik.app.data.local.SessionManager(applicationContext)
                    // Applied after whichever source answered, so it overrides the name and
                    // comment only. Example: with caller ID display off, a spam hit shows
                    // "Identité Masquée" but still shows the spam flag, category, score and
                    // community comments.
                    if (!session.isShowCallerIdEnabled()) {
                        callerName = "Identité Masquée"
                        callerComment = null
                    }
                }
                
                // While the dialog is up, the currentCall check below is skipped, so the activity
                // stays open after the just-rejected call disconnects; it closes only through
                // onDismiss or onSubmit.
                if (showReportDialog) {
                    com.syvovik.app.ui.components.ReportSpamDialog(
                        phoneNumber = phoneNumber,
                        onDismiss = { showReportDialog = false; finish() },
                        onSubmit = { name, category, comment, reportToCommunity ->
                            showReportDialog = false
                            // Not lifecycleScope: finish() below destroys the activity, which would
                            // cancel the blacklist write and the report.
                            kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.Main) {
                                // Runs on the main thread so the Toasts below can be shown
                                // directly from the coroutine.
                                val cleanPhone = com.syvovik.app.utils.PhoneUtils.normalizeToE164(applicationContext, phoneNumber)
                                val db = AppDatabase.getDatabase(applicationContext)
                                // The blacklist entry is written whether or not the user chose to
                                // report to the community.
                                db.callerIdDao().addToPersonalBlacklist(
                                    com.syvovik.app.data.local.PersonalBlacklist(
                                        phoneNumber = cleanPhone, name = name, note = comment
                                    )
                                )
                                android.widget.Toast.makeText(applicationContext, "Numéro ajouté à la liste noire", android.widget.Toast.LENGTH_SHORT).show()

                                // Without a token the report is silently skipped. A failed request
                                // is only printed, and the success Toast appears only after
                                // reportSpam returns without throwing.
                                if (reportToCommunity) {
                                    try {
                                        val session = com.syvovik.app.data.local.SessionManager(applicationContext)
                                        val token = session.getAuthToken()
                                        if (token != null) {
                                            // ANDROID_ID goes into the request body as device_id.
                                            val deviceId = android.provider.Settings.Secure.getString(applicationContext.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
                                            val body = mapOf(
                                                "phone_number" to cleanPhone,
                                                "name" to name,
                                                "category_slug" to category,
                                                "comment" to comment,
                                                "device_id" to deviceId
                                            )
                                            com.syvovik.app.data.remote.ApiClient.apiService.reportSpam("Bearer $token", body)
                                            android.widget.Toast.makeText(applicationContext, "Signalement envoyé !", android.widget.Toast.LENGTH_SHORT).show()
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                            finish()
                        }
                    )
                } else {
                    // Copied to a local val so the null check smart-casts; currentCall is a
                    // delegated property and cannot be smart-cast itself.
                    val call = currentCall
                    // The first composition can already close the activity. Example: if
                    // CallManager has no call yet, currentCall is null and finish() runs at once;
                    // a call in STATE_DISCONNECTED does the same.
                    if (call != null && call.state != android.telecom.Call.STATE_DISCONNECTED) {
                        // onBlock, onEndCall and onReportAndBlock all record the spam decision
                        // before acting on the call, while onAnswer does not. Block and report
                        // both reject the call, and report then sets showReportDialog, which swaps
                        // this screen for the dialog on the next recomposition.
                        CallScreen(
                            phoneNumber = phoneNumber,
                        callerName = callerName,
                        callerComment = callerComment,
                        callerCategory = callerCategory,
                        isSpam = isSpam,
                        isKnown = isKnown,
                        spamScore = spamScore,
                        communityComments = communityComments,
                        profilePictureUrl = profilePictureUrl,
                        callState = callState,
                        onAnswer = { 
                            CallManager.answerCall() 
                        },
                        onBlock = { 
                            recordSpamDecision(phoneNumber)
                            CallManager.rejectCall()
                        },
                        onEndCall = { 
                            recordSpamDecision(phoneNumber)
                            CallManager.disconnectCall()
                        },
                        onReportAndBlock = {
                            recordSpamDecision(phoneNumber)
                            CallManager.rejectCall()
                            showReportDialog = true
                        }
                        )
                    } else {
                        // Called during composition; repeated recompositions before the activity
                        // is destroyed may call it more than once.
                        finish()
                    }
                }
            }
        }
    }
}
