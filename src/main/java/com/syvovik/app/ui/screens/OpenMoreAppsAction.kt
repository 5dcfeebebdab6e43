/*
 * Opens the more-apps link by parsing the stored URL into a Uri and starting an ACTION_VIEW
 * activity for it from the given context.
 */
package com.syvovik.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenMoreAppsAction(
    private val moreAppsUrl: String,
    private val context: Context
) : () -> Unit {

    override fun invoke() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(moreAppsUrl))
        context.startActivity(intent)
    }
}
