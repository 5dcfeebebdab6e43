package com.syvovik.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Handles the answer and reject buttons of the incoming-call notification.
 */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_ANSWER -> CallManager.answerCall()
            ACTION_REJECT -> CallManager.rejectCall()
        }
    }

    companion object {
        const val ACTION_ANSWER = "com.syvovik.app.ACTION_ANSWER"
        const val ACTION_REJECT = "com.syvovik.app.ACTION_REJECT"
    }
}
