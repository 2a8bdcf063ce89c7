/*
 * Drives Android NFC reader mode for one activity and passes each discovered tag to a new m. start
 * and stop swap a weak activity reference and send pause/resume codes to handleMessage, which
 * disables or enables reader mode. onTagDiscovered acts only after setEnabled(true), and only once
 * certificateModel and tagAccessSpec are set. It then vibrates and builds an m unless the previous
 * one's b() is true. Callers therefore assign the properties before tags arrive.
 */
package com.ixrerex.core.extraction.nfc.core

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.nfc.Tag
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.VibrationEffect
import android.os.Vibrator
import com.ixrerex.commons.log.Log
import com.ixrerex.core.model.SubscriberWithUpdate
import java.lang.ref.WeakReference
import ixrerex.nfc.b
import ixrerex.nfc.m
import ixrerex.nfc.o
import ixrerex.nfc.q
import ixrerex.nfc.s

internal class DefaultNfcController : NfcControllerInterface,
    NfcAdapter.ReaderCallback, Handler.Callback {
    /**
     * Weak so the shared controller does not hold a finished activity; once it is collected,
     * handleMessage returns false and does nothing.
     */
    private var caller: WeakReference<Activity>? = null
    override var certificateModel: b? = null
    override var subscriber: SubscriberWithUpdate<q, q>? = null
    override var tagAccessSpec: s? = null
    /**
     * False by default, so tags are ignored until setEnabled(true) is called.
     */
    private var isActive = false

    /**
     * Messages posted here run on the main thread, while start and stop also call handleMessage
     * directly on their own thread.
     */
    private val handler = Handler(Looper.getMainLooper(), this)

    @Transient
    private var nfcAdapter: NfcAdapter? = null
    private var passportAuthenticator: m? = null

    /**
     * Returns true when the activity is alive and the adapter call did not throw, including for
     * codes the when does not match.
     */
    override fun handleMessage(msg: Message): Boolean {
        return caller?.get()?.let { caller ->
            try {
                when (msg.what) {
                    MSG_PAUSE -> nfcAdapter?.disableReaderMode(caller)
                    // Reader mode for NFC-A, B, F and V tags, with this object receiving each tag
                    // and no extra options.
                    MSG_RESUME -> nfcAdapter?.enableReaderMode(
                        caller, this, NfcAdapter.FLAG_READER_NFC_A
                                or NfcAdapter.FLAG_READER_NFC_B
                                or NfcAdapter.FLAG_READER_NFC_F
                                or NfcAdapter.FLAG_READER_NFC_V, null
                    )
                }
                true
            } catch (e: Exception) {
                Log.printStackTrace(e)
                false
            }
        } ?: false
    }

    override fun hasNfcFeature(context: Context) =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)

    @Synchronized
    override fun isNfcEnabled(context: Context): Boolean {
        return NfcAdapter.getDefaultAdapter(context)?.isEnabled ?: false
    }

    override fun onTagDiscovered(tag: Tag) {
        // Copied to locals so smart casts work on the mutable properties and both values stay
        // fixed for this call even if reassigned meanwhile.
        val certificateModel = certificateModel
        val tagAccessSpec = tagAccessSpec
        if (isActive && certificateModel != null && tagAccessSpec != null) {
            // Any vibration error is swallowed so it cannot stop the tag from being processed.
            try {
                val vibrator =
                    caller?.get()?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator?.vibrate(
                        VibrationEffect.createOneShot(
                            100,
                            VibrationEffect.DEFAULT_AMPLITUDE
                        )
                    )
                } else {
                    vibrator?.vibrate(100)
                }
            } catch (e: Exception) {
            }
            // While the stored instance's b() is true, new tags are dropped; otherwise it is
            // replaced below.
            if (passportAuthenticator != null && passportAuthenticator!!.b()) {
                return
            }
            // A fresh m per accepted tag, with the tag wrapped in o; subscribe runs before c(),
            // and the instance is kept for the check above.
            passportAuthenticator =
                m(certificateModel, o(tag), tagAccessSpec)
                    .apply {
                        subscribe(subscriber)
                        c()
                    }
        }
    }

    override fun setEnabled(active: Boolean) {
        isActive = active
    }

    override fun start(caller: Activity?) {
        // Before switching activity, reader mode is disabled synchronously on the previous one if
        // it is still alive.
        this.caller?.run {
            Message().also { message ->
                message.what = MSG_PAUSE
                get()?.let {
                    handleMessage(message)
                }
            }
        }
        this.caller = WeakReference(caller)
        // Re-fetched from the new activity; a null caller leaves nfcAdapter null and later
        // messages return false.
        initNfcAdapter()
        // Both are delayed 250 ms and queued in this order, so pause is handled first and reader
        // mode ends enabled on the new activity.
        handler.sendEmptyMessageDelayed(MSG_PAUSE, 250)
        handler.sendEmptyMessageDelayed(MSG_RESUME, 250)
    }

    override fun stop() {
        // The adapter is re-fetched from the current caller before it is cleared; pause runs
        // synchronously, then later queued messages find no activity.
        initNfcAdapter()
        Message().also {
            it.what = MSG_PAUSE
            handleMessage(it)
        }
        caller = null
    }

    @Synchronized
    private fun initNfcAdapter() {
        // Null when there is no activity, no NFC service or no default adapter.
        nfcAdapter = (caller?.get()?.getSystemService(Context.NFC_SERVICE) as NfcManager?)?.defaultAdapter
        // the result of isEnabled is not used, only the call itself
        nfcAdapter?.apply {
            try {
                isEnabled
            } catch (e: Exception) {
                Log.printStackTrace(e)
            }
        }?.run {
            try {
                isEnabled
            } catch (e: Exception) {
                Log.printStackTrace(e)
            }
        }
    }

    /**
     * Codes for handleMessage's what field.
     */
    private companion object {
        private const val MSG_PAUSE = 1
        private const val MSG_RESUME = 2
    }
}
