/*
 * Pairs a failure reason with an optional bitmap frame.
 */
package com.jallelor.sdk.session

import android.graphics.Bitmap
import com.jallelor.sdk.FailureReason

internal data class FailureResult(val reason: FailureReason, val frame: Bitmap?)
