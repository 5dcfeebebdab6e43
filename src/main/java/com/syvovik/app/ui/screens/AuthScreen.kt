package com.syvovik.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.syvovik.app.data.local.SessionManager
import com.syvovik.app.data.remote.ApiClient
import kotlinx.coroutines.launch

/**
 * Log-in / register form. On success the session is stored and onSkipClick leads to the main tabs.
 */
@Composable
fun AuthScreen(onBackClick: () -> Unit, onSkipClick: () -> Unit) {
    val context = LocalContext.current
    val sessionManager = remember { SessionManager(context) }
    val coroutineScope = rememberCoroutineScope()
    var isRegister by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }

    val submit: () -> Unit = submit@{
        if (email.isBlank() || password.isBlank() || (isRegister && name.isBlank())) {
            errorMessage = "Veuillez remplir tous les champs"
            return@submit
        }
        isLoading = true
        errorMessage = null
        coroutineScope.launch {
            try {
                val response = if (isRegister) {
                    ApiClient.apiService.register(mapOf("email" to email.trim(), "password" to password, "name" to name.trim()))
                } else {
                    ApiClient.apiService.login(mapOf("email" to email.trim(), "password" to password))
                }
                val token = response.token
                if (response.success == true && token != null) {
                    sessionManager.saveAuthToken(token)
                    sessionManager.saveUserEmail(response.email ?: email.trim())
                    sessionManager.saveUserName(response.name ?: name.trim())
                    sessionManager.saveUserPoints(response.points_score ?: 0)
                    sessionManager.saveUserPremiumStatus(response.is_premium ?: false)
                    sessionManager.setGuestMode(false)
                    onSkipClick()
                } else {
                    errorMessage = response.error ?: "Erreur inconnue"
                }
            } catch (e: Exception) {
                errorMessage = "Erreur de connexion au serveur. Vérifiez votre connexion internet."
            } finally {
                isLoading = false
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBackClick) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
            }
            TextButton(onClick = onSkipClick) { Text("Passer") }
        }
        Spacer(modifier = Modifier.height(24.dp))
        Text(
            if (isRegister) "Inscription" else "Connexion",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(24.dp))
        if (isRegister) {
            OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Nom") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Spacer(modifier = Modifier.height(12.dp))
        }
        OutlinedTextField(value = email, onValueChange = { email = it }, label = { Text("E-mail") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Spacer(modifier = Modifier.height(12.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Mot de passe") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        errorMessage?.let {
            Spacer(modifier = Modifier.height(12.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        Spacer(modifier = Modifier.height(24.dp))
        Button(onClick = submit, enabled = !isLoading, modifier = Modifier.fillMaxWidth()) {
            Text(if (isLoading) "Chargement..." else if (isRegister) "S'inscrire" else "Se connecter")
        }
        TextButton(onClick = {
            isRegister = !isRegister
            errorMessage = null
        }) {
            Text(if (isRegister) "J'ai déjà un compte" else "Créer un compte")
        }
    }
}
