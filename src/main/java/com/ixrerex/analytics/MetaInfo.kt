/*
 * A map from string keys to nullable values, kept sorted by key.
 */
package com.ixrerex.analytics

import java.util.TreeMap

class MetaInfo : TreeMap<String, Any?>()
