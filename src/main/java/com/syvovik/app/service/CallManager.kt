package com.syvovik.app.service

import android.telecom.Call
import android.telecom.VideoProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the call that Telecom handed to ProInCallService and acts on it for the UI.
 */
object CallManager {
    private val _currentCall = MutableStateFlow<Call?>(null)
    val currentCall: StateFlow<Call?> = _currentCall

    fun setCall(call: Call?) {
        _currentCall.value = call
    }

    fun answerCall() {
        _currentCall.value?.answer(VideoProfile.STATE_AUDIO_ONLY)
    }

    fun rejectCall() {
        _currentCall.value?.reject(false, null)
    }

    fun disconnectCall() {
        _currentCall.value?.disconnect()
    }
}
