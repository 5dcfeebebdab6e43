/*
 * Dashboard screen showing protection status, blocked-call totals with a per-category pie chart,
 * the community rule count with a manual sync button, and three shortcuts into the list tabs. When
 * it enters composition, a LaunchedEffect fills the remembered state holders from the app database
 * on the IO dispatcher, and recomposition then shows the new values. The sync button hands
 * lastSyncTime, dbCount and isSyncing to syncRulesFromServer, and the button stays disabled while
 * isSyncing is true. The overall blocked total is read from SharedPreferences during composition
 * rather than held as state, so it shows the stored value as of the latest recomposition.
 */
package com.syvovik.app.ui.screens

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.syvovik.app.data.local.AppDatabase
import com.syvovik.app.data.local.CategoryStat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Slice and legend colours are picked by category index modulo the list size, so a seventh
 * category reuses the first colour.
 */
private val pieColors = listOf(Color(0xFFE53935), Color(0xFFFB8C00), Color(0xFF8E24AA), Color(0xFF1E88E5), Color(0xFF43A047), Color(0xFF6D4C41))

@Composable
fun HomeScreen(
    isProtectionActive: Boolean,
    onActivateProtection: () -> Unit,
    onOpenBlacklist: (Int) -> Unit
) {
    val context = LocalContext.current
    // remember keeps one database handle for this composition instead of looking it up on every
    // recomposition.
    val db = remember { AppDatabase.getDatabase(context) }
    val scope = rememberCoroutineScope()
    val prefs = remember { context.getSharedPreferences("SyvoVikStats", Context.MODE_PRIVATE) }
    val localBlacklistCount = remember { mutableIntStateOf(0) }
    val localWhitelistCount = remember { mutableIntStateOf(0) }
    val prefixCount = remember { mutableIntStateOf(0) }
    val dbTotal = remember { mutableIntStateOf(0) }
    val categoryStats = remember { mutableStateOf<List<CategoryStat>>(emptyList()) }
    // Shown as "Jamais" until a sync time has been stored under last_sync_time.
    val lastSyncTime = remember { mutableStateOf(prefs.getString("last_sync_time", null) ?: "Jamais") }
    val dbCount = remember { mutableIntStateOf(0) }
    val isSyncing = remember { mutableStateOf(false) }

    // Keyed on Unit, so the loading runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        // refreshStats starts its own coroutine in scope and returns at once, so the two list
        // counts may arrive before or after the queries below.
        refreshStats(scope, db, localBlacklistCount, localWhitelistCount)
        withContext(Dispatchers.IO) {
            prefixCount.intValue = db.callerIdDao().getAllPrefixBlacklist().size
            dbTotal.intValue = db.statsDao().getTotalBlockedCount()
            categoryStats.value = db.statsDao().getCategoryStats()
            // Counts rows with a raw query; use closes the cursor, and a cursor with no first row
            // yields 0.
            dbCount.intValue = db.query("SELECT COUNT(*) FROM local_caller_id", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
        }
    }

    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Text(
                    if (isProtectionActive) "Protection active" else "Protection inactive",
                    style = MaterialTheme.typography.titleLarge,
                    color = if (isProtectionActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
                )
                if (!isProtectionActive) {
                    Button(onClick = onActivateProtection) { Text("Activer la protection") }
                }
            }
        }

        // ProCallScreeningService counts each automatic block both in the prefs counter and as a
        // stats row; CallActivity only bumps the counter when a flagged call is blocked by hand.
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Appels bloqués : ${prefs.getInt("total_blocked_calls", 0)}", style = MaterialTheme.typography.titleMedium)
                Text("Dont filtrés automatiquement : ${dbTotal.intValue}")
                // A zero total, from no categories or all-zero counts, skips the chart and legend
                // and keeps the sweep division below from dividing by zero.
                val total = categoryStats.value.sumOf { it.count }
                if (total > 0) {
                    // Starting angle of the first slice. Counts 3 and 1 give total 4: the first
                    // slice starts at -90 with sweep 270, the second starts at 180 with sweep 90.
                    var start = -90f
                    val slices = categoryStats.value.mapIndexed { i, stat ->
                        val sweep = 360f * stat.count / total
                        // start is advanced only after the pair has captured it, so each slice
                        // begins where the previous one ended; each pair holds the reason and a
                        // triple of start, sweep and colour.
                        Pair(stat.reason, Triple(start, sweep, pieColors[i % pieColors.size])).also { start += sweep }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Canvas(Modifier.size(120.dp), onDraw = PieSliceDrawer(slices))
                        Column(Modifier.padding(start = 16.dp)) {
                            categoryStats.value.forEachIndexed { i, stat ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Uses the same index rule as the slices, so each legend
                                    // swatch matches its slice colour.
                                    Box(Modifier.padding(end = 4.dp).size(12.dp).background(pieColors[i % pieColors.size]))
                                    Text("${stat.reason} : ${stat.count}")
                                }
                            }
                        }
                    }
                }
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Text("Règles communautaires : ${dbCount.intValue}", style = MaterialTheme.typography.titleMedium)
                Text("Dernière mise à jour : ${lastSyncTime.value}")
                // isSyncing is set before launching so the button is disabled on the next
                // recomposition; this screen never clears it, it is passed on to
                // syncRulesFromServer with the sync time and count states.
                Button(enabled = !isSyncing.value, onClick = {
                    isSyncing.value = true
                    scope.launch { syncRulesFromServer(context, lastSyncTime, dbCount, isSyncing) }
                }) { Text("Mettre à jour") }
            }
        }

        // Each triple is label, count and the tab index handed to onOpenBlacklist: 0 for blocked
        // numbers, 1 for prefixes, 2 for allowed numbers.
        listOf(
            Triple("Numéros bloqués", localBlacklistCount.intValue, 0),
            Triple("Préfixes bloqués", prefixCount.intValue, 1),
            Triple("Numéros autorisés", localWhitelistCount.intValue, 2)
        ).forEach { (label, count, tab) ->
            OutlinedButton(onClick = { onOpenBlacklist(tab) }, modifier = Modifier.fillMaxWidth()) {
                // weight(1f) takes the spare width so the count sits at the right end of the
                // button.
                Text(label, Modifier.weight(1f))
                Text("$count")
            }
        }
    }
}
