package com.syvovik.app.ui

import android.telecom.Call
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvovik.app.data.remote.LookupComment
import com.syvovik.app.ui.components.spamCategories

/**
 * Full-screen call UI. profilePictureUrl is not loaded (no image library): an initial stands in.
 */
@Composable
fun CallScreen(
    phoneNumber: String,
    callerName: String,
    callerComment: String?,
    callerCategory: String?,
    isSpam: Boolean,
    isKnown: Boolean,
    spamScore: Int,
    communityComments: List<LookupComment>,
    profilePictureUrl: String?,
    callState: Int,
    onAnswer: () -> Unit,
    onBlock: () -> Unit,
    onEndCall: () -> Unit,
    onReportAndBlock: () -> Unit
) {
    val ringing = callState == Call.STATE_RINGING
    val label = { slug: String -> spamCategories.toMap()[slug] ?: slug }
    Column(
        Modifier.fillMaxSize().background(if (isSpam) Color(0xFF4A0E0E) else Color(0xFF102030)).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(if (ringing) "Appel entrant" else "En communication", color = Color.LightGray)
            Box(Modifier.padding(16.dp).size(96.dp).background(Color.Gray, CircleShape), contentAlignment = Alignment.Center) {
                Text(callerName.take(1).uppercase(), fontSize = 40.sp, color = Color.White)
            }
            Text(callerName, fontSize = 32.sp, fontWeight = FontWeight.Bold, color = Color.White)
            Text(phoneNumber, fontSize = 18.sp, color = Color.LightGray)
            if (isSpam) {
                Card(Modifier.fillMaxWidth().padding(top = 16.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFD32F2F))) {
                    Column(Modifier.padding(12.dp)) {
                        Text("⚠ Spam signalé — score $spamScore", color = Color.White, fontWeight = FontWeight.Bold)
                        callerCategory?.let { Text("Catégorie : ${label(it)}", color = Color.White) }
                    }
                }
            } else if (!isKnown) {
                Text("Numéro inconnu", color = Color.LightGray)
            }
            callerComment?.let { Text("Note : $it", color = Color.White, modifier = Modifier.padding(top = 12.dp)) }
            if (communityComments.isNotEmpty()) {
                Text("Commentaires de la communauté", color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 16.dp))
                communityComments.forEach { c ->
                    Card(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                        Column(Modifier.padding(8.dp)) {
                            Text(c.comment)
                            Text(listOfNotNull(c.caller_name_suggestion, c.category_slug?.let(label), c.created_at).joinToString(" · "), fontSize = 12.sp)
                        }
                    }
                }
            }
        }
        val red = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F))
        if (ringing) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                Button(onAnswer, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32))) { Text("Répondre") }
                Button(onBlock, colors = red) { Text("Bloquer") }
            }
            Button(onReportAndBlock, Modifier.padding(top = 8.dp), colors = red) { Text("Signaler et bloquer") }
        } else {
            Button(onEndCall, colors = red) { Text("Raccrocher") }
        }
    }
}
