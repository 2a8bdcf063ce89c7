/*
 * Implements Logger by passing each call straight to android.util.Log at the matching level, with
 * the first argument as the tag and the second as the message.
 */
package com.jallelor.sdk.logging;

public class AndroidLogger implements Logger {

    @Override // com.jallelor.sdk.logging.Logger
    public void info(String str, String str2) {
        android.util.Log.i(str, str2);
    }

    @Override // com.jallelor.sdk.logging.Logger
    public void verbose(String str, String str2) {
        android.util.Log.v(str, str2);
    }

    @Override // com.jallelor.sdk.logging.Logger
    public void error(String str, String str2) {
        android.util.Log.e(str, str2);
    }

    @Override // com.jallelor.sdk.logging.Logger
    public void warn(String str, String str2) {
        android.util.Log.w(str, str2);
    }

    @Override // com.jallelor.sdk.logging.Logger
    public void debug(String str, String str2) {
        android.util.Log.d(str, str2);
    }

    /**
     * Log.w with a Throwable also writes its stack trace, which the two-argument warn above does
     * not.
     */
    @Override // com.jallelor.sdk.logging.Logger
    public void warnWithThrowable(String str, String str2, Throwable th) {
        android.util.Log.w(str, str2, th);
    }

    @Override // com.jallelor.sdk.logging.Logger
    public void errorWithThrowable(String str, String str2, Throwable th) {
        android.util.Log.e(str, str2, th);
    }
}
