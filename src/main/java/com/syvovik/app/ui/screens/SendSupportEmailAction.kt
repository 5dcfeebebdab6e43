package com.syvovik.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

internal class SendSupportEmailAction(
    private val context: Context,
    private val supportEmail: String,
    private val version: String
) : () -> Unit {

    override fun invoke() {
        // ACTION_SENDTO with a "mailto:" URI limits the chooser to email apps. For example,
        // version "2.1" gives the subject "Support SyvoVik (v2.1)".
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:")
            putExtra(Intent.EXTRA_EMAIL, arrayOf(supportEmail))
            putExtra(Intent.EXTRA_SUBJECT, "Support SyvoVik (v$version)")
        }
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, "Aucune application d'email trouvée.", Toast.LENGTH_SHORT).show()
        }
    }
}
