/*
 * Stand-in for the licence library's policy class under the name the app uses. It keeps its
 * obfuscator; the stand-in licence server refuses every check, so nothing is ever allowed.
 */
package com.a.a.a.a;

import android.content.Context;

import com.google.android.vending.licensing.AESObfuscator;

public class t {
    private final Context context;
    private final AESObfuscator obfuscator;

    public t(Context context, AESObfuscator obfuscator, Context owner) {
        this.context = context;
        this.obfuscator = obfuscator;
    }
}
