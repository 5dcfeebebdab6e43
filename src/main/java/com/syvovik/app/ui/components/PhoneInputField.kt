package com.syvovik.app.ui.components

import android.telephony.TelephonyManager
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import java.util.Locale

/**
 * Champ de saisie téléphone avec formatage automatique pendant la frappe.
 * Utilise libphonenumber pour formater le numéro au fur et à mesure.
 */
@Composable
fun PhoneInputField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String = "Numéro de téléphone",
    placeholder: @Composable (() -> Unit)? = null,
    leadingIcon: @Composable (() -> Unit)? = null,
    modifier: Modifier = Modifier.fillMaxWidth(),
    shape: Shape = OutlinedTextFieldDefaults.shape,
    colors: TextFieldColors = OutlinedTextFieldDefaults.colors()
) {
    val ctx = LocalContext.current
    // Loading metadata is costly, so one instance is kept across recompositions.
    val phoneUtil = remember { PhoneNumberUtil.createInstance(ctx) }
    
    // Détection automatique du pays (par défaut Maroc)
    val defaultRegion = remember {
        val telManager = ctx.getSystemService(android.content.Context.TELEPHONY_SERVICE) as? TelephonyManager
        // libphonenumber expects uppercase region codes. networkCountryIso is blank with no
        // network, so the device locale is used next.
        telManager?.networkCountryIso?.uppercase()?.takeIf { it.isNotBlank() }
            ?: Locale.getDefault().country.takeIf { it.isNotBlank() }
            ?: "MA"
    }
    
    // Valeur affichée pendant la saisie (non formatée au premier chargement)
    var displayValue by remember { mutableStateOf(value) }
    
    // Formater la valeur quand elle vient de l'extérieur (chargement initial)
    LaunchedEffect(value) {
        // Blank values from outside never clear the display. The effect also re-runs when the
        // parent stores the E164 value sent below, which then reformats the display from that
        // value.
        if (value.isNotBlank() && value != displayValue) {
            displayValue = formatAsYouType(value, phoneUtil, defaultRegion)
        }
    }
    
    OutlinedTextField(
        value = displayValue,
        onValueChange = { newInput ->
            // Extraire uniquement les chiffres et le +
            val digitsOnly = newInput.replace(Regex("[^0-9+]"), "")
            
            // S'assurer qu'il n'y a qu'un seul + au début
            val cleanedInput = if (digitsOnly.startsWith("+")) {
                "+" + digitsOnly.replace("+", "")
            } else {
                digitsOnly
            }
            
            // Formater pour l'affichage
            displayValue = formatAsYouType(cleanedInput, phoneUtil, defaultRegion)
            
            // Pour la valeur retournée, on peut retourner le numéro nettoyé (sans espaces)
            // ou le numéro formaté en E164 si valide
            try {
                // A local number is read with defaultRegion. For example, "0612345678" in MA
                // becomes "+212612345678". Parse failures, including empty input, fall through to
                // the cleaned digits.
                val phoneNumber = phoneUtil.parse(cleanedInput, defaultRegion)
                if (phoneUtil.isValidNumber(phoneNumber)) {
                    // Numéro valide : retourner en format E164
                    onValueChange(phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164))
                } else {
                    // Numéro incomplet : retourner le numéro nettoyé sans espaces
                    onValueChange(cleanedInput)
                }
            } catch (e: Exception) {
                // Erreur de parsing : retourner le numéro nettoyé
                onValueChange(cleanedInput)
            }
        },
        label = { Text(label) },
        placeholder = placeholder,
        leadingIcon = leadingIcon,
        modifier = modifier,
        shape = shape,
        colors = colors,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
    )
}

/**
 * Formate un numéro de téléphone "as you type" en utilisant libphonenumber.
 * Ajoute automatiquement les espaces selon le format du pays.
 * 
 * @param input Le numéro brut saisi (chiffres uniquement, ou avec +)
 * @param phoneUtil L'instance PhoneNumberUtil
 * @param defaultRegion Le code pays par défaut (ex: "FR")
 * @return Le numéro formaté avec espaces
 */
private fun formatAsYouType(
    input: String,
    phoneUtil: PhoneNumberUtil,
    defaultRegion: String
): String {
    val formatter = phoneUtil.getAsYouTypeFormatter(defaultRegion)
    var result = ""
    // The whole input is replayed from an empty state on every change, because an edit can land
    // anywhere and the formatter only accepts appended characters.
    formatter.clear()
    for (char in input) {
        // Each call returns the formatted text so far, so only the last result matters. Empty
        // input returns an empty string.
        result = formatter.inputDigit(char)
    }
    return result
}
