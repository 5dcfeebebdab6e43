/*
 * Starts the app: the activity logs an app open, schedules a background sync and shows a Compose
 * flow that picks onboarding, sign-in or the main screen from values stored by SessionManager. The
 * main screen is a four-tab scaffold that can also open a blacklist sub-screen. It asks for the
 * default dialer role and, on Android 13 and later, for notification permission. When an auth
 * token is stored, it sends the device's FCM token to the API.
 */
package com.syvovik.app

import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.syvovik.app.ui.screens.BlacklistScreen
import com.syvovik.app.ui.screens.HistoryScreen
import com.syvovik.app.ui.screens.HomeScreen
import com.syvovik.app.ui.screens.SearchScreen
import com.syvovik.app.ui.screens.SettingsScreen
import kotlinx.coroutines.launch

@Composable
fun MainScreen(onLogout: () -> Unit = {}) {
    // Index into both items and icons, so the two lists must keep the same length and order, since
    // forEachIndexed reads icons[index].
    var selectedItem by remember { mutableIntStateOf(0) }
    val items = listOf("Bouclier", "Recherche", "Historique", "Paramètres")
    val icons = listOf(Icons.Filled.Home, Icons.Filled.Search, Icons.Filled.History, Icons.Filled.Settings)
    
    // -------------------------------------------------------------
    // Rôle Android de téléphone par défaut (ROLE_DIALER)
    // -------------------------------------------------------------
    val context = androidx.compose.ui.platform.LocalContext.current
    val roleManager = context.getSystemService(Context.ROLE_SERVICE) as RoleManager
    
    // On suit si l'application détient le rôle de téléphone par défaut
    var isProtectionActive by remember { mutableStateOf(roleManager.isRoleHeld(RoleManager.ROLE_DIALER)) }
    
    // Only RESULT_OK sets isProtectionActive; any other result leaves it unchanged and shows a
    // long toast asking the user to set the app as default.
    val roleLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            isProtectionActive = true
            Toast.makeText(context, "SyvoVik est maintenant le Téléphone par défaut !", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "Vous devez définir l'application par défaut pour voir notre écran d'appel.", Toast.LENGTH_LONG).show()
        }
    }

    // État de navigation entre les onglets et les sous-écrans
    var subScreen by remember { mutableStateOf<String?>(null) }
    // Passed to HistoryScreen and reset to false on every tab click.
    var historyFilterBlocked by remember { mutableStateOf(false) }
    // Written by the Home and History callbacks just before subScreen becomes "blacklist", so
    // BlacklistScreen opens on the requested tab.
    var blacklistInitialTab by remember { mutableIntStateOf(0) }

    // Notification permission request (Android 13+)
    val notificationPermissionLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
        }
    )

    // The Unit key runs this once each time MainScreen enters composition. The POST_NOTIFICATIONS
    // request is made only on API 33 and later, where that runtime permission exists.
    LaunchedEffect(Unit) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
        // Dès que l'utilisateur est sur le Main Screen, on transmet son token FCM
        val sessionManager = com.syvovik.app.data.local.SessionManager(context)
        val authToken = sessionManager.getAuthToken()
        // Users without a stored token, such as guests, never send an FCM token.
        if (authToken != null) {
            com.google.firebase.messaging.FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val deviceToken = task.result
                    // GlobalScope keeps the upload running even if MainScreen leaves composition.
                    // Any exception is caught and printed, so a failed upload does not crash the
                    // app.
                    kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                        try {
                            updateFcmToken(authToken, deviceToken)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                // Clicking a tab also clears subScreen and the history filter, so choosing any tab
                // closes an open blacklist.
                items.forEachIndexed { index, item ->
                    NavigationBarItem(
                        icon = { Icon(icons[index], contentDescription = item) },
                        label = { Text(item) },
                        selected = selectedItem == index,
                        onClick = {
                            selectedItem = index
                            subScreen = null
                            historyFilterBlocked = false
                        }
                    )
                }
            }
        }
    ) { innerPadding ->
        Surface(
            modifier = Modifier.padding(innerPadding),
            color = MaterialTheme.colorScheme.background
        ) {
            // subScreen is checked first, so the blacklist covers whichever tab is selected. Its
            // onBack only clears subScreen and returns to that tab.
            when {
                subScreen == "blacklist" -> BlacklistScreen(
                    initialTab = blacklistInitialTab,
                    onBack = { subScreen = null }
                )
                selectedItem == 0 -> HomeScreen(
                    isProtectionActive = isProtectionActive,
                    onActivateProtection = {
                        roleLauncher.launch(roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER))
                    },
                    onOpenBlacklist = { tab ->
                        blacklistInitialTab = tab
                        subScreen = "blacklist"
                    }
                )
                selectedItem == 1 -> SearchScreen()
                // Opening the blacklist from History also selects tab 0. Going back therefore
                // lands on Bouclier, not Historique.
                selectedItem == 2 -> HistoryScreen(
                    filterBlocked = historyFilterBlocked,
                    onOpenBlacklist = { tab ->
                        blacklistInitialTab = tab
                        selectedItem = 0
                        subScreen = "blacklist"
                    }
                )
                else -> SettingsScreen(onLogout = onLogout)
            }
        }
    }
}

/**
 * Both flags are read from SessionManager once, on first composition. After that, only the
 * callbacks below change them. The first matching branch wins, so onboarding comes before auth and
 * auth comes before the main screen.
 */
@Composable
fun MainAppFlow() {
val context = androidx.compose.ui.platform.LocalContext.current
val sessionManager = androidx.compose.runtime.remember { com.syvovik.app.data.local.SessionManager(context) }
val rateUsManager = androidx.compose.runtime.remember { com.syvovik.app.utils.RateUsManager(context) }

androidx.compose.runtime.LaunchedEffect(Unit) {
rateUsManager.initFirstOpenDate()
}

val hasSeenOnboarding = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(sessionManager.hasSeenOnboarding()) }
// True only when there is no stored token and guest mode is off. For example, a guest with no
// token gets false and goes straight to MainScreen.
val showAuthScreen = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(sessionManager.getAuthToken() == null && !sessionManager.isGuest()) }

when {
// Finishing onboarding leads to the auth screen. Skipping it turns on guest mode and leads to the
// main screen.
!hasSeenOnboarding.value -> {
com.syvovik.app.ui.screens.OnboardingScreen(
onFinish = { 
hasSeenOnboarding.value = true 
showAuthScreen.value = true
},
onSkip = {
hasSeenOnboarding.value = true
showAuthScreen.value = false
sessionManager.setGuestMode(true)
}
)
}
// Both callbacks only hide this screen, which drops the flow into the main screen.
showAuthScreen.value -> {
com.syvovik.app.ui.screens.AuthScreen(
onBackClick = { showAuthScreen.value = false },
onSkipClick = { showAuthScreen.value = false }
)
}
else -> {
// Keyed on Unit inside this branch, so the rate-us check runs again each time the branch is
// re-entered, for example after leaving the auth screen.
androidx.compose.runtime.LaunchedEffect(Unit) {
 rateUsManager.checkAndShowRateUsDialog()
}
// Logging out shows the auth screen, which removes MainScreen from composition. Its remembered
// state, such as the selected tab, starts again at 0 when it returns.
MainScreen(
onLogout = { showAuthScreen.value = true }
)
}
}
}

/**
 * Sends the device's FCM token to the API for the signed-in user.
 */
suspend fun updateFcmToken(authToken: String, deviceToken: String) {
    // The token is sent with a "Bearer " prefix, and the body holds the device token under the key
    // fcm_token.
    com.syvovik.app.data.remote.ApiClient.apiService.updateFcmToken("Bearer $authToken", mapOf("fcm_token" to deviceToken))
}

class MainActivity : androidx.activity.ComponentActivity() {
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        com.syvovik.app.util.AnalyticsHelper.logAppOpen()
        // Community rules and the personal lists are synced in the background twice a day.
        val syncRequest = androidx.work.PeriodicWorkRequestBuilder<com.syvovik.app.service.SyncWorker>(12, java.util.concurrent.TimeUnit.HOURS)
            .setConstraints(androidx.work.Constraints.Builder().setRequiredNetworkType(androidx.work.NetworkType.CONNECTED).build())
            .build()
        // Under a unique name with KEEP, so calling this on every onCreate keeps an existing
        // 12-hour schedule instead of replacing or restarting it. The network constraint delays
        // each run until a connection is available.
        androidx.work.WorkManager.getInstance(this)
            .enqueueUniquePeriodicWork("syvovik_sync", androidx.work.ExistingPeriodicWorkPolicy.KEEP, syncRequest)
        setContent {
            com.syvovik.app.ui.theme.SyvoVikTheme {
                MainAppFlow()
            }
        }
    }
}
