/*
 * Supplies the application Context and makes every openSession call build and return a new
 * KeyStoreSigner as the session handle.
 */
package com.jallelor.sdk.di

import android.content.Context
import com.jallelor.sdk.context.ContextProvider
import com.jallelor.sdk.contract.SessionHandle
import com.jallelor.sdk.core.exception.UnexpectedErrorException
import com.jallelor.sdk.state.KeyStoreSigner

internal class AppComponent(
    override val context: Context,
) : ContextProvider {
    @Throws(UnexpectedErrorException::class)
    override fun openSession(): SessionHandle {
        return KeyStoreSigner(context)
    }
}
