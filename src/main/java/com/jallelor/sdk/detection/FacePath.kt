package com.jallelor.sdk.detection

/**
 * What one LIVENESS frame showed.
 */
enum class FacePath { NO_FACE_PATH, TOO_FAR_PATH, TOO_CLOSE_PATH, FACE_PATH, COMPLETE_PATH }
