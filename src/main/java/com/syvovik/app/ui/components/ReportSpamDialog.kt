package com.syvovik.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Category slugs known to the API, with their French labels. */
internal val spamCategories = listOf(
    "telemarketing" to "Télémarketing", "scam" to "Arnaque", "survey" to "Sondage",
    "debt_collection" to "Recouvrement", "other" to "Autre"
)

/**
 * Dialog to block a number locally and optionally report it; onSubmit gets the category slug.
 */
@Composable
fun ReportSpamDialog(
    phoneNumber: String,
    onDismiss: () -> Unit,
    onSubmit: (name: String, category: String, comment: String, reportToCommunity: Boolean) -> Unit
) {
    var name by remember { mutableStateOf("") }
    var category by remember { mutableStateOf(spamCategories[0].first) }
    var comment by remember { mutableStateOf("") }
    var report by remember { mutableStateOf(true) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Signaler / bloquer $phoneNumber") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Nom (optionnel)") }, singleLine = true)
                Text("Catégorie")
                spamCategories.forEach { (slug, label) ->
                    Row(Modifier.fillMaxWidth().selectable(category == slug) { category = slug }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(category == slug, null)
                        Text(label)
                    }
                }
                OutlinedTextField(comment, { comment = it }, Modifier.fillMaxWidth(), label = { Text("Commentaire") })
                Row(Modifier.fillMaxWidth().toggleable(report) { report = it }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(report, null)
                    Text("Signaler à la communauté")
                }
            }
        },
        confirmButton = { Button({ onSubmit(name, category, comment, report) }) { Text("Bloquer") } },
        dismissButton = { TextButton(onDismiss) { Text("Annuler") } }
    )
}
