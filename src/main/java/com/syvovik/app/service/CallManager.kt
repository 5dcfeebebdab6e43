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
    // The same Call object is set again on each state change, which currentCall does not re-emit
    private val _callState = MutableStateFlow(Call.STATE_NEW)
    val callState: StateFlow<Int> = _callState

    fun setCall(call: Call?) {
        _currentCall.value = call
        _callState.value = call?.state ?: Call.STATE_DISCONNECTED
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
