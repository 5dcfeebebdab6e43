package com.syvovik.app

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import com.syvovik.app.data.local.AppDatabase
import com.syvovik.stub.ApiServer
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** The stand-in API, started once per Robolectric sandbox; ApiClient reads its address at first use. */
object StubApi {
    val server: ApiServer by lazy {
        ApiServer.start(0).also { System.setProperty("syvovik.api.url", it.baseUrl()) }
    }
}

/**
 * The host's part that Robolectric skips (manifest providers: FirebaseInitProvider, WorkManager's
 * initializer), a fresh database for each test, and Firebase's own network kept on loopback.
 */
class HostRule : ExternalResource() {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        StubApi.server
        System.setProperty("https.proxyHost", "127.0.0.1"); System.setProperty("https.proxyPort", "9")
        System.setProperty("http.proxyHost", "127.0.0.1"); System.setProperty("http.proxyPort", "9")
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(context)
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }
}

/** Runs the main looper and waits a little for IO work, until [done] holds or the time is up. */
fun waitUntil(timeoutMs: Long = 5000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return done()
}
