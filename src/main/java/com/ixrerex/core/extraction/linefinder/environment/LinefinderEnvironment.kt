package com.ixrerex.core.extraction.linefinder.environment

import com.ixrerex.core.environment.Environment

/**
 * The linefinder's folder; its card-detector files are extracted into it.
 */
class LinefinderEnvironment : Environment()
