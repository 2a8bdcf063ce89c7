package com.ixrerex.core.error

import com.ixrerex.core.enums.ErrorCase

/**
 * An SDK error of a known [errorCase], with the exception that caused it, if any.
 */
class Error(
    val errorCase: ErrorCase,
    cause: Throwable? = null
) : Exception(errorCase.name, cause)
