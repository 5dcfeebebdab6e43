/*
 * Drives MainActivity through Robolectric and the Compose test rule to check what a first-time
 * user meets: the onboarding pages, guest entry, account creation with a kept session, sign-in
 * errors, and a rate prompt that depends on a stored first-open date. Each test acts only through
 * small helpers: launch replaces the running ActivityScenario, see polls the semantics tree for a
 * text, and click and type find nodes by their text. Results are then read from SessionManager,
 * the app's shared preferences and StubApi.server, so each step waits for its screen before
 * anything is asserted.
 */
package com.syvovik.app

import android.app.AlertDialog
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.syvovik.app.data.local.SessionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** What a user meets when opening the app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class OnboardingAuthTest {
    /**
     * An empty rule holds no activity of its own; launch() supplies one, so a test can edit
     * preferences before the app starts.
     */
    private val compose = createEmptyComposeRule()
    /**
     * HostRule is the outer link of the chain, so it is applied around the compose rule: its setup
     * runs first and its teardown runs last.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(HostRule()).around(compose)
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val session get() = SessionManager(ctx)
    private var sc: ActivityScenario<MainActivity>? = null

    /**
     * Closing the previous scenario first keeps a single MainActivity alive, and calling launch
     * again restarts the app with whatever is stored at that moment.
     */
    private fun launch() { sc?.close(); sc = ActivityScenario.launch(MainActivity::class.java) }
    @After fun close() { sc?.close() }
    /**
     * This is a plain check, not an assertion, so it works inside waitUntil and assertFalse; no
     * matching node gives false.
     */
    private fun has(t: String) = compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    private fun see(t: String) = compose.waitUntil(5000) { has(t) }
    private fun click(t: String) = compose.onNodeWithText(t).performClick()
    /**
     * The field is matched by its label together with a set-text action, so a button showing the
     * same words is never picked.
     */
    private fun type(label: String, v: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(v)
    private fun toFinalPage() {
        launch(); see("Votre Bouclier Anti-Spam")
        // Three taps on "Suivant" go from the first page to the last one, which has no "Suivant"
        // button; the next line checks both.
        repeat(3) { click("Suivant"); compose.waitForIdle() }
        see("Prêt à commencer ?"); assertFalse(has("Suivant"))
    }

    @Test fun firstLaunchOnboardingThenGuest() {
        toFinalPage()
        click("Continuer en tant qu'invité"); see("Bouclier")
        assertTrue(session.isGuest() && session.hasSeenOnboarding())
    }

    @Test fun createAccountRegisterLoginAndSessionKept() {
        val email = "oa${System.nanoTime()}@test.fr"
        toFinalPage()
        click("Créer un compte"); see("Connexion")
        // With empty fields, sign-in stops at the validation message.
        click("Se connecter"); see("Veuillez remplir tous les champs")
        click("Créer un compte"); see("Inscription")
        type("Nom", "Alice"); type("E-mail", email); type("Mot de passe", "secret1")
        click("S'inscrire"); see("Bouclier")
        assertEquals("Alice", StubApi.server.user(email).displayName)
        assertFalse(session.isGuest())
        // Signed in: the FCM token request fails without Play services; nothing is uploaded, nothing crashes.
        val fcm = FirebaseMessaging.getInstance().token
        waitUntil { fcm.isComplete }
        assertFalse(fcm.isSuccessful)
        assertNull(StubApi.server.user(email).fcmToken)

        sc?.close()
        // Only auth_token is removed, so the onboarding flag survives and the relaunch opens
        // straight on the sign-in screen.
        ctx.getSharedPreferences("syvovik_prefs", 0).edit().remove("auth_token").commit()
        launch(); see("Connexion")
        type("E-mail", email); type("Mot de passe", "faux")
        click("Se connecter"); see("E-mail ou mot de passe incorrect")
        type("Mot de passe", "secret1"); click("Se connecter"); see("Bouclier")
        // The token now held by the session maps on the server to this email, so the saved token
        // is the one this login returned.
        assertEquals(email, StubApi.server.tokens[session.getAuthToken()]?.email)

        // A relaunch that still holds the token skips both the sign-in screen and the onboarding.
        launch(); see("Bouclier")
        assertFalse(has("Connexion") || has("Suivant"))
    }

    private val rate get() = ctx.getSharedPreferences("syvovik_rate_us", 0)
    /**
     * The first-open date is moved back by days × 86,400,000 ms, for example 4 days gives
     * 345,600,000 ms before now. The shadow is reset first so a dialog from an earlier launch is
     * never returned, and the result is null when no dialog was built.
     */
    private fun dialogAfterDays(days: Long, wait: Long = 5000): AlertDialog? {
        rate.edit().putLong("first_open_date", System.currentTimeMillis() - days * 86_400_000).commit()
        ShadowAlertDialog.reset()
        launch()
        waitUntil(wait) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }
    private fun AlertDialog.press(which: Int) { getButton(which).performClick(); waitUntil { !isShowing } }

    @Test fun rateUsAfterConfiguredDelayStoresAnswer() {
        session.setHasSeenOnboarding(true); session.setGuestMode(true)
        val old = StubApi.server.config.put("rate_us_days_delay", "3")
        try {
            // Two days is below the 3-day delay, so no dialog appears; the shorter wait keeps this
            // negative case quick.
            assertNull(dialogAfterDays(2, 2000))
            val t0 = System.currentTimeMillis()
            dialogAfterDays(4)!!.press(AlertDialog.BUTTON_NEUTRAL) // "Plus tard"
            // "Plus tard" rewrites first_open_date to the press time, so the delay starts again
            // from then.
            assertTrue(rate.getLong("first_open_date", 0) >= t0)
            dialogAfterDays(4)!!.press(AlertDialog.BUTTON_NEGATIVE) // "Non merci"
            assertTrue(rate.getBoolean("rating_declined", false))
            // Once declined, even 30 days gives no prompt.
            assertNull(dialogAfterDays(30, 2000))
            rate.edit().remove("rating_declined").commit()
            dialogAfterDays(4)!!.press(AlertDialog.BUTTON_POSITIVE) // "Évaluer maintenant"
            assertTrue(rate.getBoolean("has_rated", false))
            // Accepting stores has_rated and starts an activity on a market: URI naming the app's
            // package.
            assertEquals("market://details?id=com.syvovik.app", shadowOf(ctx as android.app.Application).nextStartedActivity.dataString)
        } finally {
            StubApi.server.config["rate_us_days_delay"] = old
        }
    }
}
