/*
 * Full-screen onboarding pager whose page count comes from OnboardingPageCount and whose pages are
 * drawn by OnboardingPageContent, which gets the pager scope, the page index, the session manager
 * and both exit callbacks. While the current page is not the last, a bottom row over the pager
 * offers skip and next; skipping records in SessionManager that onboarding was seen before calling
 * onSkip. OnboardingSlide and OnboardingFinalSlide both wrap their content in
 * OnboardingBackground, which layers a cropped image under a centered, padded column.
 */
package com.syvovik.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syvovik.app.data.local.SessionManager

/**
 * First-launch pager. The last page has its own exits; "Passer" on the others counts as guest mode.
 */
@Composable
fun OnboardingScreen(onFinish: () -> Unit, onSkip: () -> Unit) {
    val context = LocalContext.current
    val sessionManager = remember { SessionManager(context) }
    // The page count is given as a lambda that the pager state reads when it needs the count.
    val pagerState = rememberPagerState { OnboardingPageCount() }
    val coroutineScope = rememberCoroutineScope()

    // Box stacks its children, so the control row declared after the pager is drawn on top of it.
    Box(modifier = Modifier.fillMaxSize()) {
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            OnboardingPageContent(this, page, sessionManager, onFinish, onSkip)
        }
        // With a count of 4 the row shows on pages 0 to 2 and disappears on page 3, leaving the
        // exits to the final page's own buttons.
        if (pagerState.currentPage < OnboardingPageCount() - 1) {
            Row(
                modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter).padding(24.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The seen flag is written before onSkip runs, so it is already stored when
                // navigation happens.
                TextButton(onClick = {
                    sessionManager.setHasSeenOnboarding(true)
                    onSkip()
                }) { Text("Passer", color = Color.White) }
                // The next-page handler is built from the coroutine scope and the pager state.
                Button(onClick = OnboardingNextPageAction(coroutineScope, pagerState)) { Text("Suivant") }
            }
        }
    }
}

@Composable
private fun OnboardingBackground(backgroundResId: Int, content: @Composable () -> Unit) {
    // The image is declared first so it is drawn underneath the column; Crop fills the screen
    // while keeping the aspect ratio and cuts off whatever overflows.
    Box(modifier = Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(backgroundResId),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize()
        )
        // content is a plain composable lambda, but calling it inside this Column stacks its
        // children vertically, centered both ways within 32dp of padding.
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) { content() }
    }
}

@Composable
fun OnboardingSlide(icon: ImageVector, title: String, description: String, iconColor: Color, backgroundResId: Int) {
    OnboardingBackground(backgroundResId) {
        Icon(icon, contentDescription = null, tint = iconColor, modifier = Modifier.size(96.dp))
        Spacer(modifier = Modifier.height(32.dp))
        // Text colours are fixed white rather than taken from the theme; the description below is
        // dimmed to 85% alpha.
        Text(title, color = Color.White, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(modifier = Modifier.height(16.dp))
        Text(description, color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
    }
}

@Composable
fun OnboardingFinalSlide(onCreateAccount: () -> Unit, onContinueAsGuest: () -> Unit, backgroundResId: Int) {
    OnboardingBackground(backgroundResId) {
        // This slide only forwards its two buttons to the callbacks it receives; it does not write
        // to SessionManager itself.
        Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = Color(0xFF4CAF50), modifier = Modifier.size(96.dp))
        Spacer(modifier = Modifier.height(32.dp))
        Text("Prêt à commencer ?", color = Color.White, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            "Créez un compte pour sauvegarder vos listes et gagner des points, ou utilisez SyvoVik sans compte.",
            color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(40.dp))
        Button(onClick = onCreateAccount, modifier = Modifier.fillMaxWidth()) { Text("Créer un compte") }
        Spacer(modifier = Modifier.height(12.dp))
        OutlinedButton(onClick = onContinueAsGuest, modifier = Modifier.fillMaxWidth()) {
            // The label colour is set explicitly to white instead of being left to the outlined
            // button's default content colour.
            Text("Continuer en tant qu'invité", color = Color.White)
        }
    }
}
