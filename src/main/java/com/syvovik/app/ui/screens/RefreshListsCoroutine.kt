/*
 * Copies three already-loaded lists into the Compose states the screen reads, one state per list
 * kind.
 */
package com.syvovik.app.ui.screens

import androidx.compose.runtime.MutableState
import com.syvovik.app.data.local.PersonalBlacklist
import com.syvovik.app.data.local.PersonalWhitelist
import com.syvovik.app.data.local.PrefixBlacklist

internal class RefreshListsCoroutine(private val blacklist: List<PersonalBlacklist>, private val prefixList: List<PrefixBlacklist>, private val whitelist: List<PersonalWhitelist>, private val blacklistState: MutableState<List<PersonalBlacklist>>, private val prefixListState: MutableState<List<PrefixBlacklist>>, private val whitelistState: MutableState<List<PersonalWhitelist>>) {
    /**
     * Each state receives the exact list passed to the constructor; nothing is fetched or filtered
     * here, so the caller must supply the data.
     */
    fun run() {
        blacklistState.value = blacklist
        prefixListState.value = prefixList
        whitelistState.value = whitelist
    }
}
