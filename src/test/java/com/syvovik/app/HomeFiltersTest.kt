/*
 * Tests the home screen through Compose semantics, acting on it the way a user would. AppUi
 * collects every Compose root the app creates, reads each node's texts, fires click and set-text
 * actions, and advances the paused main looper between steps. HomeFiltersTest seeds Room,
 * SharedPreferences and the StubApi server, launches MainActivity, and checks three things: the
 * shield figures, the community-rule update, and adding, editing and deleting entries in each
 * filter list. Every lookup waits up to five seconds and fails with a list of all the texts on
 * screen.
 */
package com.syvovik.app

import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties as P
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.syvovik.app.data.local.*
import com.syvovik.app.data.remote.ApiClient
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

/**
 * Drives MainActivity's Compose UI through its semantics, as a user does, on the app's own recomposer
 * (compose ui-test swaps in an unconfined test dispatcher: effects then resume off the main thread and
 * withContext(Dispatchers.IO) does not leave it). Frames run as the paused clock moves (else popups spin).
 */
class AppUi : ExternalResource() {
    /**
     * The scenario is kept so after() can close the activity once the test ends.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    override fun after() { scenario?.close() }
    private val roots = mutableListOf<ViewRootForTest>()
    /**
     * Registered in the constructor, before any launch, so every root is captured: the activity's
     * root and each dialog's or popup's root.
     */
    init { ViewRootForTest.onViewCreatedCallback = { roots += it } }
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /** Onboarding seen, then guest mode or a session, set before the launch. */
    fun launch(token: String? = null): ActivityScenario<MainActivity> {
        // Preferences are written before launch so MainActivity starts past onboarding, either as
        // a guest (no token) or as a signed-in user. commit() makes the write synchronous.
        ctx.getSharedPreferences("syvovik_prefs", 0).edit().putBoolean("has_seen_onboarding", true)
            .apply { if (token == null) putBoolean("is_guest", true) else putString("auth_token", token) }.commit()
        // The choreographer is paused only after launch, so from then on frames run only when
        // idle() advances the clock.
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it; ShadowChoreographer.setPaused(true); idle() }
    }
    /**
     * Advances the paused main-looper clock by 50 ms, which runs any frames and tasks that fall
     * due in that time.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    /**
     * Only roots that are still attached count, so a closed dialog's nodes disappear. Passing true
     * merges child texts into their clickable parent, which is why a row reads as ["Numéros
     * bloqués", "2"].
     */
    fun nodes(): List<SemanticsNode> { idle(); return roots.filter { it.view.isAttachedToWindow }.flatMap { it.semanticsOwner.getAllSemanticsNodes(true) } }
    /**
     * Returns displayed texts first, then editable text, then content descriptions, so icon-only
     * buttons can also be found by label.
     */
    fun texts(n: SemanticsNode) = (n.config.getOrNull(P.Text).orEmpty() + listOfNotNull(n.config.getOrNull(P.EditableText))).map { it.text } +
        n.config.getOrNull(P.ContentDescription).orEmpty()
    fun all(label: String) = nodes().filter { label in texts(it) }
    /** The last node showing [label] (a dialog's comes after the screen's), waited for. */
    fun node(label: String): SemanticsNode { until(label) { all(label).isNotEmpty() }; return all(label).last() }
    fun click(label: String) = click(node(label))
    /**
     * Asserts the node is enabled before clicking, so a click on a disabled button fails instead
     * of doing nothing. The !! throws if the node has no click handler.
     */
    fun click(n: SemanticsNode) { assertTrue(enabled(n)); n.config[SemanticsActions.OnClick].action!!(); idle() }
    /**
     * SetText replaces the whole field content rather than appending to it.
     */
    fun type(label: String, text: String) { node(label).config[SemanticsActions.SetText].action!!(AnnotatedString(text)); idle() }
    fun enabled(n: SemanticsNode) = P.Disabled !in n.config
    /**
     * Loops on the wall clock, advancing the UI and sleeping 10 ms each round. After 5000 ms the
     * assertion fails with every visible text in its message.
     */
    fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done()) { assertTrue("$what in ${nodes().map { texts(it) }}", System.currentTimeMillis() < end); idle(); Thread.sleep(10) }
    }
    fun gone(label: String) = until(label) { all(label).isEmpty() }
    /**
     * Only the most recent toast is compared, so an older toast with the same text does not count.
     */
    fun toast(text: String) = until(text) { ShadowToast.getTextOfLatestToast() == text }
}

/** The Shield tab's figures and rules update, the filter lists' add / edit / delete. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class HomeFiltersTest {
    @get:Rule val host = HostRule()
    @get:Rule val ui = AppUi()
    private val dao get() = AppDatabase.getDatabase(ui.ctx).callerIdDao()

    @Test fun shieldShowsDbFiguresAndUpdatesRulesFromServer() {
        // spam is reported three times and once only once, so the server ranks them differently.
        val (spam, once) = "+33700000101" to "+33700000102"
        runBlocking {
            val stats = AppDatabase.getDatabase(ui.ctx).statsDao()
            // The three stat rows give "scam : 2" and "telemarketing : 1", and 3 calls filtered
            // automatically.
            listOf("scam", "scam", "telemarketing").forEach { stats.insertStat(BlockedCallStat(phoneNumber = spam, categorySlug = it, timestamp = 1L)) }
            // Two blacklist rows and one whitelist row produce the list counts 2 and 1 checked
            // below.
            listOf("+33611111111", "+33611111112").forEach { dao.insertPersonalBlacklist(PersonalBlacklist(it)) }
            dao.insertPersonalWhitelist(PersonalWhitelist("+33622222222"))
            // Seeds one existing local rule, so the screen shows "Règles communautaires : 1"
            // before any update.
            dao.insertAll(listOf(LocalCallerId("+33700000100", "Ancien", "scam", "high", true)))
            // Registers a new account directly with the server; the nanoTime suffix keeps the
            // email unique between runs.
            val token = ApiClient.apiService.register(mapOf("email" to "home${System.nanoTime()}@t.fr", "password" to "pw")).token
            listOf(spam, spam, spam, once).forEach { ApiClient.apiService.reportSpam("Bearer $token", mapOf("phone_number" to it, "category_slug" to "scam")) }
        }
        // The counter is set to 5 while there are only 3 stat rows. This shows that "Appels
        // bloqués" reads the counter, not the table.
        ui.ctx.getSharedPreferences("SyvoVikStats", 0).edit().putInt("total_blocked_calls", 5).commit()
        ui.launch()
        ui.node("Dont filtrés automatiquement : 3")
        listOf("Appels bloqués : 5", "scam : 2", "telemarketing : 1", "Règles communautaires : 1", "Dernière mise à jour : Jamais").forEach { ui.node(it) }
        // The two list counts load in a coroutine of their own, beside the figures above.
        ui.until("Numéros bloqués : 2") { ui.texts(ui.node("Numéros bloqués")) == listOf("Numéros bloqués", "2") }
        listOf("Numéros bloqués" to "2", "Préfixes bloqués" to "0", "Numéros autorisés" to "1")
            .forEach { (label, n) -> assertEquals(listOf(label, n), ui.texts(ui.node(label))) }

        // A refused request (wrong API key) keeps the local rules and frees the button.
        StubApi.server.apiKey = "mauvaise"
        // The finally block restores the key even if the toast never appears, so the next steps
        // and tests reach the server normally.
        try {
            ui.click("Mettre à jour")
            ui.toast("Erreur de connexion")
        } finally { StubApi.server.apiKey = "YOUR_API_KEY" }
        ui.node("Règles communautaires : 1")
        // The refused update left the existing local rule in the database.
        assertNotNull(runBlocking { dao.getCallerId("+33700000100") })

        ui.click("Mettre à jour")
        // Asks the server for the rule count directly, so the expected toast does not depend on a
        // hard-coded number.
        val n = runBlocking { ApiClient.apiService.getUpdates(null, 0L).rules.size }
        ui.toast("$n règles mises à jour !")
        ui.node("Règles communautaires : $n")
        assertTrue(ui.all("Dernière mise à jour : Jamais").isEmpty())
        runBlocking {
            assertTrue(dao.getCallerId(spam)!!.isBlocked) // 3 reports: "high"
            assertFalse(dao.getCallerId(once)!!.isBlocked) // 1 report: "low"
            // A successful update removes the local rule the server no longer sends.
            assertNull(dao.getCallerId("+33700000100"))
        }
    }

    @Test fun protectionRequestAndFilterListsAddEditDelete() {
        val scenario = ui.launch()
        ui.click("Activer la protection")
        scenario.onActivity { a ->
            val s = shadowOf(a)
            // Reads started activities until it finds the role request; first() throws if the
            // queue runs out before one is found.
            val req = generateSequence { s.nextStartedActivityForResult }.first { it.intent.action == RoleManager.ACTION_REQUEST_ROLE }
            // Returns RESULT_OK as if the user granted the role, which makes the screen switch to
            // "Protection active".
            s.receiveResult(req.intent, Activity.RESULT_OK, null)
        }
        ui.node("Protection active")
        assertTrue(ui.all("Activer la protection").isEmpty())

        ui.click("Préfixes bloqués")
        // The shortcut opens the filter screen with the Préfixes tab already selected.
        assertEquals(true, ui.node("Préfixes").config.getOrNull(P.Selected))
        ui.node("Aucun préfixe bloqué.")
        // The number tabs also change the number on edit (the prefix field is locked then).
        val tabs = listOf<Triple<String, List<String>, suspend (String) -> Pair<String?, Long>?>>(
            Triple("Préfixes", listOf("+44", "+44"), { dao.getMatchingPrefix(it)?.run { note to addedAt } }),
            Triple("Liste Noire", listOf("+33633333333", "+33633333334"), { dao.getPersonalBlacklist(it)?.run { note to addedAt } }),
            Triple("Liste Blanche", listOf("+33644444444", "+33644444445"), { dao.getPersonalWhitelist(it)?.run { note to addedAt } }))
        for ((tab, values, note) in tabs) {
            val (value, edited) = values
            val field = if (tab == "Préfixes") "Préfixe ou code pays (ex: +44, 0899)" else "Numéro de téléphone *"
            ui.click(tab)
            ui.click("Ajouter")
            // The save button stays disabled until the required field has text.
            assertFalse(ui.enabled(ui.node("Enregistrer")))
            ui.type(field, value)
            ui.type("Note libre (facultatif)", "note $tab")
            ui.click("Enregistrer")
            // Waiting for "Enregistrer" to disappear confirms the dialog closed before the list is
            // checked.
            ui.gone("Enregistrer")
            ui.node("note $tab")
            // addedAt is captured here so the edit step can prove it did not change.
            val (saved, addedAt) = runBlocking { note(value) }!!
            assertEquals("note $tab", saved)

            ui.click("Modifier")
            // The field is retyped only for tabs where the value is editable.
            if (edited != value) ui.type(field, edited)
            ui.type("Note libre (facultatif)", "modifiée $tab")
            ui.click("Enregistrer")
            ui.gone("Enregistrer")
            ui.node("modifiée $tab")
            // the edited entry keeps the date it was added on
            assertEquals(listOf("modifiée $tab" to addedAt, null), runBlocking { listOf(note(edited), if (edited != value) note(value) else null) })

            ui.click("Supprimer")
            ui.gone("modifiée $tab")
            // After deletion, the database no longer has the entry under its edited value.
            assertNull(runBlocking { note(edited) })
        }
    }
}
