package com.ixrerex.core

import android.content.Context
import com.ixrerex.commons.log.Log
import com.ixrerex.commons.log.LogUtils
import com.ixrerex.core.models.AuthorizationModel
import com.ixrerex.core.network.BackendManager
import com.ixrerex.core.persistence.DataManager
import java.io.File

/**
 * The core of a session: the app's [context], the session's models ([dataManager],
 * [authorizationModel]), the backend at [backendUrl] and the registered plug-ins. Scan parts and
 * plug-ins reach the session through it.
 */
class Controller(
    val context: Context,
    var backendUrl: String = ""
) {
    val dataManager = DataManager()

    var authorizationModel = AuthorizationModel()

    /**
     * Gets the controller before pluginRegistry and errorListener are initialised, so its
     * constructor must not use them.
     */
    val backendManager = BackendManager(this)

    val pluginRegistry = PluginRegistry()

    /** Receives the errors of the session, with the class of the call that failed, if any. */
    var errorListener: ((Throwable, Class<*>?) -> Unit)? = null

    init {
        // LogUtils.directory is shared, so the last controller created decides where dumps go.
        LogUtils.directory = File(context.cacheDir, "ixrerex_logs")
    }

    fun onError(error: Throwable, call: Class<*>? = null) {
        // Logged even when no errorListener is set; the message names the failing class when
        // given.
        Log.e(TAG, "Error${call?.let { " in ${it.simpleName}" } ?: ""}", error)
        errorListener?.invoke(error, call)
    }

    private companion object {
        const val TAG = "Controller"
    }
}
