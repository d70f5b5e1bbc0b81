/*
 * Stand-in for the licence library's checker and for the licence server behind it. The server
 * cannot be had here, so every check is refused as not licensed: the refusal callback gets
 * NOT_LICENSED, which is neither LICENSED (256) nor RETRY (291). There is no key and no way to
 * pass the check.
 */
package com.google.android.vending.licensing;

import android.content.Context;

import com.a.a.a.a.t;

public class LicenseChecker {
    /** The server's answer for an app that is not licensed. */
    public static final int NOT_LICENSED = 561;

    private final Context context;
    private final t policy;
    private final String publicKey;

    public LicenseChecker(Context context, t policy, String publicKey) {
        this.context = context;
        this.policy = policy;
        this.publicKey = publicKey;
    }

    /** Asks the stand-in server, which always refuses. */
    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        callback.b(NOT_LICENSED);
    }

    /** Nothing is bound to a service here, so there is nothing to unbind. */
    public synchronized void onDestroy() {
    }
}
