/*
 * Groups a list of contact items into one payload object.
 */
package com.syvovik.app.data.remote

data class PushContactsPayload(val contacts: List<PushContactItem>)
