/*
 * Exercises the settings tab of MainActivity against StubApi.server, the Room DAO and
 * SessionManager. open() sets up either a registered account whose token, email and name are
 * saved, or guest mode, then registers the dialogLayout idling resource, launches the activity and
 * switches to the settings tab; close() undoes both after each test. MainLooperToast chooses a
 * looper for toasts, the Contacts provider answers phone queries with one row, and dialogLayout
 * lays out open dialog windows whenever Espresso checks for idleness. Tests then click labels,
 * wait for texts or toasts, and compare server records with local stores.
 */
package com.syvovik.app

import android.Manifest.permission.READ_CONTACTS
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import com.syvovik.app.data.local.AppDatabase
import com.syvovik.app.data.local.PersonalBlacklist
import com.syvovik.app.data.local.PersonalWhitelist
import com.syvovik.app.data.local.PrefixBlacklist
import com.syvovik.app.data.local.SessionManager
import com.syvovik.app.data.remote.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The settings tab, signed in on the stand-in API. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp", shadows = [SettingsTest.MainLooperToast::class])
class SettingsTest {
    /**
     * The rule starts no activity; open() launches one after the session has been prepared.
     */
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(HostRule()).around(compose)
    private val app: Context get() = ApplicationProvider.getApplicationContext()
    private val session get() = SessionManager(app)
    private val dao get() = AppDatabase.getDatabase(app).callerIdDao()
    /**
     * JUnit builds a new instance for each test, so every test registers its own account under a
     * new email.
     */
    private val email = "st${System.nanoTime()}@test.fr"
    private var sc: ActivityScenario<MainActivity>? = null

    /** The compose test rule resumes the screen's coroutines on OkHttp's thread (a device: main), so toasts take the main looper. */
    @Implements(Toast::class)
    class MainLooperToast : ShadowToast() {
        /**
         * The looper is chosen in order: the given one, then the calling thread's, then the main
         * looper, so a toast made on a thread without a looper still gets one.
         */
        @Implementation protected fun getLooper(l: Looper?): Looper = l ?: Looper.myLooper() ?: Looper.getMainLooper()
    }

    /** Answers the Phone query as the contacts provider would. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Each column of the projection gets a value: Phone.NUMBER gets a fixed number and every
         * other column the name, so the cursor holds exactly one contact; a null projection fails
         * on the !!.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(p).apply { addRow(p!!.map { if (it == Phone.NUMBER) "+33611223344" else "Bob" }) }
        override fun getType(u: Uri): String? = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** Robolectric never runs the relayout a text field asks for in a dialog window: done when Espresso idles. */
    private val dialogLayout = object : IdlingResource {
        override fun getName() = "dialogLayout"
        // Always reports idle, but before answering it measures and lays out the decor view of
        // every dialog shown, so changes typed into a dialog field are on screen.
        override fun isIdleNow() = true.also { ShadowDialog.getShownDialogs().forEach { d -> d.window?.decorView?.let(::layOut) } }
        override fun registerIdleTransitionCallback(c: IdlingResource.ResourceCallback?) {}
    }
    @OptIn(ExperimentalComposeUiApi::class)
    private fun layOut(v: View) { if (v is ViewRootForTest) v.measureAndLayoutForTest() else (v as? ViewGroup)?.children?.forEach(::layOut) }

    private fun open(signedIn: Boolean = true) {
        session.setHasSeenOnboarding(true)
        if (signedIn) {
            val r = runBlocking { ApiClient.apiService.register(mapOf("email" to email, "password" to "pw1", "name" to "Alice")) }
            // Saving the token, email and name before launch makes the app start already signed
            // in.
            session.saveAuthToken(r.token!!); session.saveUserEmail(email); session.saveUserName("Alice")
        } else session.setGuestMode(true)
        // Registered before launch so the first idle check already lays out dialogs; close()
        // unregisters it.
        IdlingRegistry.getInstance().register(dialogLayout)
        sc = ActivityScenario.launch(MainActivity::class.java)
        // Waits for the tab label, opens it, then waits for the "Blocage" section of the settings
        // screen.
        see("Paramètres"); compose.onNodeWithText("Paramètres").performClick(); see("Blocage")
    }
    @After fun close() { sc?.close(); IdlingRegistry.getInstance().unregister(dialogLayout) }
    /**
     * Matching by substring lets see("Dernière sauvegarde :") find a line that goes on with a
     * date.
     */
    private fun has(t: String) = compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun see(t: String) = compose.waitUntil(5000) { has(t) }
    /**
     * The node is scrolled into view within its scrolling container before the click.
     */
    private fun click(t: String) = compose.onNodeWithText(t).performScrollTo().performClick()
    private fun type(label: String, v: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(v)
    /**
     * Passes once the latest toast text equals t exactly; t doubles as the failure message.
     */
    private fun toast(t: String) = assertTrue(t, waitUntil { ShadowToast.getTextOfLatestToast() == t })
    /**
     * Each call takes the next intent off the queue, so successive calls check successive clicks.
     */
    private fun started(): Intent = shadowOf(app as android.app.Application).nextStartedActivity

    @Test fun switchesChangeScreeningSettings() {
        open()
        val s = session
        mapOf<String, () -> Boolean>(
            "Bloquer les numéros masqués" to s::isBlockHiddenNumbersEnabled,
            "Bloquer les numéros inconnus" to s::isBlockUnknownNumbersEnabled,
            "Notifier les blocages" to s::isNotifyBlocksEnabled,
            "Afficher l'identité de l'appelant" to s::isShowCallerIdEnabled,
            "Mode silencieux" to s::isSilenceCallsEnabled,
            "Liste blanche stricte" to s::isStrictWhitelistEnabled
        ).forEach { (label, read) ->
            val before = read()
            // Each switch is flipped and then flipped back, which leaves the settings as they were
            // for the next label; the label names the switch in a failure.
            click(label); compose.waitForIdle(); assertEquals(label, !before, read())
            click(label); compose.waitForIdle(); assertEquals(label, before, read())
        }
    }

    @Test fun syncContactsNowAndPermissionRefused() {
        // The provider is registered under the contacts authority, so the app's phone query
        // reaches it.
        Robolectric.setupContentProvider(Contacts::class.java, "com.android.contacts")
        open()
        click("Synchroniser maintenant"); compose.waitForIdle()
        // The last permission request must be READ_CONTACTS alone, and it is answered with -1,
        // which is PackageManager.PERMISSION_DENIED.
        sc!!.onActivity { a -> // the user refuses
            val req = shadowOf(a).lastRequestedPermission
            assertEquals(listOf(READ_CONTACTS), req.requestedPermissions.toList())
            a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(-1))
        }
        toast("Accès aux contacts refusé.")
        // After the refusal nothing was uploaded.
        assertTrue(StubApi.server.user(email).contacts.isEmpty())

        // With the permission granted the second tap syncs at once, and the server then holds the
        // single number-to-name pair from the provider.
        shadowOf(app as android.app.Application).grantPermissions(READ_CONTACTS)
        click("Synchroniser maintenant")
        toast("Contacts sauvegardés dans le Cloud")
        assertEquals(mapOf("+33611223344" to "Bob"), StubApi.server.user(email).contacts)
    }

    @Test fun backupThenRestoreOnFreshInstallAndServerError() {
        val (bl, wl, px) = listOf("+33612345678", "+33698765432", "+33162")
        runBlocking {
            dao.addToPersonalBlacklist(PersonalBlacklist(bl, 1L))
            dao.addToPersonalWhitelist(PersonalWhitelist(wl, null, null, 1L))
            dao.addPrefixToBlacklist(PrefixBlacklist(px, null, 1L))
        }
        open()
        click("Sauvegarder"); see("Sauvegarde réussie !"); see("Dernière sauvegarde :")
        val u = StubApi.server.user(email)
        // Each server list holds exactly the one local entry, keyed by number or prefix.
        assertEquals(listOf(setOf(bl), setOf(wl), setOf(px)), listOf(u.blacklist.keys, u.whitelist.keys, u.prefixes.keys))

        // clearAllTables runs on a separate thread that is joined, because Room rejects that call
        // on the main thread.
        Thread { AppDatabase.getDatabase(app).clearAllTables() }.apply { start(); join() }
        // This row is already on the phone before the restore, with its own date and note.
        runBlocking { dao.addToPersonalBlacklist(PersonalBlacklist(bl, 7L, note = "Démarchage")) } // kept by the restore
        click("Restaurer"); see("Restauration réussie !"); see("Liste noire : 1 · Liste blanche : 1")
        runBlocking {
            // The restore left the existing row's date and note as they were, and each list ends
            // with one entry.
            assertEquals(listOf(7L, "Démarchage"), dao.getPersonalBlacklist(bl)!!.let { listOf(it.addedAt, it.note) })
            assertEquals(listOf(listOf(bl), listOf(wl), listOf(px)), listOf(
                dao.getAllPersonalBlacklist().map { it.phoneNumber }, dao.getAllPersonalWhitelist().map { it.phoneNumber },
                dao.getAllPrefixBlacklist().map { it.prefix }))
        }

        // A different API key makes both calls fail; the finally block restores the usual key.
        StubApi.server.apiKey = "autre"
        try {
            click("Sauvegarder"); see("Erreur lors de la sauvegarde.")
            click("Restaurer"); see("Erreur lors de la restauration.")
        } finally { StubApi.server.apiKey = "YOUR_API_KEY" }
    }

    @Test fun guestIsAskedToSignIn() {
        // The contacts permission is granted, so the sync message below comes from guest mode and
        // not from a missing permission.
        shadowOf(app as android.app.Application).grantPermissions(READ_CONTACTS)
        open(signedIn = false)
        see("Mode invité")
        click("Sauvegarder"); see("Veuillez vous connecter pour sauvegarder.")
        click("Restaurer"); see("Veuillez vous connecter pour restaurer.")
        click("Synchroniser maintenant"); toast("Veuillez vous connecter pour synchroniser vos contacts.")
        click("Se connecter"); see("Connexion")
    }

    @Test fun profileEditSavedOnServerAndShown() {
        open()
        // A new account starts with zero points.
        see("Points : 0")
        click("Modifier le profil")
        type("Pseudo", "Alicia"); type("Prénom", "Jean"); type("Nouveau mot de passe", "pw2")
        // Privacy is set through a menu: first open it, then pick the option.
        compose.onNodeWithText("Confidentialité").performClick()
        compose.onNodeWithText("Pseudo uniquement").performClick()
        compose.onNodeWithText("Enregistrer").performClick()
        toast("Profil mis à jour"); see("Alicia")
        val u = StubApi.server.user(email)
        // The server stores "pseudo" for the chosen privacy option and the new password as typed.
        assertEquals(listOf("Alicia", "Jean", "pseudo", "pw2"), listOf(u.displayName, u.firstName, u.privacy, u.password))
        assertEquals("Alicia", session.getUserName())
        // a field left blank is not sent: the server keeps its value, and so do the phone and the form
        ShadowToast.reset(); click("Modifier le profil"); type("Prénom", "")
        compose.onNodeWithText("Enregistrer").performClick(); toast("Profil mis à jour")
        // u is read again after the second save: the first name blanked in the form stays as
        // before on the server and in the session.
        assertEquals(listOf("Jean", "Jean"), listOf(u.firstName, session.getUserFirstName()))
        // Reopening the form shows the kept first name in its field.
        click("Modifier le profil"); compose.onNode(hasSetTextAction() and hasText("Jean")).assertExists()
    }

    @Test fun logoutThenLoginThenDeleteAccount() {
        open()
        click("Se déconnecter"); see("Connexion")
        // Signing out clears the stored token.
        assertNull(session.getAuthToken())
        type("E-mail", email); type("Mot de passe", "pw1")
        compose.onNodeWithText("Se connecter").performClick()
        see("Bouclier"); compose.onNodeWithText("Paramètres").performClick()
        // The second click confirms the deletion in the dialog.
        click("Supprimer mon compte"); compose.onNodeWithText("Supprimer").performClick()
        see("Connexion"); toast("Compte et données supprimés.")
        assertNull(StubApi.server.user(email))
        assertNull(session.getAuthToken())
    }

    @Test fun linksStartIntentsAndDiagnosticsShowLines() {
        open()
        // The queue is emptied so started() only returns intents fired by the clicks below.
        shadowOf(app as android.app.Application).clearNextStartedActivities()
        // The privacy and data pages are opened under ApiClient.SERVER_BASE_URL.
        click("Politique de confidentialité"); assertEquals(ApiClient.SERVER_BASE_URL + "privacy.html", started().dataString)
        click("Mes données (RGPD)"); assertEquals(ApiClient.SERVER_BASE_URL + "gdpr.html", started().dataString)
        click("Plus d'applications"); started().let {
            assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://play.google.com/store/apps/developer?id=SyvoVik", it.dataString)
        }
        click("Contacter le support"); started().let {
            // The support link uses ACTION_SENDTO with a bare mailto: URI, putting the recipient
            // in EXTRA_EMAIL and a subject in EXTRA_SUBJECT.
            assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("mailto:", it.dataString)
            assertEquals("support@syvovik.com", it.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
            assertEquals("Support SyvoVik (v1.0)", it.getStringExtra(Intent.EXTRA_SUBJECT))
        }
        click("Diagnostic réseau"); see("Ping Cloud :")
        // The diagnostic panel lists the ping result together with type, generation and operator
        // lines.
        assertTrue(has("Type :") && has("Génération :") && has("Opérateur :"))
    }
}
