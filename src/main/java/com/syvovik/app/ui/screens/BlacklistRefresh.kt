/*
 * Wraps a suspend callback that, when invoked, replaces the blacklist state with the list captured
 * at construction, so composables reading it recompose.
 */
package com.syvovik.app.ui.screens

import androidx.compose.runtime.MutableState

import com.syvovik.app.data.local.PersonalBlacklist

internal class BlacklistRefresh(
    private val uiList: List<Pair<PersonalBlacklist, String?>>,
    private val personalBlacklist: MutableState<List<Pair<PersonalBlacklist, String?>>>
) : suspend () -> Unit {

    override suspend fun invoke() {
        personalBlacklist.value = uiList
    }
}
