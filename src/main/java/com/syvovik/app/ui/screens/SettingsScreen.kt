/*
 * Settings screen plus the helpers it calls for uploading phone contacts, backing up the three
 * local lists and recounting them. The screen reads each preference and the cached profile from
 * SessionManager once into remembered states; when a token exists, a LaunchedEffect replaces the
 * profile fields from the server, loads rewards and starts a contact sync if auto-sync is on and
 * READ_CONTACTS is granted. Switches and buttons delegate to action objects that receive the
 * session manager and the states they touch. Backup and restore share isSyncing and syncMessage,
 * and updateTime stores a finish time in the syvovik_sync preferences and mirrors it into
 * lastBackup or lastRestore.
 */
package com.syvovik.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.syvovik.app.data.local.AppDatabase
import com.syvovik.app.data.local.SessionManager
import com.syvovik.app.data.remote.ApiClient
import com.syvovik.app.data.remote.PointsHistory
import com.syvovik.app.data.remote.PushContactItem
import com.syvovik.app.data.remote.PushContactsPayload
import com.syvovik.app.utils.NetworkDiagnostics
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Lit les contacts du téléphone et les envoie au Cloud
internal suspend fun syncContactsWithBackend(context: Context, sessionManager: SessionManager) {
    // Without a token nothing is read or sent; the user only gets a toast.
    val token = sessionManager.getAuthToken()
    if (token == null) {
        Toast.makeText(context, "Veuillez vous connecter pour synchroniser vos contacts.", Toast.LENGTH_SHORT).show()
        return
    }
    try {
        // The contacts query runs on the IO dispatcher, and the list it builds is the value
        // returned by withContext.
        val contacts = withContext(Dispatchers.IO) {
            val list = mutableListOf<PushContactItem>()
            // The projection puts the display name at index 0 and the number at index 1. Rows with
            // a null number are skipped by continue, a null name becomes an empty string, and each
            // item gets the number first and the name second; if the query returns null the list
            // stays empty and an empty payload is still pushed.
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
                null, null, null
            )?.use { c ->
                while (c.moveToNext()) list.add(PushContactItem(c.getString(1) ?: continue, c.getString(0) ?: ""))
            }
            list
        }
        // All contacts go in a single payload.
        val response = ApiClient.apiService.pushCloudContacts("Bearer $token", PushContactsPayload(contacts))
        // The response is handed to SyncResultToast on the main thread.
        withContext(Dispatchers.Main, SyncResultToast(response, context))
    } catch (e: Exception) {
        // Any failure, whether from the query or the network, is reported on the main thread
        // through showSyncErrorToast.
        withContext(Dispatchers.Main) { showSyncErrorToast(context, e) }
    }
}

// Envoie les trois listes locales au Cloud
internal suspend fun performBackup(
    token: String,
    db: AppDatabase,
    updateTime: (String) -> Unit,
    syncMessage: MutableState<String>,
    isSyncing: MutableState<Boolean>
) {
    try {
        // The DAO reads and pushes run one after another in the caller's dispatcher; if one push
        // throws, the later lists are not sent while earlier ones already were, and the catch
        // below reports an error.
        val dao = db.callerIdDao()
        val api = ApiClient.apiService
        // Blacklist and whitelist are sent as phone number lists under the key numbers, the prefix
        // list under the key prefixes.
        val results = listOf(
            api.pushCloudBlacklist("Bearer $token", mapOf("numbers" to dao.getAllPersonalBlacklist().map { it.phoneNumber })),
            api.pushCloudWhitelist("Bearer $token", mapOf("numbers" to dao.getAllPersonalWhitelist().map { it.phoneNumber })),
            api.pushCloudPrefixes("Bearer $token", mapOf("prefixes" to dao.getAllPrefixBlacklist().map { it.prefix }))
        )
        withContext(Dispatchers.Main) {
            // Each response must report success == true or status "success". If two succeed and
            // one does not, the error message is shown and no backup time is stored.
            if (results.all { it.success == true || it.status == "success" }) {
                // Stores the current time under last_backup_time and shows it through lastBackup.
                updateTime("last_backup_time")
                syncMessage.value = "Sauvegarde réussie !"
            } else {
                syncMessage.value = "Erreur lors de la sauvegarde."
            }
        }
    } catch (_: Exception) {
        withContext(Dispatchers.Main) { syncMessage.value = "Erreur lors de la sauvegarde." }
    } finally {
        // finally clears isSyncing after success, failure or exception, which re-enables both
        // cloud buttons.
        withContext(Dispatchers.Main) { isSyncing.value = false }
    }
}

// Recompte les listes locales
internal fun refreshStats(
    coroutineScope: CoroutineScope,
    db: AppDatabase,
    localBlacklistCount: MutableIntState,
    localWhitelistCount: MutableIntState
) {
    // Launches in the caller's scope and returns at once; the counts are the sizes of the full
    // lists, passed with both states to refreshStatsCounts.
    coroutineScope.launch {
        val dao = db.callerIdDao()
        refreshStatsCounts(dao.getAllPersonalBlacklist().size, dao.getAllPersonalWhitelist().size, localBlacklistCount, localWhitelistCount)
    }
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is toggleable and the Switch gets onCheckedChange = null, so the switch only
    // displays the state and the row is the single tap target.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun SectionTitle(text: String) {
    // Each section starts with a divider above its title.
    HorizontalDivider(Modifier.padding(vertical = 8.dp))
    Text(text, style = MaterialTheme.typography.titleMedium)
}

/**
 * The opt-in is needed for ExposedDropdownMenuBox in the edit dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sessionManager = remember { SessionManager(context) }
    val db = remember { AppDatabase.getDatabase(context) }
    // Read once; a login or logout while this screen stays composed does not change it. It decides
    // between the profile and guest blocks, whether the LaunchedEffect makes remote calls, and
    // whether the account section appears.
    val token = remember { sessionManager.getAuthToken() }

    // Each switch state is seeded from SessionManager once; its toggle object receives both the
    // session manager and the state.
    val blockHidden = remember { mutableStateOf(sessionManager.isBlockHiddenNumbersEnabled()) }
    val blockUnknown = remember { mutableStateOf(sessionManager.isBlockUnknownNumbersEnabled()) }
    val notifyBlocks = remember { mutableStateOf(sessionManager.isNotifyBlocksEnabled()) }
    val showCallerId = remember { mutableStateOf(sessionManager.isShowCallerIdEnabled()) }
    val silenceCalls = remember { mutableStateOf(sessionManager.isSilenceCallsEnabled()) }
    val strictWhitelist = remember { mutableStateOf(sessionManager.isStrictWhitelistEnabled()) }
    val isAutoSyncContacts = remember { mutableStateOf(sessionManager.isAutoSyncContactsEnabled()) }

    val syncMessage = remember { mutableStateOf("") }
    val isSyncing = remember { mutableStateOf(false) }
    val localBlacklistCount = remember { mutableIntStateOf(0) }
    val localWhitelistCount = remember { mutableIntStateOf(0) }
    val syncPrefs = remember { context.getSharedPreferences("syvovik_sync", Context.MODE_PRIVATE) }
    // Both times stay null until one has been stored, which hides their lines below.
    val lastBackup = remember { mutableStateOf(syncPrefs.getString("last_backup_time", null)) }
    val lastRestore = remember { mutableStateOf(syncPrefs.getString("last_restore_time", null)) }
    // Formats the current time as dd/MM/yyyy HH:mm with the French locale and saves it
    // asynchronously with apply. Only last_backup_time updates lastBackup; any other key, such as
    // last_restore_time, updates lastRestore.
    val updateTime: (String) -> Unit = { key ->
        val now = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(Date())
        syncPrefs.edit().putString(key, now).apply()
        (if (key == "last_backup_time") lastBackup else lastRestore).value = now
    }

    // Cached values show at once; null text fields become empty strings and are overwritten when a
    // server profile arrives.
    val userName = remember { mutableStateOf(sessionManager.getUserName() ?: "") }
    val userFirstName = remember { mutableStateOf(sessionManager.getUserFirstName() ?: "") }
    val userLastName = remember { mutableStateOf(sessionManager.getUserLastName() ?: "") }
    val userPhone = remember { mutableStateOf(sessionManager.getUserPhone() ?: "") }
    val userProfilePic = remember { mutableStateOf(sessionManager.getUserProfilePic() ?: "") }
    val userPrivacyLevel = remember { mutableStateOf(sessionManager.getUserPrivacyLevel()) }
    val userPoints = remember { mutableStateOf(sessionManager.getUserPoints()) }
    val isPremium = remember { mutableStateOf(sessionManager.isUserPremium()) }
    val rewards = remember { mutableStateOf<List<PointsHistory>>(emptyList()) }
    val showEditDialog = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val diagnostic = remember { mutableStateOf("") }

    // Registered during composition as the activity result API requires. A grant launches
    // PermissionResultSync in scope; a refusal only shows a toast.
    val contactsPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scope.launch(block = PermissionResultSync(context, sessionManager))
        else Toast.makeText(context, "Accès aux contacts refusé.", Toast.LENGTH_SHORT).show()
    }

    // Recounts the local lists for every user, then returns early for guests, so guests never
    // reach the remote calls or the automatic contact sync here.
    LaunchedEffect(Unit) {
        refreshStats(scope, db, localBlacklistCount, localWhitelistCount)
        if (token == null) return@LaunchedEffect
        try {
            // A null profile leaves the cached values. Profile and rewards share one try, so if
            // the profile call throws, rewards are not loaded; errors from either call are caught
            // and dropped.
            ApiClient.apiService.getProfile("Bearer $token").profile?.let { p ->
                userName.value = p.display_name
                userFirstName.value = p.first_name
                userLastName.value = p.last_name
                userPhone.value = p.phone_number
                userProfilePic.value = p.profile_picture_url
                userPrivacyLevel.value = p.privacy_level
                userPoints.value = p.points_score
                isPremium.value = p.is_premium
            }
            // A null history becomes an empty list.
            rewards.value = ApiClient.apiService.getRewards("Bearer $token").history ?: emptyList()
        } catch (_: Exception) {
        }
        // Synchronisation automatique des contacts à l'ouverture
        if (isAutoSyncContacts.value &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
        ) syncContacts(context, sessionManager)
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text("Paramètres", style = MaterialTheme.typography.headlineSmall)

        // Profil
        SectionTitle("Profil")
        // Guests see the guest label and a button that calls onLogout instead of the profile
        // block.
        if (token != null) {
            Text(userName.value, style = MaterialTheme.typography.titleLarge)
            Text("Points : ${userPoints.value}")
            Text(if (isPremium.value) "Compte Premium" else "Compte standard")
            rewards.value.forEach { Text("${it.action_title} : +${it.points_awarded}") }
            Button(onClick = { showEditDialog.value = true }) { Text("Modifier le profil") }
        } else {
            Text("Mode invité")
            Button(onClick = onLogout) { Text("Se connecter") }
        }

        // Blocage
        SectionTitle("Blocage")
        // Each toggle object receives the session manager and the state it flips.
        SettingSwitch("Bloquer les numéros masqués", blockHidden.value, BlockHiddenToggle(sessionManager, blockHidden))
        SettingSwitch("Bloquer les numéros inconnus", blockUnknown.value, BlockUnknownToggle(sessionManager, blockUnknown))
        SettingSwitch("Notifier les blocages", notifyBlocks.value, NotifyBlocksToggle(sessionManager, notifyBlocks))
        SettingSwitch("Afficher l'identité de l'appelant", showCallerId.value, ShowCallerIdToggle(sessionManager, showCallerId))
        SettingSwitch("Mode silencieux", silenceCalls.value, SilenceCallsToggle(sessionManager, silenceCalls))
        SettingSwitch("Liste blanche stricte", strictWhitelist.value, StrictWhitelistToggle(sessionManager, strictWhitelist))

        // Contacts
        SectionTitle("Contacts")
        // Unlike the other toggles, this one also gets the context, the scope and the contacts
        // permission launcher.
        SettingSwitch(
            "Synchronisation automatique des contacts", isAutoSyncContacts.value,
            AutoSyncContactsToggle(context, sessionManager, scope, contactsPermissionLauncher, isAutoSyncContacts)
        )
        // Also given the permission launcher, alongside the context, scope and session manager.
        OutlinedButton(onClick = SyncContactsRequest(context, scope, contactsPermissionLauncher, sessionManager)) {
            Text("Synchroniser maintenant")
        }

        // Sauvegarde Cloud
        SectionTitle("Sauvegarde Cloud")
        // Counts filled in by refreshStats.
        Text("Liste noire : ${localBlacklistCount.intValue} · Liste blanche : ${localWhitelistCount.intValue}")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both cloud buttons are disabled while isSyncing is true.
            Button(
                onClick = CloudSyncBackupAction(sessionManager, scope, syncMessage, isSyncing, db, updateTime),
                enabled = !isSyncing.value
            ) { Text("Sauvegarder") }
            // Restore additionally gets the context and both count states.
            Button(
                onClick = CloudSyncRestoreAction(
                    sessionManager, scope, syncMessage, isSyncing, context, db, updateTime, localBlacklistCount, localWhitelistCount
                ),
                enabled = !isSyncing.value
            ) { Text("Restaurer") }
        }
        // syncMessage starts empty, so no line shows until a backup or restore has reported.
        if (syncMessage.value.isNotEmpty()) Text(syncMessage.value)
        lastBackup.value?.let { Text("Dernière sauvegarde : $it") }
        lastRestore.value?.let { Text("Dernière restauration : $it") }

        // Diagnostic
        SectionTitle("Réseau")
        // Gathers network info and a ping to the server: a ping of 42 shows "42 ms", a negative
        // one such as -1 shows "échec", and a missing generation or carrier shows as a dash.
        OutlinedButton(onClick = {
            scope.launch {
                val info = NetworkDiagnostics.getNetworkInfo(context)
                val ping = NetworkDiagnostics.measureCloudPing()
                diagnostic.value = "Type : ${info.type}\nGénération : ${info.generation ?: "-"}\n" +
                    "Opérateur : ${info.carrierName ?: "-"}\nPing Cloud : ${if (ping >= 0) "$ping ms" else "échec"}"
            }
        }) { Text("Diagnostic réseau") }
        if (diagnostic.value.isNotEmpty()) Text(diagnostic.value)

        // Liens
        SectionTitle("À propos")
        // Page names are appended directly to ApiClient.SERVER_BASE_URL.
        TextButton(onClick = OpenPrivacyPolicyAction(ApiClient.SERVER_BASE_URL + "privacy.html", context)) {
            Text("Politique de confidentialité")
        }
        TextButton(onClick = OpenGdprAction(ApiClient.SERVER_BASE_URL + "gdpr.html", context)) { Text("Mes données (RGPD)") }
        TextButton(onClick = OpenMoreAppsAction("https://play.google.com/store/apps/developer?id=SyvoVik", context)) {
            Text("Plus d'applications")
        }
        // The support action gets the app's version name from the package manager, read during
        // composition; a null version becomes an empty string.
        TextButton(
            onClick = SendSupportEmailAction(
                context, "support@syvovik.com",
                context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
            )
        ) { Text("Contacter le support") }

        // Compte
        if (token != null) {
            SectionTitle("Compte")
            // The session is cleared before onLogout runs, so the stored session is gone by the
            // time navigation happens.
            OutlinedButton(onClick = {
                sessionManager.clearSession()
                onLogout()
            }) { Text("Se déconnecter") }
            TextButton(onClick = { showDeleteDialog.value = true }) {
                Text("Supprimer mon compte", color = MaterialTheme.colorScheme.error)
            }
        }
    }

    // The draft states are remembered inside this if, so they are created from the current profile
    // values each time the dialog opens and discarded when it closes.
    if (showEditDialog.value) {
        val pseudo = remember { mutableStateOf(userName.value) }
        val first = remember { mutableStateOf(userFirstName.value) }
        val last = remember { mutableStateOf(userLastName.value) }
        val phone = remember { mutableStateOf(userPhone.value) }
        val privacy = remember { mutableStateOf(userPrivacyLevel.value) }
        val isPrivacyExpanded = remember { mutableStateOf(false) }
        // The password draft always starts empty.
        val password = remember { mutableStateOf("") }
        // Dismissal outside the buttons goes to EditProfileDismissNoOp; the buttons close the
        // dialog by clearing showEditDialog.
        AlertDialog(
            onDismissRequest = EditProfileDismissNoOp,
            title = { Text("Modifier le profil") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    OutlinedTextField(pseudo.value, { pseudo.value = it }, label = { Text("Pseudo") })
                    OutlinedTextField(first.value, { first.value = it }, label = { Text("Prénom") })
                    OutlinedTextField(last.value, { last.value = it }, label = { Text("Nom") })
                    OutlinedTextField(phone.value, { phone.value = it }, label = { Text("Téléphone") })
                    // The menu content is built by EditProfileDialogPrivacyMenu from the privacy
                    // draft and the expanded flag, then invoked with this menu box scope.
                    ExposedDropdownMenuBox(isPrivacyExpanded.value, { isPrivacyExpanded.value = it }) {
                        EditProfileDialogPrivacyMenu(privacy, isPrivacyExpanded)(this)
                    }
                    OutlinedTextField(
                        password.value, EditProfileDialogPasswordChange(password),
                        label = { Text("Nouveau mot de passe") }, visualTransformation = PasswordVisualTransformation()
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // All drafts are passed, with null as the eighth argument, followed by the
                        // context and every profile state.
                        updateProfile(
                            sessionManager, pseudo.value, first.value, last.value, phone.value, privacy.value, password.value, null,
                            context, userPoints, isPremium, userProfilePic, userName, userFirstName, userLastName, userPhone, userPrivacyLevel
                        )
                        // The dialog closes only after updateProfile returns; if it throws, this
                        // line is skipped and the dialog stays open.
                        showEditDialog.value = false
                    }
                }) { Text("Enregistrer") }
            },
            dismissButton = { TextButton(onClick = { showEditDialog.value = false }) { Text("Annuler") } }
        )
    }

    // The dialog flag is cleared before deleteAccountAndLogout is launched, so the dialog closes
    // at once and cannot start a second deletion.
    if (showDeleteDialog.value) {
        AlertDialog(
            onDismissRequest = DeleteAccountDismissNoOp,
            title = { Text("Supprimer mon compte ?") },
            text = { Text("Votre compte et vos données seront définitivement supprimés.") },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog.value = false
                    scope.launch { deleteAccountAndLogout(sessionManager, context, onLogout) }
                }) { Text("Supprimer") }
            },
            dismissButton = { TextButton(onClick = { showDeleteDialog.value = false }) { Text("Annuler") } }
        )
    }
}
