/*
 * Starts an ACTION_VIEW intent for the privacy policy URL, so whichever installed app handles that
 * Uri shows the page.
 */
package com.syvovik.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenPrivacyPolicyAction(
    private val privacyUrl: String,
    private val context: Context
) : () -> Unit {

    override fun invoke() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl))
        context.startActivity(intent)
    }
}
