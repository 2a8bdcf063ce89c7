package com.ixrerex.core

import android.content.Context
import android.content.ContextWrapper

/**
 * The context the SDK's views are built with: the app's context, with its theme.
 */
class MobileContext(base: Context) : ContextWrapper(base)
