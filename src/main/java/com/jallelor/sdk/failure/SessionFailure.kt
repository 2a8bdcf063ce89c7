package com.jallelor.sdk.failure

/** Why a session could not go on, as a [com.jallelor.sdk.session2.SessionSnapshot] records it. */
class SessionFailure
