package com.ixrerex.core

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun strings() {
        val ctx = RuntimeEnvironment.getApplication()
        assertEquals("Something went wrong. Please try again.", ctx.getString(com.ixrerex.digitalidentity.R.string.ixrerex_di_retry_unknown))
    }
}
