/*
 * Stand-in for the licence library's obfuscator: it only keeps what it is given. No licence
 * response is ever stored, since the stand-in licence server always refuses.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {
    private final byte[] salt;
    private final String applicationId;
    private final String deviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        this.salt = salt.clone();
        this.applicationId = applicationId;
        this.deviceId = deviceId;
    }
}
