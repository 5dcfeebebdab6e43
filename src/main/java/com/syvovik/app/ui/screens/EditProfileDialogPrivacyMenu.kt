/*
 * Draws a read-only field and a dropdown for choosing a privacy key, using the exposed-dropdown
 * scope the caller passes in. The chosen key and the open flag are both state the caller owns. The
 * field only reads them, and the menu items write both. Nothing here sets the open flag to true,
 * so opening the menu depends on the enclosing box.
 */
package com.syvovik.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@OptIn(ExperimentalMaterial3Api::class)
internal class EditProfileDialogPrivacyMenu(private val privacy: MutableState<String>, private val isPrivacyExpanded: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: ExposedDropdownMenuBoxScope) {
        // Maps the stored key to its label. An unknown key shows "Tout partager" without the
        // recommended suffix and leaves the key itself unchanged.
        val privacyText = when (privacy.value) {
            "pseudo" -> "Pseudo uniquement"
            "full" -> "Tout partager (Recommandé)"
            "none" -> "Ne rien partager"
            else -> "Tout partager"
        }
        
        val privacyFieldColors = ExposedDropdownMenuDefaults.outlinedTextFieldColors()
        
        // menuAnchor links the field to the menu's position. readOnly together with the empty
        // change handler means only a menu selection can change the value.
        with(scope) { OutlinedTextField(
            value = privacyText,
            onValueChange = {},
            readOnly = true,
            label = { Text("Confidentialité") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isPrivacyExpanded.value) },
            colors = privacyFieldColors,
            modifier = Modifier
                .menuAnchor()
                .fillMaxWidth()
        ) }
        
        // remember keeps one dismiss lambda across recompositions. Dismissing closes the menu but
        // keeps the current key.
        with(scope) { ExposedDropdownMenu(
            expanded = isPrivacyExpanded.value,
            onDismissRequest = remember { { isPrivacyExpanded.value = false } }
        ) {
            // Selecting an option stores its key and closes the menu
            listOf(
                "full" to "Tout partager (Recommandé)",
                "pseudo" to "Pseudo uniquement",
                "none" to "Ne rien partager"
            ).forEach { (key, text) ->
                DropdownMenuItem(
                    text = { Text(text) },
                    onClick = {
                        privacy.value = key
                        isPrivacyExpanded.value = false
                    }
                )
            }
        } }
    }
}
