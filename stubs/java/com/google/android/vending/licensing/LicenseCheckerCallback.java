/*
 * Stand-in for the licence library's callback, written from this app's callers only (the licence
 * library is not served by any registry here). a: allowed, b: refused, c: application error; each
 * gets the policy's reason code.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void a(int reason);

    void b(int reason);

    void c(int errorCode);
}
