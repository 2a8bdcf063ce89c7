package com.ixrerex.core.util

import android.content.Context
import java.util.Locale

/**
 * getLocale gives null rather than a default for an empty locale list.
 */
object LocaleUtil {

    /** The first locale of the context's configuration, or null when it has none. */
    fun getLocale(context: Context): Locale? =
        context.resources.configuration.locales.takeIf { !it.isEmpty }?.get(0)
}

/** The locale as a BCP 47 language tag, e.g. "en-US". */
fun Locale.getBcp47(): String = toLanguageTag()
