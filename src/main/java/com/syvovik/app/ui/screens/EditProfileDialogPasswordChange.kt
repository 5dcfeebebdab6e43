/*
 * A text-change callback that writes each new value into the given password state.
 */
package com.syvovik.app.ui.screens

import androidx.compose.runtime.MutableState

internal class EditProfileDialogPasswordChange(private val password: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        password.value = it
    }
}
