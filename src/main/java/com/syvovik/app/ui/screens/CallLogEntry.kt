/*
 * Holds one call-log row as a value, defaulting to not personally blocked and a globe flag.
 */
package com.syvovik.app.ui.screens

data class CallLogEntry(
    val number: String,
    val date: Long,
    val type: Int,
    val cachedName: String?,
    val isSpam: Boolean,
    val categorySlug: String?,
    val isPersonalBlocked: Boolean = false,
    val flagEmoji: String = "🌐"
)
