/*
 * Carries the optional bitmap frame of a successful result.
 */
package com.jallelor.sdk.session

import android.graphics.Bitmap

internal data class SuccessResult(val frame: Bitmap?)
