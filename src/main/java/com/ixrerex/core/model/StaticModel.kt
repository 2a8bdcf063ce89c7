package com.ixrerex.core.model

/**
 * A model that configures or describes the session, such as the settings or a scan part's model.
 */
interface StaticModel
