/*
 * Maps a pager page index to its onboarding slide. Pages 0 to 2 show information slides, each with
 * an icon, title, description, tint and background drawable. Page 3 shows the final slide with two
 * choices. Both choices record in the session manager that onboarding has been seen, then call the
 * caller's matching navigation callback, so the flag is set whichever path is taken.
 */
package com.syvovik.app.ui.screens

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PeopleAlt
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.syvovik.app.R
import com.syvovik.app.data.local.SessionManager

@Composable
fun OnboardingPageContent(
    pagerScope: PagerScope,
    page: Int,
    sessionManager: SessionManager,
    onNavigateToAuth: () -> Unit,
    onNavigateToHome: () -> Unit
) {
    // Any index outside 0 to 3 matches no branch and renders nothing, so these four cases must
    // stay in step with the value 4 returned by OnboardingPageCount.
    when (page) {
        0 -> OnboardingSlide(
            icon = Icons.Filled.Shield,
            title = "Votre Bouclier Anti-Spam",
            description = "SyvoVik identifie et bloque automatiquement les appels indésirables avant même que votre téléphone ne sonne.",
            iconColor = MaterialTheme.colorScheme.primary,
            backgroundResId = R.drawable.onboarding_bg_1
        )
        1 -> OnboardingSlide(
            icon = Icons.Filled.PeopleAlt,
            title = "La Force Communautaire",
            description = "Signalez les spammeurs en un clic. Notre base de données partagée protège instantanément des milliers d'autres utilisateurs.",
            iconColor = Color(0xFF4CAF50),
            backgroundResId = R.drawable.onboarding_bg_2
        )
        2 -> OnboardingSlide(
            icon = Icons.Filled.Lock,
            title = "Vie Privée Respectée",
            description = "Vos listes personnelles et vos contacts restent sur votre appareil, chiffrés de bout en bout pour votre sécurité.",
            iconColor = MaterialTheme.colorScheme.tertiary,
            backgroundResId = R.drawable.onboarding_bg_3
        )
        3 -> OnboardingFinalSlide(
            onCreateAccount = {
                sessionManager.setHasSeenOnboarding(true)
                onNavigateToAuth()
            },
            onContinueAsGuest = {
                sessionManager.setHasSeenOnboarding(true)
                onNavigateToHome()
            },
            backgroundResId = R.drawable.onboarding_bg_4
        )
    }
}
