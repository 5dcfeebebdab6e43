/*
 * Opens the GDPR page by sending an ACTION_VIEW intent for the given URL, so the system chooses
 * the app that handles it.
 */
package com.syvovik.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenGdprAction(
    private val gdprUrl: String,
    private val context: Context
) : () -> Unit {

    override fun invoke() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(gdprUrl))
        context.startActivity(intent)
    }
}
