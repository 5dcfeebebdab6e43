/*
 * Shows and edits three personal call filters kept in the app database: blocked numbers, blocked
 * prefixes and allowed numbers, each on its own tab. BlacklistScreen holds the three lists as
 * Compose state and fills them through refreshLists, both on first composition and after every
 * delete or save. Adding or editing goes through AddEditFilterDialog. Its onSave callback writes
 * the entry on the IO dispatcher. Saving a blocked number or prefix also writes a matching spam
 * rule, while saving an allowed number deletes any rule stored under that number.
 */
package com.syvovik.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.syvovik.app.data.local.AppDatabase
import com.syvovik.app.data.local.PersonalBlacklist
import com.syvovik.app.data.local.PersonalWhitelist
import com.syvovik.app.data.local.PrefixBlacklist
import com.syvovik.app.ui.components.PhoneInputField
import com.syvovik.app.utils.PhoneUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts the tab bar, the list for the selected tab, an add button and the add/edit dialog, and
 * calls onBack only from the back arrow. initialTab is read once, when selectedTab is first
 * remembered, so a later change to the argument does not move the screen to another tab.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlacklistScreen(
    onBack: () -> Unit,
    initialTab: Int = 0
) {
    val context = LocalContext.current
    // remember keeps the same database handle across recompositions instead of calling getDatabase
    // again on each one.
    val db = remember { AppDatabase.getDatabase(context) }
    // Every database job on this screen runs in this scope, including those started by
    // refreshLists, so it is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Tab indexes are 0 for blocked numbers, 1 for prefixes and 2 for allowed numbers. The list
    // branch, the dialog wording and the save branch all switch on this same value, and a value
    // outside 0..2 shows no list.
    var selectedTab by remember { mutableStateOf(initialTab) }
    // The order of the titles must match those indexes, since each Tab takes its position in this
    // list as its index.
    val tabs = listOf("Liste Noire", "Préfixes", "Liste Blanche")

    // The three lists are MutableState objects rather than delegated vars so they can be handed to
    // refreshLists, which replaces their values from outside this function. They start empty, so
    // the empty message shows until the first load ends.
    val blacklist = remember { mutableStateOf<List<PersonalBlacklist>>(emptyList()) }
    val prefixList = remember { mutableStateOf<List<PrefixBlacklist>>(emptyList()) }
    val whitelist = remember { mutableStateOf<List<PersonalWhitelist>>(emptyList()) }

    var showDialog by remember { mutableStateOf(false) }
    // Null means the dialog is adding. Otherwise it holds the row whose edit icon was tapped,
    // taken from the current tab's list, and the save code casts it back to that tab's type.
    var editingEntry by remember { mutableStateOf<Any?>(null) } // PersonalBlacklist, PrefixBlacklist, or PersonalWhitelist

    // Keyed on Unit, so the lists load once when the screen enters composition; later reloads come
    // from the delete and save handlers.
    LaunchedEffect(Unit) {
        refreshLists(scope, db, context, blacklist, prefixList, whitelist)
    }

    // The add button clears editingEntry before opening the dialog, because dismissing the dialog
    // leaves the last edited entry in place and the dialog would otherwise reopen in edit mode.
    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = { Text("Filtres") },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer,
                        titleContentColor = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                )
                // Tapping a tab only changes selectedTab; nothing is reloaded, since all three
                // lists are already held in memory.
                TabRow(selectedTabIndex = selectedTab) {
                    tabs.forEachIndexed { index, title ->
                        Tab(
                            selected = selectedTab == index,
                            onClick = { selectedTab = index },
                            text = { Text(title) }
                        )
                    }
                }
            }
        },
        floatingActionButton = {
            FloatingActionButton(onClick = {
                editingEntry = null
                showDialog = true
            }) {
                Icon(Icons.Default.Add, "Ajouter")
            }
        }
    ) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize()) {
            // Each branch builds the same card list and differs only in the title and subtitles it
            // passes, the colour flag and which DAO delete runs.
            when (selectedTab) {
                0 -> { // Liste Noire
                    if (blacklist.value.isEmpty()) {
                        EmptyListMessage("Votre liste noire est vide.")
                    } else {
                        LazyColumn(
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // When the name is blank, the title falls back to the number in E.164
                            // form, so the number then appears twice, as title and first subtitle.
                            // Names filled in by refreshLists from contacts or the caller ID table
                            // count as non-blank.
                            items(blacklist.value) { entry ->
                                FilterCard(
                                    title = entry.name.ifBlank { PhoneUtils.normalizeToE164(context, entry.phoneNumber) },
                                    subtitle1 = PhoneUtils.normalizeToE164(context, entry.phoneNumber),
                                    subtitle2 = entry.note,
                                    addedAt = entry.addedAt,
                                    isErrorColor = true,
                                    onDelete = {
                                        scope.launch(Dispatchers.IO) {
                                            // The row delete and the rule removal both use the
                                            // number as stored, not the E.164 form shown on the
                                            // card.
                                            db.callerIdDao().deletePersonalBlacklist(entry)
                                            // Supprime aussi la règle correspondante de la table unifiée
                                            db.spamRuleDao().deleteByPhone(entry.phoneNumber)
                                            // The deletes finish before the reload starts.
                                            // refreshLists launches its own IO coroutine and
                                            // writes the three lists back on the main thread.
                                            withContext(Dispatchers.Main) { refreshLists(scope, db, context, blacklist, prefixList, whitelist) }
                                        }
                                    },
                                    onEdit = {
                                        editingEntry = entry
                                        showDialog = true
                                    }
                                )
                            }
                        }
                    }
                }
                1 -> { // Préfixes
                    if (prefixList.value.isEmpty()) {
                        EmptyListMessage("Aucun préfixe bloqué.")
                    } else {
                        LazyColumn(
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // A prefix card shows the prefix as its title and the note, if any, as
                            // its only subtitle.
                            items(prefixList.value) { entry ->
                                FilterCard(
                                    title = entry.prefix,
                                    subtitle1 = entry.note,
                                    subtitle2 = null,
                                    addedAt = entry.addedAt,
                                    isErrorColor = true,
                                    onDelete = {
                                        scope.launch(Dispatchers.IO) {
                                            db.callerIdDao().deletePrefixBlacklist(entry)
                                            withContext(Dispatchers.Main) { refreshLists(scope, db, context, blacklist, prefixList, whitelist) }
                                        }
                                    },
                                    onEdit = {
                                        editingEntry = entry
                                        showDialog = true
                                    }
                                )
                            }
                        }
                    }
                }
                2 -> { // Liste Blanche
                    if (whitelist.value.isEmpty()) {
                        EmptyListMessage("Votre liste blanche est vide.")
                    } else {
                        LazyColumn(
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Allowed numbers use the same card with isErrorColor false, so the
                            // title is drawn in the primary colour instead of the error colour.
                            // Their name is nullable, hence orEmpty before the blank check.
                            items(whitelist.value) { entry ->
                                FilterCard(
                                    title = entry.name.orEmpty().ifBlank { PhoneUtils.normalizeToE164(context, entry.phoneNumber) },
                                    subtitle1 = PhoneUtils.normalizeToE164(context, entry.phoneNumber),
                                    subtitle2 = entry.note,
                                    addedAt = entry.addedAt,
                                    isErrorColor = false,
                                    onDelete = {
                                        scope.launch(Dispatchers.IO) {
                                            db.callerIdDao().deletePersonalWhitelist(entry)
                                            withContext(Dispatchers.Main) { refreshLists(scope, db, context, blacklist, prefixList, whitelist) }
                                        }
                                    },
                                    onEdit = {
                                        editingEntry = entry
                                        showDialog = true
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }

        // The dialog is in composition only while showDialog is true, so its remembered fields are
        // rebuilt from initialEntry each time it opens.
        if (showDialog) {
            AddEditFilterDialog(
                currentTab = selectedTab,
                initialEntry = editingEntry,
                onDismiss = { showDialog = false },
                onSave = { primaryValue, name, note ->
                    scope.launch(Dispatchers.IO) {
                        // selectedTab and editingEntry are read when the coroutine runs, not when
                        // Save was tapped. The dialog stays open until the main-thread block below
                        // closes it.
                        val isEdit = editingEntry != null
                        when (selectedTab) {
                            0 -> {
                                // Name and note are stored as entered, blanks included, while the
                                // matching SpamRule below turns blank ones into null.
                                val entry = PersonalBlacklist(
                                    phoneNumber = primaryValue,
                                    // An edit keeps the date the entry was added on.
                                    addedAt = (editingEntry as? PersonalBlacklist)?.addedAt ?: System.currentTimeMillis(),
                                    name = name,
                                    note = note
                                )
                                if (isEdit) {
                                    // The number itself may have been edited: the old row goes and the new one is written.
                                    (editingEntry as PersonalBlacklist).let { db.callerIdDao().deletePersonalBlacklist(it); db.spamRuleDao().deleteByPhone(it.phoneNumber) }
                                    // The insert comes after both deletes, so an edit that keeps
                                    // the same number does not remove the row just written. The
                                    // rule for the new number is added after this branch, so the
                                    // previous number is left with no rule.
                                    db.callerIdDao().insertPersonalBlacklist(entry)
                                } else {
                                    db.callerIdDao().insertPersonalBlacklist(entry)
                                }
                                // Synchronisation croisée
                                db.spamRuleDao().insert(
                                    com.syvovik.app.data.local.SpamRule(
                                        pattern = primaryValue,
                                        isPrefix = false,
                                        name = name.ifBlank { null },
                                        note = note.ifBlank { null },
                                        isPersonal = true,
                                        addedAt = entry.addedAt
                                    )
                                )
                            }
                            // Prefix entries carry no name. The dialog hides the name field on
                            // this tab, and the name argument is not used here.
                            1 -> {
                                // The prefix field is disabled when editing, so primaryValue is
                                // the edited row's prefix, and the entry keeps its original
                                // addedAt as numbers do.
                                val entry = PrefixBlacklist(prefix = primaryValue, note = note.ifBlank { null }, addedAt = (editingEntry as? PrefixBlacklist)?.addedAt ?: System.currentTimeMillis())
                                if (isEdit) {
                                    db.callerIdDao().insertPrefixBlacklist(entry)
                                } else {
                                    db.callerIdDao().insertPrefixBlacklist(entry)
                                }
                                // Synchronisation croisée
                                db.spamRuleDao().insert(
                                    com.syvovik.app.data.local.SpamRule(
                                        pattern = primaryValue,
                                        isPrefix = true,
                                        note = note.ifBlank { null },
                                        isPersonal = true,
                                        addedAt = entry.addedAt
                                    )
                                )
                            }
                            // Allowed numbers store a blank name and note as null, unlike the
                            // blocked-number entry built above.
                            2 -> {
                                val entry = PersonalWhitelist(
                                    phoneNumber = primaryValue,
                                    name = name.ifBlank { null },
                                    note = note.ifBlank { null },
                                    addedAt = (editingEntry as? PersonalWhitelist)?.addedAt ?: System.currentTimeMillis()
                                )
                                // As for blocked numbers, an edit deletes the old row before
                                // inserting, since the number may have changed. After the insert,
                                // any spam rule stored under the saved number is deleted.
                                if (isEdit) {
                                    db.callerIdDao().deletePersonalWhitelist(editingEntry as PersonalWhitelist)
                                    db.callerIdDao().insertPersonalWhitelist(entry)
                                } else {
                                    db.callerIdDao().insertPersonalWhitelist(entry)
                                }
                                // Synchronisation croisée
                                db.spamRuleDao().deleteByPhone(primaryValue)
                            }
                        }
                        // The reload and the state changes run on the main thread. Clearing
                        // editingEntry after the save makes the next add start from an empty
                        // dialog.
                        withContext(Dispatchers.Main) {
                            refreshLists(scope, db, context, blacklist, prefixList, whitelist)
                            showDialog = false
                            editingEntry = null
                        }
                    }
                }
            )
        }
    }
}

/**
 * Centres a single line of text in all the available space, and is shown in place of a list that
 * has no rows.
 */
@Composable
fun EmptyListMessage(message: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(message)
    }
}

/**
 * Draws one filter row: a title coloured by isErrorColor, up to two optional subtitles, the date
 * added, and edit and delete buttons. The buttons call back into the screen, which does the
 * database work. A null subtitle is skipped along with its spacing, but an empty string still
 * takes a line.
 */
@Composable
fun FilterCard(
    title: String,
    subtitle1: String?,
    subtitle2: String?,
    addedAt: Long,
    isErrorColor: Boolean,
    onDelete: () -> Unit,
    onEdit: () -> Unit
) {
    // The formatter follows the device locale and time zone and is rebuilt on each recomposition.
    // addedAt is in milliseconds since the epoch, as System.currentTimeMillis() gives when entries
    // are created here, and the pattern prints day/month/year followed by 24-hour time.
    val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
    val dateStr = sdf.format(Date(addedAt))

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Row(
            modifier = Modifier.padding(16.dp).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all the width left after the two 32 dp buttons, so
            // a long title wraps rather than pushing the buttons off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    color = if (isErrorColor) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                )
                if (subtitle1 != null) {
                    Spacer(Modifier.height(2.dp))
                    Text(text = subtitle1, style = MaterialTheme.typography.bodyMedium)
                }
                if (subtitle2 != null) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = subtitle2,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "Ajouté le $dateStr",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            IconButton(onClick = onEdit, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.Edit, "Modifier", tint = MaterialTheme.colorScheme.primary)
            }
            Spacer(Modifier.width(8.dp))
            IconButton(onClick = onDelete, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.Delete, "Supprimer", tint = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/**
 * Collects the main value for the current tab (number or prefix), an optional name and an optional
 * note, and passes them to onSave as entered; it writes nothing itself. initialEntry selects edit
 * mode and prefills the fields, and currentTab picks the title, the labels and which fields show.
 */
@Composable
fun AddEditFilterDialog(
    currentTab: Int,
    initialEntry: Any?,
    onDismiss: () -> Unit,
    onSave: (primaryValue: String, name: String, note: String) -> Unit
) {
    // Fields start from initialEntry's values according to its runtime type, or empty when adding.
    // remember has no key, so a different initialEntry arriving while the dialog stays open would
    // not reset them.
    var primaryKey by remember { mutableStateOf(
        when (initialEntry) {
            is PersonalBlacklist -> initialEntry.phoneNumber
            is PrefixBlacklist -> initialEntry.prefix
            is PersonalWhitelist -> initialEntry.phoneNumber
            else -> ""
        }
    ) }
    // Prefix entries have no name, so the name field starts empty for them. If refreshLists filled
    // in a blank name from contacts or the caller ID table, that name appears here and is stored
    // when the user saves.
    var name by remember { mutableStateOf(
        when (initialEntry) {
            is PersonalBlacklist -> initialEntry.name ?: ""
            is PersonalWhitelist -> initialEntry.name ?: ""
            else -> ""
        }
    ) }
    var note by remember { mutableStateOf(
        when (initialEntry) {
            is PersonalBlacklist -> initialEntry.note ?: ""
            is PrefixBlacklist -> initialEntry.note ?: ""
            is PersonalWhitelist -> initialEntry.note ?: ""
            else -> ""
        }
    ) }

    // Any tab other than 0 and 1 gets the allowed-number wording.
    val titleStr = when (currentTab) {
        0 -> if (initialEntry == null) "Bloquer un numéro" else "Modifier le numéro bloqué"
        1 -> if (initialEntry == null) "Bloquer un préfixe ou pays" else "Modifier le préfixe"
        else -> if (initialEntry == null) "Autoriser un numéro" else "Modifier le numéro autorisé"
    }

    val primaryLabel = when (currentTab) {
        1 -> "Préfixe ou code pays (ex: +44, 0899)"
        else -> "Numéro de téléphone *"
    }

    // Save stays disabled while the main value is blank, and whitespace-only counts as blank; name
    // and note may be empty. Cancel or a tap outside the dialog only calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                enabled = primaryKey.isNotBlank(),
                onClick = { onSave(primaryKey, name, note) }
            ) {
                Text("Enregistrer")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Annuler") }
        },
        title = { Text(titleStr) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Prefixes are typed in a plain text field and reach onSave as typed; the phone
                // numbers on the other tabs go through PhoneInputField.
                if (currentTab == 1) {
                    OutlinedTextField(
                        value = primaryKey,
                        onValueChange = { primaryKey = it },
                        label = { Text(primaryLabel) },
                        singleLine = true,
                        enabled = initialEntry == null // the prefix can only be entered on creation
                    )
                } else {
                    PhoneInputField(
                        value = primaryKey,
                        onValueChange = { primaryKey = it },
                        label = primaryLabel
                    )
                }
                // The name field is shown for numbers only. On the prefix tab, name keeps its
                // initial empty value.
                if (currentTab != 1) {
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        label = { Text("Nom (facultatif)") },
                        singleLine = true
                    )
                }
                // The note field shows up to three lines, unlike the single-line fields above.
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    label = { Text("Note libre (facultatif)") },
                    singleLine = false,
                    maxLines = 3
                )
            }
        }
    )
}

/**
 * Recharge les 3 listes de filtres :
 * - Noires manuelles
 * - Préfixes bloqués
 * - Blanches/autorisées
 */
fun refreshLists(
    scope: CoroutineScope,
    db: AppDatabase,
    context: Context,
    blacklist: MutableState<List<PersonalBlacklist>>,
    prefixList: MutableState<List<PrefixBlacklist>>,
    whitelist: MutableState<List<PersonalWhitelist>>
) {
    // Reads and name lookups run on the IO dispatcher. The three state values are replaced
    // together on the main thread only after all reads finish, so one call never leaves one list
    // updated and another stale.
    scope.launch(Dispatchers.IO) {
        var bl = db.callerIdDao().getAllPersonalBlacklist()
        // Résout les noms manquants via le carnet de contacts, sinon via la DB locale
        bl = bl.map { entry ->
            if (entry.name.isNullOrBlank()) {
                // Contacts take priority over the caller ID table. For example, a blank-named
                // entry with no contact match but a stored callerName gets that callerName; with
                // neither, it gets "", and the card falls back to the formatted number. Only the
                // in-memory copy changes, and the database row keeps its blank name.
                val contactName = PhoneUtils.getContactName(context, entry.phoneNumber)
                val localName = db.callerIdDao().getCallerId(entry.phoneNumber)?.callerName
                entry.copy(name = contactName ?: localName ?: "")
            } else {
                entry
            }
        }
        // Prefix entries have no name, so they are used as read.
        val pl = db.callerIdDao().getAllPrefixBlacklist()
        // Allowed numbers get the same name lookup as blocked numbers.
        val wl = db.callerIdDao().getAllPersonalWhitelist().map { entry ->
            if (entry.name.isNullOrBlank()) {
                val contactName = PhoneUtils.getContactName(context, entry.phoneNumber)
                val localName = db.callerIdDao().getCallerId(entry.phoneNumber)?.callerName
                entry.copy(name = contactName ?: localName ?: "")
            } else {
                entry
            }
        }
        withContext(Dispatchers.Main) {
            blacklist.value = bl
            prefixList.value = pl
            whitelist.value = wl
        }
    }
}
