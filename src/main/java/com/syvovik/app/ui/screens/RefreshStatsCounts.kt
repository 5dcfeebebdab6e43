/*
 * Copies the blacklist and whitelist counts into Compose int states, so any UI reading them
 * recomposes.
 */
package com.syvovik.app.ui.screens

import androidx.compose.runtime.MutableIntState

fun refreshStatsCounts(
    blCount: Int,
    wlCount: Int,
    localBlacklistCount: MutableIntState,
    localWhitelistCount: MutableIntState
) {
    localBlacklistCount.intValue = blCount
    localWhitelistCount.intValue = wlCount
}
