package com.jallelor.sdk.contract

import com.jallelor.sdk.core.DataSigner
import com.jallelor.sdk.core.KeyPairProvider

/** The device's signing key for one session. */
interface SessionHandle : KeyPairProvider, DataSigner
