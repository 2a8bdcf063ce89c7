package com.jallelor.sdk.core

/** A frame of the recorded face sequence, or one sent beside it. */
enum class FrameType {
    FACE,
    SUPPLEMENTARY,
}
