package com.jallelor.sdk.result

/** The server's verdict on the frames it received. */
data class ProcessResult(val isSuccess: Boolean, val code: String, val message: String)
