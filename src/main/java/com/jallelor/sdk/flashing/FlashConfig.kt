package com.jallelor.sdk.flashing

import androidx.annotation.ColorRes

/**
 * One colour of the flash sequence.
 */
class FlashConfig(@ColorRes val colorRes: Int)
