/*
 * Wraps one encoded FrameData so it can travel as an event.
 */
package com.jallelor.sdk.events

import com.jallelor.sdk.encoder.FrameData

class EncodedFrame(val frame: FrameData)
