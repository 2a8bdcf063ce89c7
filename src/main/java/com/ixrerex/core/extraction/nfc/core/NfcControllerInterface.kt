/*
 * Contract for the NFC controller: callers set the three properties, gate tag handling with
 * setEnabled, and start or stop reader mode per activity.
 */
package com.ixrerex.core.extraction.nfc.core

import android.app.Activity
import android.content.Context
import com.ixrerex.core.model.SubscriberWithUpdate
import ixrerex.nfc.b
import ixrerex.nfc.q
import ixrerex.nfc.s

interface NfcControllerInterface {
    var tagAccessSpec: s?
    var certificateModel: b?
    var subscriber: SubscriberWithUpdate<q, q>?
    fun setEnabled(active: Boolean)
    fun start(caller: Activity?)
    fun stop()
    fun hasNfcFeature(context: Context): Boolean
    fun isNfcEnabled(context: Context): Boolean
}
