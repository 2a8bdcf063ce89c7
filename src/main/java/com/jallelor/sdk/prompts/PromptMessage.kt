package com.jallelor.sdk.prompts

/**
 * Uses a visual and / or audible prompt.
 */
data class PromptMessage(val visual: String?, val audible: String?)
