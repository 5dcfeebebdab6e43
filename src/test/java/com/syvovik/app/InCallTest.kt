/*
 * Tests the in-call path. Calls built by reflection are passed to ProInCallService or to
 * CallManager, CallActivity is launched with the number, and a proxy adapter records every request
 * the app makes to Telecom in ops. The StubApi server's users, tokens and reports are seeded and
 * read while holding the server object's lock. The assertions cover the notification, caller
 * naming, the block and report actions, and the detection of short unanswered calls.
 */
package com.syvovik.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telecom.Call
import android.telecom.InCallAdapter
import android.telecom.Phone
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.android.internal.telecom.IInCallAdapter
import com.syvovik.app.data.local.AppDatabase
import com.syvovik.app.data.local.LocalCallerId
import com.syvovik.app.data.local.SessionManager
import com.syvovik.app.service.CallManager
import com.syvovik.app.service.ProInCallService
import com.syvovik.app.ui.CallActivity
import com.syvovik.stub.ApiServer
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.lang.reflect.Proxy

/** An incoming call handed to ProInCallService, the notification, CallActivity and its actions. */
@RunWith(RobolectricTestRunner::class)
class InCallTest {
    /**
     * An empty compose rule attaches to whichever activity ActivityScenario launches later.
     */
    private val compose = createEmptyComposeRule()
    /**
     * HostRule is the outer rule, so it is set up before the compose rule and torn down after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(HostRule()).around(compose)
    private val ctx: Context get() = androidx.test.core.app.ApplicationProvider.getApplicationContext()
    private val s get() = StubApi.server
    private val dao get() = AppDatabase.getDatabase(ctx).callerIdDao()
    private val ops = mutableListOf<String>() // what the app asked Telecom to do

    /** A ringing call as Telecom hands it over (created [ageMs] ago); its adapter records the app's requests. */
    private fun call(n: String, ageMs: Long = 500, dir: Int = Call.Details.DIRECTION_INCOMING): Call {
        // Every adapter method records its name and returns null, so answering appears as
        // "answerCall", rejecting as "rejectCall" and hanging up as "disconnectCall".
        val a = Proxy.newProxyInstance(IInCallAdapter::class.java.classLoader, arrayOf(IInCallAdapter::class.java)) { _, m, _ -> ops += m.name; null }
        val c = ReflectionHelpers.callConstructor(Call::class.java, from(Phone::class.java, null), from(String::class.java, n),
            from(InCallAdapter::class.java, InCallAdapter(a as IInCallAdapter)), from(String::class.java, ctx.packageName), from(Int::class.java, 35))
        val d = CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", n, null))
            .setCallDirection(dir).setState(Call.STATE_RINGING).build()
        // Back-dates the call's creation time by ageMs, so the service measures the ring time from
        // that moment.
        ReflectionHelpers.setField(d, "mCreationTimeMillis", System.currentTimeMillis() - ageMs)
        shadowOf(c).setDetails(d)
        shadowOf(c).setState(Call.STATE_RINGING)
        return c
    }

    /**
     * Sets the new state and fires the state-change callbacks, so the app's registered Call
     * callbacks see the transition.
     */
    private fun Call.to(state: Int) { shadowOf(this).setState(state); shadowOf(this).triggerStateChanged(state) }
    /**
     * Looks up the app's call notification, posted under id 1001.
     */
    private fun notif(): Notification? = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(1001)
    private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()
    /**
     * Runs the tasks queued on the main looper, such as the receivers that handle pending intents.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Adds a scam report on the server; its name is what the app shows as the caller's name.
     */
    private fun report(n: String, name: String) = synchronized(s) { s.reports += ApiServer.Report().apply { phone = n; this.name = name; category = "scam" } }
    private fun reported(email: String) = synchronized(s) { s.reports.filter { it.email == email }.map { it.phone } }
    /**
     * Creates a user and the token "t" + email directly on the server, then stores that token so
     * the app's reports are filed under this email.
     */
    private fun signIn(): String {
        val e = "incall${System.nanoTime()}@test.fr"; val u = ApiServer.User().apply { email = e; password = "pw" }
        synchronized(s) { s.users[e] = u; s.tokens["t$e"] = u }
        SessionManager(ctx).saveAuthToken("t$e")
        return e
    }
    private fun launch(n: String) = ActivityScenario.launch<CallActivity>(Intent(ctx, CallActivity::class.java).putExtra("PHONE_NUMBER", n))
    /**
     * Waits up to 8 s for the text to appear, since lookups finish asynchronously.
     */
    private fun see(t: String) = compose.waitUntil(8000) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    private fun click(t: String) = compose.onNodeWithText(t).performClick()

    @Test fun incomingCallNotifiesOpensCallScreenAnswersAndEnds() {
        val n = "+33612340001"; report(n, "Arnaque SA")
        val svc = Robolectric.buildService(ProInCallService::class.java).create().get()
        val c = call(n)
        svc.onCallAdded(c)
        // The server report's name appears only after the asynchronous lookup finishes, so the
        // test waits for it.
        assertTrue(waitUntil { notif()?.text(Notification.EXTRA_TEXT) == "Arnaque SA" })
        val nt = notif()!!
        assertEquals("🚨 Spam Détecté", nt.text(Notification.EXTRA_TITLE))
        assertEquals(listOf("Répondre", "Refuser"), nt.actions.map { it.title.toString() })
        // The full-screen intent is what opens CallActivity; it carries the number as
        // PHONE_NUMBER.
        nt.fullScreenIntent.send(); idle()
        val i = shadowOf(ctx as Application).nextStartedActivity
        assertEquals(CallActivity::class.java.name, i.component?.className)
        assertEquals(n, i.getStringExtra("PHONE_NUMBER"))
        ActivityScenario.launch<CallActivity>(i).use { sc ->
            see("Arnaque SA")
            click("Répondre"); assertEquals("answerCall", ops.last())
            // Moving the call to the active state makes the screen switch from answering to
            // hanging up.
            c.to(Call.STATE_ACTIVE)
            see("Raccrocher"); click("Raccrocher"); assertEquals("disconnectCall", ops.last())
            c.to(Call.STATE_DISCONNECTED); svc.onCallRemoved(c)
            // Once the call is removed, its notification is cancelled.
            assertNull(notif())
            compose.waitForIdle(); sc.onActivity { assertTrue(it.isFinishing) } // the call is over: the screen closes
        }
    }

    @Test fun localRuleTitlesNotificationAndItsButtonsActOnCall() {
        val n = "+33612340002"
        // Only a local rule exists here; there is no server report.
        runBlocking { dao.insertAll(listOf(LocalCallerId(n, "Démarchage", "telemarketing", "high", true))) }
        Robolectric.buildService(ProInCallService::class.java).create().get().onCallAdded(call(n))
        assertTrue(waitUntil { notif() != null })
        val nt = notif()!!
        assertEquals("🚨 Spam Détecté", nt.text(Notification.EXTRA_TITLE))
        assertEquals("Démarchage", nt.text(Notification.EXTRA_TEXT))
        // The first action answers the call and the second rejects it, through the same recording
        // adapter.
        nt.actions[0].actionIntent.send(); idle(); assertEquals("answerCall", ops.last())
        nt.actions[1].actionIntent.send(); idle(); assertEquals("rejectCall", ops.last())
    }

    @Test fun callEndedBeforeLookupsLeavesNoNotification() {
        val n = "+33612340011"; report(n, "Arnaque SA")
        val svc = Robolectric.buildService(ProInCallService::class.java).create().get()
        val c = call(n); svc.onCallAdded(c)
        // The call is removed before its asynchronous lookups can finish.
        c.to(Call.STATE_DISCONNECTED); svc.onCallRemoved(c)
        // The condition never holds, so this just waits 1500 ms for any late lookup to try
        // posting.
        waitUntil(1500) { false }
        assertNull(notif())
    }

    @Test fun callScreenNamesCallerOnlineElseLocallyElseUnknownAndHidesIt() {
        val both = "+33612340003"; val local = "+33612340004"
        report(both, "Nom En Ligne")
        runBlocking { dao.insertAll(listOf(LocalCallerId(both, "Nom Local", null, "low", false), LocalCallerId(local, "Voisin", null, "low", false))) }
        // CallActivity finds the current call through CallManager.
        CallManager.setCall(call(both))
        // When both sources know the number, the server's name wins over the local one.
        launch(both).use { see("Nom En Ligne") }
        launch(local).use { see("Voisin") }
        launch("+33612340005").use { see("Inconnu") }
        // With a wrong key the server refuses the request, so the screen falls back to the local
        // name.
        val key = s.apiKey; s.apiKey = "mauvaise-cle" // server refuses (403): local rules
        try { launch(both).use { see("Nom Local") } } finally { s.apiKey = key }
        SessionManager(ctx).setShowCallerId(false)
        // With caller ID hidden, the screen shows "Identité Masquée" even though a name is known.
        launch(both).use { see("Identité Masquée"); compose.onNodeWithText("Nom En Ligne").assertDoesNotExist() }
    }

    @Test fun blockRejectsAndReportAndBlockBlacklistsAndReports() {
        val email = signIn(); val quiet = "+33612340006"; val loud = "+33612340007"
        CallManager.setCall(call(quiet))
        launch(quiet).use {
            see("Inconnu"); click("Bloquer"); assertEquals("rejectCall", ops.last())
            // "Signaler et bloquer" makes exactly one Telecom request, a reject, and then opens
            // the report choice.
            ops.clear(); click("Signaler et bloquer"); assertEquals(listOf("rejectCall"), ops)
            // For quiet, the community-report switch is turned off before confirming, so this
            // number is blacklisted but not reported.
            compose.onNodeWithText("Signaler à la communauté").performScrollTo().performClick(); click("Bloquer")
        }
        CallManager.setCall(call(loud))
        launch(loud).use {
            see("Inconnu"); click("Signaler et bloquer"); CallManager.setCall(null) // Telecom ends the rejected call
            // For loud, the switch is left on, so confirming both blacklists and reports the
            // number.
            see("Signaler à la communauté"); click("Bloquer")
        }
        assertTrue(waitUntil { runBlocking { dao.getPersonalBlacklist(quiet) != null && dao.getPersonalBlacklist(loud) != null } })
        assertTrue(waitUntil { loud in reported(email) })
        // Only loud reaches the server; quiet never does.
        assertEquals(listOf(loud), reported(email))
    }

    @Test fun onlyUnansweredCallEndingWithin3500MsIsReportedAsPingCall() {
        val email = signIn(); val svc = Robolectric.buildService(ProInCallService::class.java).create().get()
        fun ring(n: String, age: Long = 500, dir: Int = Call.Details.DIRECTION_INCOMING) = call(n, age, dir).also { svc.onCallAdded(it) }
        // An answered call is never reported, however short it was.
        ring("+33612340008").run { to(Call.STATE_ACTIVE); to(Call.STATE_DISCONNECTED) }
        // Back-dated by 5000 ms, this call rang longer than 3500 ms and is not reported.
        ring("+33612340009", 5000).to(Call.STATE_DISCONNECTED)
        // Unanswered and ended after about 500 ms, this is the only ping call.
        ring("+33612340010").to(Call.STATE_DISCONNECTED)
        ring("+33612340012", dir = Call.Details.DIRECTION_OUTGOING).to(Call.STATE_DISCONNECTED) // a number the user dialled
        assertTrue(waitUntil { reported(email).isNotEmpty() })
        // Waits another 500 ms so any late, wrong report would be caught by the check below.
        waitUntil(500) { false }
        assertEquals(listOf("+33612340010"), reported(email))
    }
}
