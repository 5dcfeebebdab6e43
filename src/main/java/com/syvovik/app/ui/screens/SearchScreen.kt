/*
 * Number lookup screen: the typed number is normalized to E.164 with PhoneUtils, sent to the
 * lookup endpoint with the stored token when there is one, and the response fills a result card
 * with name, spam score, category and comments. Blocking goes through ReportSpamDialog, whose
 * submit action is also given loadBlacklist so the list can be reloaded, while allowing goes
 * through WhitelistAddAction. The personal blacklist below is loaded on the IO dispatcher into
 * pairs of entry and optional name.
 */
package com.syvovik.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.syvovik.app.data.local.AppDatabase
import com.syvovik.app.data.local.PersonalBlacklist
import com.syvovik.app.data.local.SessionManager
import com.syvovik.app.data.remote.ApiClient
import com.syvovik.app.data.remote.LookupResponse
import com.syvovik.app.ui.components.PhoneInputField
import com.syvovik.app.ui.components.ReportSpamDialog
import com.syvovik.app.util.AnalyticsHelper
import com.syvovik.app.utils.PhoneUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Online lookup of a number, with block / allow actions and the personal blacklist below.
 */
@Composable
fun SearchScreen() {
    val context = LocalContext.current
    val db = remember { AppDatabase.getDatabase(context) }
    val coroutineScope = rememberCoroutineScope()
    var phone by remember { mutableStateOf("") }
    // Holds the number normalized at the last search; the actions and the dialog use it rather
    // than the field text, so editing the field after a search does not change their target.
    var cleanPhone by remember { mutableStateOf("") }
    // Kept as a MutableState object instead of a delegated var because it is passed into
    // WhitelistAddAction.
    val searchResult = remember { mutableStateOf<LookupResponse?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val showDialog = remember { mutableStateOf(false) }
    val personalBlacklist = remember { mutableStateOf<List<Pair<PersonalBlacklist, String?>>>(emptyList()) }
    // Each call launches a fresh IO coroutine that reloads the list; it runs once on entry and is
    // passed to the submit action.
    val loadBlacklist = { coroutineScope.launch(Dispatchers.IO) { loadBlacklistWithNames(db, context, personalBlacklist) } }

    LaunchedEffect(Unit) { loadBlacklist() }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Recherche", style = MaterialTheme.typography.headlineSmall)
        PhoneInputField(value = phone, onValueChange = { phone = it })
        Button(onClick = {
            if (phone.isBlank()) return@Button
            cleanPhone = PhoneUtils.normalizeToE164(context, phone)
            coroutineScope.launch {
                // The old result and error are cleared before the request, so a stale card
                // disappears while waiting.
                searchResult.value = null
                error = null
                try {
                    val token = SessionManager(context).getAuthToken()
                    // Guests send a null authorization argument; with a token the header value is
                    // "Bearer " followed by it.
                    searchResult.value = ApiClient.apiService.lookupNumber(token?.let { "Bearer $it" }, cleanPhone)
                    // Only reached when the lookup returns, so failed searches are not logged.
                    AnalyticsHelper.logSearchPerformed()
                } catch (e: Exception) {
                    // Any exception ends here with a generic message, and searchResult stays null
                    // so no card is shown.
                    error = "Erreur lors de la recherche. Vérifiez votre connexion."
                }
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("Rechercher") }

        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        searchResult.value?.let { result ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(result.caller_name ?: "Inconnu", style = MaterialTheme.typography.titleLarge)
                    Text(result.number)
                    // The spam score is shown in both branches; is_spam alone decides the wording.
                    if (result.is_spam) {
                        Text("⚠️ Spam signalé (score : ${result.spam_score})", color = MaterialTheme.colorScheme.error)
                    } else {
                        Text("Aucun signalement de spam (score : ${result.spam_score})")
                    }
                    result.category?.let { Text("Catégorie : $it") }
                    // A null comments list shows nothing.
                    result.comments?.forEach { Text("💬 ${it.comment} (${it.created_at})") }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = ShowDialogAction(showDialog)) { Text("Bloquer") }
                        OutlinedButton(onClick = WhitelistAddAction(coroutineScope, db, cleanPhone, context, searchResult)) { Text("Autoriser") }
                    }
                }
            }
        }

        Text("Ma liste noire", style = MaterialTheme.typography.titleMedium)
        if (personalBlacklist.value.isEmpty()) Text("Votre liste noire est vide.")
        // Each pair is an entry and an optional name; a null name shows as "Inconnu".
        personalBlacklist.value.forEach { (entry, name) ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(name ?: "Inconnu", style = MaterialTheme.typography.titleSmall)
                    Text(entry.phoneNumber)
                }
            }
        }
    }

    // Declared outside the Column so the dialog is not part of the scrolling layout; it targets
    // cleanPhone, the last searched number.
    if (showDialog.value) {
        ReportSpamDialog(
            phoneNumber = cleanPhone,
            onDismiss = DismissDialog(showDialog),
            onSubmit = BlacklistSubmitAction(coroutineScope, showDialog, db, cleanPhone, loadBlacklist, context)
        )
    }
}
