package com.jallelor.sdk.events

import com.jallelor.sdk.encoder.FrameData2

class EncodedFrame(val frame: FrameData2)
